/*
 * Moves the player from an old model to a new one: the old model is detached, the new one
 * attached, and listeners hear of the change before preparation starts. Preparation then sets the
 * Prepare state, resumes any download, starts the player's own prepare and tells listeners that
 * loading began; a failure there other than cancellation sets the Error state and calls onError.
 */
package kit.player.impl

import kit.ext.resumeDownload
import kit.player.IPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the coroutine launched by [BasePlayer] when preparing a new model.
 */
internal class BasePlayerPrepare<Media, Model : IPlayer.IModel<Media>>(
   private val oldModel: Model?,
   private val player: BasePlayer<Media, Model>,
   private val newModel: Model,
   private val awaitDownload: Boolean,
   private val position: Long,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // Detach and attach run outside the try, so their failures propagate instead of setting
        // the Error state.
        oldModel?.onModelDetachedFromPlayer(scope, player)

        newModel.onModelAttachedToPlayer(scope, player)

        // Iterates over a snapshot, so a listener that adds or removes listeners during a callback
        // does not disturb this loop.
        player.listeners.toList().forEach { listener ->
            listener.onModelChange(
               scope, player, oldModel, newModel
            )

            listener.onPrepareModel(scope, player, newModel)

            listener.onTick(scope, player)
        }
        try {
            player.updateModelState(IPlayer.ModelState.Prepare)

            player._download = player.checkDownload(scope, awaitDownload)

            player.download.also { download ->
                if (null != download) {
                    // Nothing is resumed when the player has no downloader.
                    player.downloader?.resumeDownload(download, true, -77)
                }
            }

            player.onStartPrepare(scope, player, newModel, position, player.download)

            player.listeners.toList().forEach {

                it.onStartLoadModel(scope, player, newModel, player.download)

                it.onTick(scope, player)
            }
        } catch (thr: Throwable) {
            // A prepare cancelled by a newer one or by release is no error.
            if (thr is CancellationException) throw thr
            player.updateModelState(IPlayer.ModelState.Error)

            player.listeners.toList().forEach {
                it.onError(player, thr)
            }
        }
    }

}
