/*
 * Room entity holding one play-history record per mediaId, with uri, title, playback position,
 * duration and timestamps. It reports its key to KitTable through primaryKeyName and
 * primaryKeyValue.
 */
package kit.player.history

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kit.ext.KitTable

/**
 * 播放历史表
 */
@Entity
data class PlayerHistoryTable(
    @PrimaryKey
    val mediaId: String,
    @ColumnInfo(name = "uri")
    val uri: String?,
    @ColumnInfo(name = "title")
    val title: String?,
    @ColumnInfo(name = "position")
    val position: Long?,
    @ColumnInfo(name = "duration")
    val duration: Long?,

    @ColumnInfo(name = "createTimeMs")
    var createTimeMs: Long? = null,
    @ColumnInfo(name = "updateTimeMs")
    var updateTimeMs: Long? = null,
) : KitTable {

    /**
     * The name comes from the property reference and has no ColumnInfo override, so it matches the
     * column name "mediaId".
     */
    override val primaryKeyName: String get() {
        return PlayerHistoryTable::mediaId.name
    }

    override val primaryKeyValue: Any get() {
        return mediaId
    }
}
