/*
 * Keeps paging state in two SparseArrays keyed by page index: one maps each index to its item
 * list, the other to an optional extra value. It also holds the last page index and the first-page
 * and has-next-page flags. updatePageValue records one page and moves the current index to it.
 * clearPageValue resets everything to page 0. The remove methods only touch the maps and leave the
 * flags and the current index unchanged.
 */
package kit.livedata

import android.util.SparseArray
import androidx.core.util.forEach
import androidx.core.util.set

open class PagerHelper<T, P> {
    private val _dataListMap: SparseArray<List<T>> = SparseArray()
    private val _pageMap: SparseArray<P> = SparseArray()
    private var _isFirstPage: Boolean = true
    private var _hasNextPage: Boolean = true
    private var _pageIndex = 0

    val isFirstPage get() = _isFirstPage

    val currentPageIndex get() = _pageIndex
    val hasNextPage get() = _hasNextPage
    /**
     * This is simply the inverse of isFirstPage; it does not check whether an earlier index holds
     * data.
     */
    val hasPrePage get() = !isFirstPage

    val currentPageData get() = getPageData(currentPageIndex)
    val currentPageList get() = getPageList(currentPageIndex)
    val pageDataMap get() = _pageMap
    val pageListMap get() = _dataListMap


    fun eachPageData(action: (index: Int, data: P) -> Unit) {
        // SparseArray keeps its keys sorted, so pages are visited in ascending index order.
        this._pageMap.forEach(action)
    }

    fun getPageData(index: Int): P? = _pageMap.get(index)

    // A null index clears every page
    fun removePageData(index: Int?) {
        index?.let { _pageMap.remove(it) } ?: _pageMap.clear()
    }

    fun removePageList(index: Int?) {
        // A null index clears all lists, the same as removePageData does for extra values.
        index?.let { _dataListMap.remove(it) } ?: _dataListMap.clear()
    }

    fun getPageList(index: Int): List<T>? = _dataListMap.get(index)

    fun eachPageList(action: (index: Int, data: List<T>) -> Unit) {
        this._dataListMap.forEach(action)
    }

    fun removePage(pageIndex: Int?) {
        if (pageIndex == null) {
            _dataListMap.clear()
            _pageMap.clear()
        } else {
            _dataListMap.remove(pageIndex)
            _pageMap.remove(pageIndex)
        }
    }

    fun updatePageValue(
        pageIndex: Int,
        dataList: List<T>?,
        isFirstPage: Boolean,
        hasNextPage: Boolean,
        pageData: P? = null,
    ) {
        _pageIndex = pageIndex
        _isFirstPage = isFirstPage
        _hasNextPage = hasNextPage
        // A null dataList is stored as-is, so getPageList returns null both for a missing page and
        // for one stored as null.
        _dataListMap.put(pageIndex, dataList)
        // A null pageData keeps whatever value was already stored under that index; for example,
        // updating page 2 without pageData leaves page 2's earlier value in place.
        pageData?.let { _pageMap.set(pageIndex, it) }
    }

    fun clearPageValue() {
        _pageIndex = 0
        _isFirstPage = true
        _dataListMap.clear()
        _pageMap.clear()
        _hasNextPage = true
    }
}
