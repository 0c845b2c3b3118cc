/*
 * Holds typed references to the root and six required child views of one holder_player_history
 * layout. Either inflate overload inflates the layout and ends in bind. bind can also take a view
 * inflated elsewhere, and it builds an instance only when every child is found.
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

public final class HolderPlayerHistoryBinding implements ViewBinding {
  @NonNull
  private final Constraint rootView;

  @NonNull
  public final Check checkbox;

  @NonNull
  public final Text tvDelete;

  @NonNull
  public final Text tvMediaId;

  @NonNull
  public final Text tvPosition;

  @NonNull
  public final Text tvTime;

  @NonNull
  public final Text tvTitle;

  private HolderPlayerHistoryBinding(@NonNull Constraint rootView, @NonNull Check checkbox,
      @NonNull Text tvDelete, @NonNull Text tvMediaId, @NonNull Text tvPosition,
      @NonNull Text tvTime, @NonNull Text tvTitle) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.tvDelete = tvDelete;
    this.tvMediaId = tvMediaId;
    this.tvPosition = tvPosition;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public Constraint getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderPlayerHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderPlayerHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params, and attaching is done below. So when
    // attachToParent is true, parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.holder_player_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderPlayerHistoryBinding bind(@NonNull View rootView) {
    // Each lookup that fails breaks out with the id of the missing view.
    int id;
    // Lookups run in field order, so with both tvDelete and tvTime absent the message names
    // tvDelete.
    missingId: {
      id = R.id.checkbox;
      // findChildViewById searches below the root, not the root itself, and returns null when no
      // view has the id.
      Check checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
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

      id = R.id.tvPosition;
      Text tvPosition = ViewBindings.findChildViewById(rootView, id);
      if (tvPosition == null) {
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

      // The cast throws ClassCastException if the root is not a Constraint, since no lookup
      // checked the root's type.
      return new HolderPlayerHistoryBinding((Constraint) rootView, checkbox, tvDelete, tvMediaId,
          tvPosition, tvTime, tvTitle);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
