/*
 * Empty abstract RoomDatabase base for app databases to extend.
 */
package kit.ext

import androidx.room.RoomDatabase

abstract class KitDatabase : RoomDatabase()
