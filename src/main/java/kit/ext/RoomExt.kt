package kit.ext

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.RoomDatabase.Builder
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Built on first access. With destructive fallback, a schema version change drops and recreates
 * the tables instead of migrating, so stored rows are lost.
 */
val internalDb by lazy {
    createKitDb<InternalDb>(app) { fallbackToDestructiveMigration() }
}

/**
 * The file name defaults to the class's fully qualified name, so each database class gets its own
 * file unless a name is given.
 */
inline fun <reified T : RoomDatabase> createKitDb(
    context: Context,
    name: String = T::class.java.name,
    roomDatabaseBuilder: Builder<T>.() -> Builder<T> = { this }
): T {
    // The lambda runs before build(), so every option it sets applies. It must return a builder,
    // usually this.
    return Room.databaseBuilder(context, T::class.java, name)
        .roomDatabaseBuilder()
        .build()
}

/**
 * The contents live only in memory and are gone once the database is closed or the process ends.
 */
inline fun <reified T : RoomDatabase> createKitMemory(
    context: Context,
    roomDatabaseBuilder: Builder<T>.() -> Builder<T> = { this }
): T {
    return Room.inMemoryDatabaseBuilder(context, T::class.java).roomDatabaseBuilder()
        .build()
}

/**
 * fetch first item by column name/value
 */
suspend inline fun <reified TABLE : KitTable> KitDao<TABLE>.first(
    columnName: String,
    columnValue: Any,
    tableName: String = TABLE::class.java.tableName(),
) = queryFirst(simpleSqlQuery(columnName = columnName, columnValue = arrayOf(columnValue), tableName = tableName))

/**
 * count items by column name/value
 */
suspend inline fun <reified TABLE : KitTable> KitDao<TABLE>.count(
    columnName: String,
    columnValue: Any,
    tableName: String = TABLE::class.java.tableName(),
) = count(SimpleSQLiteQuery("SELECT COUNT(*) FROM $tableName WHERE $columnName = ?", arrayOf(columnValue.toString())))

/**
 * fetch first livedata item by column name/value
 */
inline fun <reified TABLE : KitTable> KitDao<TABLE>.firstToLiveData(
    columnName: String,
    columnValue: Any,
    tableName: String = TABLE::class.java.tableName(),
) = queryFirstToLiveData(simpleSqlQuery(columnName = columnName, columnValue = arrayOf(columnValue), tableName = tableName))

/**
 * fetch list by column name/value
 */
suspend inline fun <reified TABLE : KitTable> KitDao<TABLE>.query(
    columnName: String = "",
    columnValue: Array<Any> = arrayOf(),
    orderColumn: String? = null,
    order: SqlQueryOrder? = null,
    limit: Int = -1,
    offset: Int = -1,
    tableName: String = TABLE::class.java.tableName(),
) = queryList(simpleSqlQuery(columnName, columnValue, orderColumn, order, limit, offset, tableName))

/**
 * fetch list livedata by column name/value
 */
inline fun <reified TABLE : KitTable> KitDao<TABLE>.queryToLiveData(
    columnName: String = "",
    columnValue: Array<Any> = arrayOf(),
    orderColumn: String? = null,
    order: SqlQueryOrder? = null,
    limit: Int = -1,
    offset: Int = -1,
    tableName: String = TABLE::class.java.tableName(),
) = queryListToLiveData(simpleSqlQuery(columnName, columnValue, orderColumn, order, limit, offset, tableName))

/**
 * count table num
 */
suspend inline fun <reified TABLE : KitTable> KitDao<TABLE>.count(
    tableName: String = TABLE::class.java.tableName()
) = count(SimpleSQLiteQuery("SELECT COUNT(*) FROM $tableName"))

/**
 * get table name
 */
fun <TABLE : KitTable> Class<TABLE>.tableName() = simpleName

/**
 * create simple query
 */
fun simpleSqlQuery(
    columnName: String,
    columnValue: Array<Any>,
    orderColumn: String? = null,
    order: SqlQueryOrder? = null,
    limit: Int = -1,
    offset: Int = -1,
    tableName: String
): SupportSQLiteQuery {
    // Example: column "id", three values, table "User" gives "SELECT * FROM User WHERE  id IN (?,
    // ?, ?)". An empty array adds no WHERE, so every row is returned and columnName is ignored.
    with(StringBuilder("SELECT * FROM $tableName")) {
        when (columnValue.size) {
            0 -> {
                // empty
            }
            1 -> append(" WHERE $columnName = ?")
            else -> {
                append(" WHERE  $columnName IN (${columnValue.joinToString(separator = ", ") { "?" }})")
            }
        }
        if (orderColumn != null) append(" ORDER BY $orderColumn")
        if (order != null) append(" ${order.value}")
        // A limit of zero or less means no limit, written as LIMIT -1 only when an offset follows,
        // since SQLite takes OFFSET only after LIMIT. An offset of 0 or more is appended, so limit
        // 20 with offset 40 gives " LIMIT 20 OFFSET 40".
        if (limit > 0) append(" LIMIT $limit") else if (offset > -1) append(" LIMIT -1")
        if (offset > -1) append(" OFFSET $offset")
        // values are bound as text, matching a comparison with quoted literals
        return SimpleSQLiteQuery(toString(), Array<Any?>(columnValue.size) { columnValue[it].toString() })
    }
}

/**
 * find entity info from database
 */
suspend inline fun <TABLE : KitTable, DAO : KitDao<TABLE>> TABLE.findFromDb(dao: DAO): TABLE? {
    // Matches on this entity's primary key. The result is null when no row has that key.
    return dao.queryFirst(
        simpleSqlQuery(
            columnName = primaryKeyName,
            columnValue = arrayOf(primaryKeyValue),
            tableName = tableName
        )
    )
}
