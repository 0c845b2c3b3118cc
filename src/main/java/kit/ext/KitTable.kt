/*
 * Row contract giving the primary key name and value, and a table name.
 */
package kit.ext

interface KitTable {

    val primaryKeyName: String
    val primaryKeyValue: Any
    /**
     * Defaults to the runtime class's simple name, so each subclass reports its own.
     */
    val tableName: String
        get() = javaClass.simpleName
}
