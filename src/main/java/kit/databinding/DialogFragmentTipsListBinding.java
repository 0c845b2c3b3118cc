/*
 * Binds the dialog_fragment_tips_list layout: a Constraint root containing a List, a NestedScroll
 * and two Text views, each held in a final field. Both inflate overloads end in bind, which is
 * also the entry point for a root inflated elsewhere. bind either returns a binding with every
 * field set or throws.
 */
package kit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kit.R;
import kit.widget.Constraint;
import kit.widget.List;
import kit.widget.NestedScroll;
import kit.widget.Text;

public final class DialogFragmentTipsListBinding implements ViewBinding {
  @NonNull
  private final Constraint rootView;

  @NonNull
  public final List list;

  @NonNull
  public final NestedScroll nestedScroll;

  @NonNull
  public final Text tvCancel;

  @NonNull
  public final Text tvText;

  private DialogFragmentTipsListBinding(@NonNull Constraint rootView, @NonNull List list,
      @NonNull NestedScroll nestedScroll, @NonNull Text tvCancel, @NonNull Text tvText) {
    this.rootView = rootView;
    this.list = list;
    this.nestedScroll = nestedScroll;
    this.tvCancel = tvCancel;
    this.tvText = tvText;
  }

  @Override
  @NonNull
  public Constraint getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentTipsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentTipsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_fragment_tips_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentTipsListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The break leaves the block at the first null lookup, and the code after it turns the id
    // still held in id into a name. For example, if only nestedScroll is absent, list is found, id
    // becomes R.id.nestedScroll, and the message ends with that view's full resource name.
    missingId: {
      id = R.id.list;
      List list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.nestedScroll;
      NestedScroll nestedScroll = ViewBindings.findChildViewById(rootView, id);
      if (nestedScroll == null) {
        break missingId;
      }

      id = R.id.tvCancel;
      Text tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tvText;
      Text tvText = ViewBindings.findChildViewById(rootView, id);
      if (tvText == null) {
        break missingId;
      }

      // The root is cast only after every child is found. A root of the wrong type that has all
      // four children therefore fails here with ClassCastException.
      return new DialogFragmentTipsListBinding((Constraint) rootView, list, nestedScroll, tvCancel,
          tvText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
