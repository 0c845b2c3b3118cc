/*
 * Room entity for one cached request and its content, keyed by urlId. It reports that key to
 * KitTable by property name and value.
 */
package kit.ext

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * OkHttp自定义的缓存
 *
 */
@Entity
data class OkHttpCacheTable(
    @PrimaryKey
    var urlId: String,
    var path: String,
    var heads: String? = null,
    var params: String? = null,
    var method: String? = null,
    var content: String? = null,

    var createTime: Long = 0,
    var updateTime: Long = 0
) : KitTable {
    override val primaryKeyName: String
        get() = OkHttpCacheTable::urlId.name
    override val primaryKeyValue: Any
        get() = urlId
}
