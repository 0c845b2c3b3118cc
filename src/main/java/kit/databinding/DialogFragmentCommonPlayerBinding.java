/*
 * Wraps the dialog_fragment_common_player layout, whose root view is itself a List. Both inflate
 * overloads end in bind, which can also take a root view that was inflated elsewhere.
 */
package kit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import kit.R;
import kit.widget.List;

public final class DialogFragmentCommonPlayerBinding implements ViewBinding {
  @NonNull
  private final List rootView;

  @NonNull
  public final List list;

  private DialogFragmentCommonPlayerBinding(@NonNull List rootView, @NonNull List list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public List getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentCommonPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentCommonPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // done by hand below, so calling with attachToParent true and a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.dialog_fragment_common_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentCommonPlayerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The list field is the root itself, not a child, so it and getRoot() return the same view. A
    // root that is not a List fails this cast with ClassCastException.
    List list = (List) rootView;

    return new DialogFragmentCommonPlayerBinding((List) rootView, list);
  }
}
