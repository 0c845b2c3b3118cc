/*
 * Binds the holder_common_player_content_item layout, whose root is a single Text with no children
 * tracked. The inflate overloads lead into bind, which only casts the root.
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

public final class HolderCommonPlayerContentItemBinding implements ViewBinding {
  @NonNull
  private final Text rootView;

  private HolderCommonPlayerContentItemBinding(@NonNull Text rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Text getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderCommonPlayerContentItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderCommonPlayerContentItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params. With attachToParent true the root is added by hand,
    // so a null parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.holder_common_player_content_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderCommonPlayerContentItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a Text throws ClassCastException here.
    return new HolderCommonPlayerContentItemBinding((Text) rootView);
  }
}
