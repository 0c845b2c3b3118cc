/*
 * Binds the layout_player_root layout to typed fields: the root, a PlayerGestureDetectorLayout,
 * plus 27 views found by id anywhere beneath it. The inflate overloads inflate the layout and pass
 * its root to bind, which can also be called on a view inflated elsewhere. bind fetches each id in
 * a fixed order, stops at the first one absent and throws naming it. Otherwise it hands all views
 * to the private constructor, so a live instance always holds every view. The root is reachable
 * twice, through getRoot and through the public playerRoot field.
 */
package kit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kit.R;
import kit.player.ui.PlayerAirPlayView;
import kit.player.ui.PlayerBackView;
import kit.player.ui.PlayerBatteryView;
import kit.player.ui.PlayerBottomBar;
import kit.player.ui.PlayerDownloadTextView;
import kit.player.ui.PlayerDownloadView;
import kit.player.ui.PlayerDurationView;
import kit.player.ui.PlayerFinishView;
import kit.player.ui.PlayerFullView;
import kit.player.ui.PlayerGestureDetectorLayout;
import kit.player.ui.PlayerGestureHintLayout;
import kit.player.ui.PlayerGestureHintText;
import kit.player.ui.PlayerGestureProgress;
import kit.player.ui.PlayerLineUrlView;
import kit.player.ui.PlayerLoadingView;
import kit.player.ui.PlayerPlayListView;
import kit.player.ui.PlayerPlayView;
import kit.player.ui.PlayerPositionView;
import kit.player.ui.PlayerPreviousView;
import kit.player.ui.PlayerSpeedView;
import kit.player.ui.PlayerTempHintView;
import kit.player.ui.PlayerTextureView;
import kit.player.ui.PlayerTimeView;
import kit.player.ui.PlayerTitleView;
import kit.player.ui.PlayerTopBar;
import kit.player.ui.PlayerWifiView;
import kit.widget.Constraint;

/**
 * The object only holds references and does nothing to the views, so several bindings made from
 * one root share the same view objects.
 */
public final class LayoutPlayerRootBinding implements ViewBinding {
  /**
   * Holds the same object as playerRoot; this copy is only exposed through getRoot.
   */
  @NonNull
  private final PlayerGestureDetectorLayout rootView;

  @NonNull
  public final PlayerAirPlayView airPlayView;

  @NonNull
  public final PlayerBackView backView;

  @NonNull
  public final PlayerBatteryView batteryView;

  /**
   * The three centerHint fields, like the rest, are found by id across the whole subtree, so they
   * resolve even when nested inside another bound view such as centerHintLayout.
   */
  @NonNull
  public final PlayerGestureHintLayout centerHintLayout;

  @NonNull
  public final PlayerGestureProgress centerHintProgressBar;

  @NonNull
  public final PlayerGestureHintText centerHintText;

  @NonNull
  public final PlayerDownloadTextView downloadTextView;

  @NonNull
  public final PlayerDownloadView downloadView;

  @NonNull
  public final PlayerDurationView durationView;

  @NonNull
  public final PlayerFinishView finishView;

  @NonNull
  public final PlayerFullView fullView;

  @NonNull
  public final PlayerLineUrlView lineUrlView;

  @NonNull
  public final PlayerLoadingView loadingView;

  @NonNull
  public final PlayerPlayListView playListView;

  @NonNull
  public final PlayerPlayView playView;

  @NonNull
  public final PlayerBottomBar playerBottomBar;

  /**
   * Not looked up by id: bind assigns the root itself here, cast to PlayerGestureDetectorLayout.
   */
  @NonNull
  public final PlayerGestureDetectorLayout playerRoot;

  @NonNull
  public final PlayerTextureView playerTexture;

  @NonNull
  public final PlayerTopBar playerTopBar;

  @NonNull
  public final PlayerPositionView positionView;

  @NonNull
  public final PlayerPreviousView previousView;

  @NonNull
  public final Constraint safeLayout;

  /**
   * A plain android.widget.Space, the only framework widget type among the fields; the others are
   * project classes.
   */
  @NonNull
  public final Space space;

  @NonNull
  public final PlayerSpeedView speedView;

  @NonNull
  public final PlayerTempHintView tempHintView;

  @NonNull
  public final PlayerTimeView timeView;

  @NonNull
  public final PlayerTitleView titleView;

  @NonNull
  public final PlayerWifiView wifiView;

  /**
   * Takes the root first and then the 28 public views in field order. bind is the only caller and
   * passes a found, non-null view for each of them.
   */
  private LayoutPlayerRootBinding(@NonNull PlayerGestureDetectorLayout rootView,
      @NonNull PlayerAirPlayView airPlayView, @NonNull PlayerBackView backView,
      @NonNull PlayerBatteryView batteryView, @NonNull PlayerGestureHintLayout centerHintLayout,
      @NonNull PlayerGestureProgress centerHintProgressBar,
      @NonNull PlayerGestureHintText centerHintText,
      @NonNull PlayerDownloadTextView downloadTextView, @NonNull PlayerDownloadView downloadView,
      @NonNull PlayerDurationView durationView, @NonNull PlayerFinishView finishView,
      @NonNull PlayerFullView fullView, @NonNull PlayerLineUrlView lineUrlView,
      @NonNull PlayerLoadingView loadingView, @NonNull PlayerPlayListView playListView,
      @NonNull PlayerPlayView playView, @NonNull PlayerBottomBar playerBottomBar,
      @NonNull PlayerGestureDetectorLayout playerRoot, @NonNull PlayerTextureView playerTexture,
      @NonNull PlayerTopBar playerTopBar, @NonNull PlayerPositionView positionView,
      @NonNull PlayerPreviousView previousView, @NonNull Constraint safeLayout,
      @NonNull Space space, @NonNull PlayerSpeedView speedView,
      @NonNull PlayerTempHintView tempHintView, @NonNull PlayerTimeView timeView,
      @NonNull PlayerTitleView titleView, @NonNull PlayerWifiView wifiView) {
    this.rootView = rootView;
    this.airPlayView = airPlayView;
    this.backView = backView;
    this.batteryView = batteryView;
    this.centerHintLayout = centerHintLayout;
    this.centerHintProgressBar = centerHintProgressBar;
    this.centerHintText = centerHintText;
    this.downloadTextView = downloadTextView;
    this.downloadView = downloadView;
    this.durationView = durationView;
    this.finishView = finishView;
    this.fullView = fullView;
    this.lineUrlView = lineUrlView;
    this.loadingView = loadingView;
    this.playListView = playListView;
    this.playView = playView;
    this.playerBottomBar = playerBottomBar;
    this.playerRoot = playerRoot;
    this.playerTexture = playerTexture;
    this.playerTopBar = playerTopBar;
    this.positionView = positionView;
    this.previousView = previousView;
    this.safeLayout = safeLayout;
    this.space = space;
    this.speedView = speedView;
    this.tempHintView = tempHintView;
    this.timeView = timeView;
    this.titleView = titleView;
    this.wifiView = wifiView;
  }

  @Override
  @NonNull
  public PlayerGestureDetectorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPlayerRootBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no layout params from one and stays detached, so the caller
    // must add it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPlayerRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only guides layout params. attachToRoot stays false and attaching is
    // done by hand below, so bind always receives the layout's own root rather than the parent the
    // inflater would otherwise return.
    View root = inflater.inflate(R.layout.layout_player_root, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPlayerRootBinding bind(@NonNull View rootView) {
    // Each lookup that fails breaks out with the id of the missing view.
    int id;
    // The order here sets which id is reported. If playView and wifiView are both absent, playView
    // is checked first and the message names it, even though wifiView is missing too.
    missingId: {
      id = R.id.airPlayView;
      // findChildViewById searches the root's descendants and skips the root itself, returning
      // null when no view carries the id.
      PlayerAirPlayView airPlayView = ViewBindings.findChildViewById(rootView, id);
      if (airPlayView == null) {
        break missingId;
      }

      id = R.id.backView;
      PlayerBackView backView = ViewBindings.findChildViewById(rootView, id);
      if (backView == null) {
        break missingId;
      }

      id = R.id.batteryView;
      PlayerBatteryView batteryView = ViewBindings.findChildViewById(rootView, id);
      if (batteryView == null) {
        break missingId;
      }

      id = R.id.centerHintLayout;
      PlayerGestureHintLayout centerHintLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerHintLayout == null) {
        break missingId;
      }

      id = R.id.centerHintProgressBar;
      // The result type is inferred from the variable, so a view with this id but a different
      // class fails with ClassCastException at this assignment rather than giving null.
      PlayerGestureProgress centerHintProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (centerHintProgressBar == null) {
        break missingId;
      }

      id = R.id.centerHintText;
      PlayerGestureHintText centerHintText = ViewBindings.findChildViewById(rootView, id);
      if (centerHintText == null) {
        break missingId;
      }

      id = R.id.downloadTextView;
      PlayerDownloadTextView downloadTextView = ViewBindings.findChildViewById(rootView, id);
      if (downloadTextView == null) {
        break missingId;
      }

      id = R.id.downloadView;
      PlayerDownloadView downloadView = ViewBindings.findChildViewById(rootView, id);
      if (downloadView == null) {
        break missingId;
      }

      id = R.id.durationView;
      PlayerDurationView durationView = ViewBindings.findChildViewById(rootView, id);
      if (durationView == null) {
        break missingId;
      }

      id = R.id.finishView;
      PlayerFinishView finishView = ViewBindings.findChildViewById(rootView, id);
      if (finishView == null) {
        break missingId;
      }

      id = R.id.fullView;
      PlayerFullView fullView = ViewBindings.findChildViewById(rootView, id);
      if (fullView == null) {
        break missingId;
      }

      id = R.id.lineUrlView;
      PlayerLineUrlView lineUrlView = ViewBindings.findChildViewById(rootView, id);
      if (lineUrlView == null) {
        break missingId;
      }

      id = R.id.loadingView;
      PlayerLoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.playListView;
      PlayerPlayListView playListView = ViewBindings.findChildViewById(rootView, id);
      if (playListView == null) {
        break missingId;
      }

      id = R.id.playView;
      PlayerPlayView playView = ViewBindings.findChildViewById(rootView, id);
      if (playView == null) {
        break missingId;
      }

      id = R.id.playerBottomBar;
      PlayerBottomBar playerBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (playerBottomBar == null) {
        break missingId;
      }

      // The root is taken by cast rather than by lookup, because findChildViewById never matches
      // the root. A root of another class throws ClassCastException here, before the remaining
      // lookups run.
      PlayerGestureDetectorLayout playerRoot = (PlayerGestureDetectorLayout) rootView;

      id = R.id.playerTexture;
      PlayerTextureView playerTexture = ViewBindings.findChildViewById(rootView, id);
      if (playerTexture == null) {
        break missingId;
      }

      id = R.id.playerTopBar;
      PlayerTopBar playerTopBar = ViewBindings.findChildViewById(rootView, id);
      if (playerTopBar == null) {
        break missingId;
      }

      id = R.id.positionView;
      PlayerPositionView positionView = ViewBindings.findChildViewById(rootView, id);
      if (positionView == null) {
        break missingId;
      }

      id = R.id.previousView;
      PlayerPreviousView previousView = ViewBindings.findChildViewById(rootView, id);
      if (previousView == null) {
        break missingId;
      }

      id = R.id.safeLayout;
      // If the layout held two views with one id, the search returns the first met in child order,
      // depth first, so which one binds depends on layout order.
      Constraint safeLayout = ViewBindings.findChildViewById(rootView, id);
      if (safeLayout == null) {
        break missingId;
      }

      id = R.id.space;
      // A null here means the id is absent from the subtree; views hidden with GONE are still
      // found, since the search ignores visibility.
      Space space = ViewBindings.findChildViewById(rootView, id);
      if (space == null) {
        break missingId;
      }

      id = R.id.speedView;
      PlayerSpeedView speedView = ViewBindings.findChildViewById(rootView, id);
      if (speedView == null) {
        break missingId;
      }

      id = R.id.tempHintView;
      PlayerTempHintView tempHintView = ViewBindings.findChildViewById(rootView, id);
      if (tempHintView == null) {
        break missingId;
      }

      id = R.id.timeView;
      PlayerTimeView timeView = ViewBindings.findChildViewById(rootView, id);
      if (timeView == null) {
        break missingId;
      }

      id = R.id.titleView;
      PlayerTitleView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.wifiView;
      // Last lookup; reaching the next line means all 27 looked-up views were found.
      PlayerWifiView wifiView = ViewBindings.findChildViewById(rootView, id);
      if (wifiView == null) {
        break missingId;
      }

      // rootView is cast again here, to the same type as playerRoot, so both constructor arguments
      // are the same object.
      return new LayoutPlayerRootBinding((PlayerGestureDetectorLayout) rootView, airPlayView,
          backView, batteryView, centerHintLayout, centerHintProgressBar, centerHintText,
          downloadTextView, downloadView, durationView, finishView, fullView, lineUrlView,
          loadingView, playListView, playView, playerBottomBar, playerRoot, playerTexture,
          playerTopBar, positionView, previousView, safeLayout, space, speedView, tempHintView,
          timeView, titleView, wifiView);
    }
    // Reached only by a break, with id holding the first absent one; getResourceName gives its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown, as in the other binding classes here, so callers see a
    // missing view as a failed bind with no partial object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
