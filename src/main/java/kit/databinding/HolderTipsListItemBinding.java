/*
 * Binds a holder_tips_list_item layout whose root is itself its only bound view, a Text, so bind
 * just checks and casts the view it is given.
 */
package kit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import kit.R;
import kit.widget.Text;

public final class HolderTipsListItemBinding implements ViewBinding {
  @NonNull
  private final Text rootView;

  private HolderTipsListItemBinding(@NonNull Text rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Text getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderTipsListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderTipsListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params. With attachToParent true it must not be null, or
    // addView throws.
    View root = inflater.inflate(R.layout.holder_tips_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderTipsListItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup happens here; a root of any other class fails this cast with
    // ClassCastException.
    return new HolderTipsListItemBinding((Text) rootView);
  }
}
