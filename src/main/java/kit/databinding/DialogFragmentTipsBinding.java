/*
 * Binds the dialog_fragment_tips layout: a Constraint root holding three Text views, each kept in
 * a final field so callers skip repeated lookups. The inflate overloads inflate the layout and
 * pass the root to bind, which finds each child by id and throws if any is absent.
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
import kit.widget.Text;

public final class DialogFragmentTipsBinding implements ViewBinding {
  @NonNull
  private final Constraint rootView;

  @NonNull
  public final Text tvCancel;

  @NonNull
  public final Text tvOk;

  @NonNull
  public final Text tvText;

  private DialogFragmentTipsBinding(@NonNull Constraint rootView, @NonNull Text tvCancel,
      @NonNull Text tvOk, @NonNull Text tvText) {
    this.rootView = rootView;
    this.tvCancel = tvCancel;
    this.tvOk = tvOk;
    this.tvText = tvText;
  }

  @Override
  @NonNull
  public Constraint getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentTipsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentTipsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params for the root. Attaching happens below, so
    // attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_fragment_tips, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentTipsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups run in a fixed order and the block is left at the first one that returns null. For
    // example, if tvOk and tvText are both absent, id still holds R.id.tvOk when the break fires,
    // so the message names tvOk and tvText is never looked up.
    missingId: {
      id = R.id.tvCancel;
      Text tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tvOk;
      Text tvOk = ViewBindings.findChildViewById(rootView, id);
      if (tvOk == null) {
        break missingId;
      }

      id = R.id.tvText;
      Text tvText = ViewBindings.findChildViewById(rootView, id);
      if (tvText == null) {
        break missingId;
      }

      return new DialogFragmentTipsBinding((Constraint) rootView, tvCancel, tvOk, tvText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
