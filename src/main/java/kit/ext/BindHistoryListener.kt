/*
 * Keeps history in step with playback by saving the current model through bindHistorySaveToDb
 * whenever the model changes and on each tick.
 */
package kit.ext

import kit.player.IPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Saves the playing model to history on every model change and on every tick.
 */
class BindHistoryListener<Media, Model : IPlayer.IModel<Media>>(
    private val owner: IPlayer<Media, Model>
) : IPlayer.IListener<Media, Model> {

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<Media, Model>,
        oldModel: Model?,
        newModel: Model
    ) {
        super.onModelChange(scope, player, oldModel, newModel)
        owner.bindHistorySaveToDb(newModel)
    }

    override suspend fun onTick(scope: CoroutineScope, player: IPlayer<Media, Model>) {
        super.onTick(scope, player)
        // Skips ticks while no model is loaded, so currentModel is read only after hasModel is
        // true.
        if(!owner.hasModel) {
            return
        }
        owner.bindHistorySaveToDb(owner.currentModel)
    }

}
