/*
 * Binds the fragment_player_history layout: a Constraint root holding an Image, a NestedList and
 * four Text views, exposed as final fields. Either inflate overload inflates the layout and passes
 * it to bind. bind checks the children one by one and returns a fully populated binding or throws
 * NullPointerException naming the first child not found.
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
import kit.widget.Image;
import kit.widget.NestedList;
import kit.widget.Text;

public final class FragmentPlayerHistoryBinding implements ViewBinding {
  @NonNull
  private final Constraint rootView;

  @NonNull
  public final Image ivBack;

  @NonNull
  public final NestedList list;

  @NonNull
  public final Text tvDelete;

  @NonNull
  public final Text tvDeleteAll;

  @NonNull
  public final Text tvSelectAll;

  @NonNull
  public final Text tvTitle;

  private FragmentPlayerHistoryBinding(@NonNull Constraint rootView, @NonNull Image ivBack,
      @NonNull NestedList list, @NonNull Text tvDelete, @NonNull Text tvDeleteAll,
      @NonNull Text tvSelectAll, @NonNull Text tvTitle) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.list = list;
    this.tvDelete = tvDelete;
    this.tvDeleteAll = tvDeleteAll;
    this.tvSelectAll = tvSelectAll;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public Constraint getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater size the root for it without
    // adding it. The manual addView below then needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_player_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerHistoryBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The break sends control past the return to the error path, with id naming the lookup that
    // failed. For example, a layout without ivBack exits at the very first lookup, so the
    // exception names ivBack and none of the other five children are looked up.
    missingId: {
      id = R.id.ivBack;
      Image ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.list;
      NestedList list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.tvDelete;
      Text tvDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvDelete == null) {
        break missingId;
      }

      id = R.id.tvDeleteAll;
      Text tvDeleteAll = ViewBindings.findChildViewById(rootView, id);
      if (tvDeleteAll == null) {
        break missingId;
      }

      id = R.id.tvSelectAll;
      Text tvSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectAll == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      Text tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast to Constraint comes last, after all six lookups succeed. A root of another type
      // that holds all six children fails here with ClassCastException, not with the missing-view
      // message.
      return new FragmentPlayerHistoryBinding((Constraint) rootView, ivBack, list, tvDelete,
          tvDeleteAll, tvSelectAll, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
