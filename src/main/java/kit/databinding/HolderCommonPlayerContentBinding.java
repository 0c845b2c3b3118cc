/*
 * Binds the holder_common_player_content layout, whose only view is a List root, so the binding
 * exposes nothing beyond getRoot(). The inflate overloads lead into bind, which does no child
 * lookups.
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

public final class HolderCommonPlayerContentBinding implements ViewBinding {
  @NonNull
  private final List rootView;

  private HolderCommonPlayerContentBinding(@NonNull List rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public List getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderCommonPlayerContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderCommonPlayerContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.holder_common_player_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderCommonPlayerContentBinding bind(@NonNull View rootView) {
    // This null test is bind's only check, and its message carries the argument name. Any non-null
    // root that is not a List fails the cast below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new HolderCommonPlayerContentBinding((List) rootView);
  }
}
