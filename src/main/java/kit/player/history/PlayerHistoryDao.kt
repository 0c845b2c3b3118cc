/*
 * Room DAO for play-history rows that inherits its generic operations from KitDao and binds the
 * raw-query LiveData methods to this entity.
 */
package kit.player.history

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import kit.ext.KitDao

@Dao
interface PlayerHistoryDao : KitDao<PlayerHistoryTable> {

    /**
     * The observedEntities list makes each returned LiveData re-run its query when
     * PlayerHistoryTable changes.
     */
    @RawQuery(observedEntities = [PlayerHistoryTable::class])
    override fun queryListToLiveData(sql: SupportSQLiteQuery): LiveData<List<PlayerHistoryTable>>

    @RawQuery(observedEntities = [PlayerHistoryTable::class])
    override fun queryFirstToLiveData(sql: SupportSQLiteQuery): LiveData<PlayerHistoryTable>
}
