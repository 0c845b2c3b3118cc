/*
 * Room database at schema version 1 holding player history and OkHttp cache rows, and httpCacheDao
 * is visible only within this module.
 */
package kit.ext

import androidx.room.Database
import kit.player.history.PlayerHistoryDao
import kit.player.history.PlayerHistoryTable

@Database(
    entities = [
        PlayerHistoryTable::class,
        OkHttpCacheTable::class,
    ],
    version = 1,
)
abstract class InternalDb : KitDatabase() {
    abstract val playerHistoryDao: PlayerHistoryDao
    internal abstract val httpCacheDao: OkHttpCacheDao
}
