/*
 * Two sort directions, each holding its SQL keyword in value.
 */
package kit.ext

sealed class SqlQueryOrder(val value: String) {
    data object Asc : SqlQueryOrder("ASC")
    data object Desc : SqlQueryOrder("DESC")
}
