package kit.ext

import androidx.room.Dao

/**
 * OkHttp自定义的缓存
 *
 */
@Dao
internal interface OkHttpCacheDao : KitDao<OkHttpCacheTable>
