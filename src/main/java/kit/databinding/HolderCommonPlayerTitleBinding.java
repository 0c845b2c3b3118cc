/*
 * Binds the holder_common_player_title layout, whose root is a single Text and the only view the
 * binding holds. Inflation runs through the inflate overloads into bind.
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

public final class HolderCommonPlayerTitleBinding implements ViewBinding {
  @NonNull
  private final Text rootView;

  private HolderCommonPlayerTitleBinding(@NonNull Text rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Text getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderCommonPlayerTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderCommonPlayerTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params. attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.holder_common_player_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderCommonPlayerTitleBinding bind(@NonNull View rootView) {
    // A null root is rejected by name. A non-null root of any type other than Text fails the cast
    // below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new HolderCommonPlayerTitleBinding((Text) rootView);
  }
}
