/*
 * Generic Room DAO base for one table type. It runs raw SupportSQLiteQuery lookups for a single
 * row, a list or a count, and inserts, updates and deletes any number of rows. Both LiveData
 * variants throw NotImplementedError unless a child DAO overrides them.
 */
package kit.ext

import androidx.lifecycle.LiveData
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery

interface KitDao<TABLE> {

    /**
     * Returns null when the query matches no row.
     */
    @RawQuery
    suspend fun queryFirst(sql: SupportSQLiteQuery): TABLE?

    fun queryFirstToLiveData(sql: SupportSQLiteQuery): LiveData<TABLE> {
        throw NotImplementedError("need child impl and add @RawQuery(observedEntities = [TABLE::class])")
    }

    @RawQuery
    suspend fun queryList(sql: SupportSQLiteQuery): List<TABLE>

    fun queryListToLiveData(sql: SupportSQLiteQuery): LiveData<List<TABLE>> {
        throw NotImplementedError("need child impl and add @RawQuery(observedEntities = [TABLE::class])")
    }

    @Insert
    suspend fun insert(vararg tables: TABLE)

    @Update
    suspend fun update(vararg tables: TABLE)

    @Delete
    suspend fun delete(vararg tables: TABLE)

    @RawQuery
    suspend fun count(sql: SupportSQLiteQuery): Long
}
