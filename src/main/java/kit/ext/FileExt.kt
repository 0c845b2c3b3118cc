/*
 * Reports storage figures for the data partition and measures, counts and deletes file trees,
 * including the app cache directories. The recursive helpers walk the tree through listFiles and
 * treat a null listing as empty.
 */
package kit.ext

import android.os.Environment
import android.os.StatFs
import androidx.annotation.WorkerThread
import java.io.File
import java.io.IOException

/**
 * A new StatFs is built on each read, so the totals always reflect the current state.
 */
val statFs
    get() = StatFs(Environment.getDataDirectory().absolutePath)

val cacheFilesPathList = mutableListOf<File?>(app.cacheDir, app.externalCacheDir)

val deviceStoreTotalBytes: Long
    get() = statFs.totalBytes

val deviceStoreAvailableBytes: Long
    get() = statFs.availableBytes

@WorkerThread
fun File?.deleteFile(): Boolean =
    if (this == null) {
        false
    } else if (isFile && exists()) {
        delete()
    } else {
        false
    }

@WorkerThread
fun File?.eachDeleteAll(deleteSelf: Boolean = true): Boolean =
    if (this == null) {
        false
    } else if (!exists()) {
        false
    } else {
        if (isDirectory)
            listFiles()?.forEach {
                // Subdirectories recurse with deleteSelf set to true, so their contents go first
                // and delete() then finds them empty.
                if (it.isFile) it.delete() else it.eachDeleteAll(true)
            }

        if (deleteSelf) this.delete()

        // Returns true even if some deletions failed. Only a null or missing path gives false.
        true
    }

@WorkerThread
fun File.getAllFileSize(): Long =
    if (isFile) {
        length()
    } else {
        var count = 0L
        listFiles()?.forEach { count += it.getAllFileSize() }
        count
    }

@Throws(IOException::class)
fun systemSync(): Process? =
    Runtime.getRuntime()?.exec("sync")

// 统计文件夹内 文件夹和文件的个数 Pair(文件夹,文件)
fun File.getChildCount(): Pair<Long, Long> =
    if (exists() && !isFile) {
        var dirCount = 0L
        var fileCount = 0L
        this.listFiles()?.forEach {
            if (it.isDirectory) {
                // The subdirectory itself is counted, then its nested totals are added. For
                // example, one folder holding two files gives Pair(1, 2).
                dirCount++
                with(it.getChildCount()) {
                    dirCount += this.first
                    fileCount += this.second
                }
            } else {
                fileCount++
            }
        }
        Pair(dirCount, fileCount)
    } else {
        Pair(0L, 0L)
    }

@WorkerThread
fun getCacheFilesSize(): Long {
    var count = 0L
    cacheFilesPathList.toList().forEach { count += it?.getAllFileSize() ?: 0L }
    return count
}

@WorkerThread
fun clearCacheFiles() {
    cacheFilesPathList.toList().forEach { it?.eachDeleteAll(false) }
}
