/*
 * Binds the fragment_player_download layout: a Constraint root with an Image, a NestedList and
 * four Text views, each held in a final field. The inflate overloads inflate the layout and pass
 * its root to bind. bind finds the six children in field order and either returns a binding with
 * every field set or throws, naming the first child it could not find.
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

public final class FragmentPlayerDownloadBinding implements ViewBinding {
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

  private FragmentPlayerDownloadBinding(@NonNull Constraint rootView, @NonNull Image ivBack,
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
  public static FragmentPlayerDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given here only so the root gets layout params suited to it. The root is
    // attached separately below, so attachToParent true requires a non-null parent or addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_player_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerDownloadBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Only the first absent child is reported. If tvDeleteAll and tvTitle are both missing, the
    // first three lookups succeed, the break fires with id set to R.id.tvDeleteAll, and
    // tvSelectAll and tvTitle are never looked up.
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

      return new FragmentPlayerDownloadBinding((Constraint) rootView, ivBack, list, tvDelete,
          tvDeleteAll, tvSelectAll, tvTitle);
    }
    // Resources.getResourceName returns the full package:type/entry name, which identifies the
    // missing view more clearly than the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
