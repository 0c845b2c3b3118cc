/*
 * Binds the holder_player_download layout: a Constraint root with one Check and seven Text views,
 * all kept in final fields. Both inflate overloads inflate the layout and hand its root to bind.
 * bind resolves the eight children in a fixed order and returns a binding with no null field, or
 * throws naming the first child that could not be found.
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
import kit.widget.Check;
import kit.widget.Constraint;
import kit.widget.Text;

public final class HolderPlayerDownloadBinding implements ViewBinding {
  @NonNull
  private final Constraint rootView;

  @NonNull
  public final Check checkbox;

  @NonNull
  public final Text tvByte;

  @NonNull
  public final Text tvDelete;

  @NonNull
  public final Text tvMediaId;

  @NonNull
  public final Text tvPause;

  @NonNull
  public final Text tvState;

  @NonNull
  public final Text tvTime;

  @NonNull
  public final Text tvTitle;

  private HolderPlayerDownloadBinding(@NonNull Constraint rootView, @NonNull Check checkbox,
      @NonNull Text tvByte, @NonNull Text tvDelete, @NonNull Text tvMediaId, @NonNull Text tvPause,
      @NonNull Text tvState, @NonNull Text tvTime, @NonNull Text tvTitle) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.tvByte = tvByte;
    this.tvDelete = tvDelete;
    this.tvMediaId = tvMediaId;
    this.tvPause = tvPause;
    this.tvState = tvState;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public Constraint getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderPlayerDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderPlayerDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching is done separately below, so
    // attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.holder_player_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderPlayerDownloadBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The children are checked in the order checkbox, tvByte, tvDelete, tvMediaId, tvPause,
    // tvState, tvTime, tvTitle. If tvPause and tvTime are both missing, four lookups succeed, the
    // break fires with id set to R.id.tvPause, and only tvPause appears in the exception.
    missingId: {
      id = R.id.checkbox;
      Check checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.tvByte;
      Text tvByte = ViewBindings.findChildViewById(rootView, id);
      if (tvByte == null) {
        break missingId;
      }

      id = R.id.tvDelete;
      Text tvDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvDelete == null) {
        break missingId;
      }

      id = R.id.tvMediaId;
      Text tvMediaId = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaId == null) {
        break missingId;
      }

      id = R.id.tvPause;
      Text tvPause = ViewBindings.findChildViewById(rootView, id);
      if (tvPause == null) {
        break missingId;
      }

      id = R.id.tvState;
      Text tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      id = R.id.tvTime;
      Text tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      Text tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast only after all eight children are found. A non-Constraint root that has
      // every child therefore fails here with ClassCastException.
      return new HolderPlayerDownloadBinding((Constraint) rootView, checkbox, tvByte, tvDelete,
          tvMediaId, tvPause, tvState, tvTime, tvTitle);
    }
    // getResourceName gives the full package:type/entry form of the id that failed, which is
    // readable in a crash log.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
