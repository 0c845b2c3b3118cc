/*
 * Tests the kit's local data helpers: player history rows in Room, the DataStore string map,
 * OkHttpApi's response cache, and simpleSqlQuery run against a memory database. KitInit runs
 * before each test so that internalDb and the stores exist. await bridges Room's LiveData to the
 * test thread by observing forever and idling the main looper until a value arrives.
 */
package kit.ext

import android.os.Looper
import androidx.lifecycle.LiveData
import kit.KitInit
import kit.player.history.PlayerHistoryTable
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataTest {

    @Before
    fun init() {
        KitInit().create(RuntimeEnvironment.getApplication())
    }

    /** Room's LiveData loads on its IO executor and posts to the main looper. */
    private fun <T> LiveData<T>.await(): T {
        // LiveData only starts its query once it has an active observer.
        observeForever {}
        // Up to 500 rounds of 10 ms, about 5 s, before giving up with an error.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value?.let { return it }
            Thread.sleep(10)
        }
        error("LiveData emitted nothing")
    }

    @Test
    fun playerHistorySavesOneRowPerMedia() = runBlocking {
        // First save: position 1 s of a 9 s clip.
        PlayerHistoryTable("m1", "u", "T", 1_000, 9_000).saveOrUpdate()
        val created = internalDb.playerHistoryDao.first("mediaId", "m1")!!.createTimeMs
        val later = PlayerHistoryTable("m1", "u", "T", 5_000, 9_000)
        later.saveOrUpdate()
        // The second save with the same mediaId updated the row rather than adding one.
        assertEquals(1L, loadPlayerHistoryCount())
        val rows = loadPlayerHistory().await()
        assertEquals(listOf(5_000L), rows.map { it.position })
        // an update keeps the first save's creation time
        assertEquals(created, rows[0].createTimeMs)
        // Deleting through the second instance removes the single stored row.
        later.delete()
        assertEquals(0L, loadPlayerHistoryCount())
    }

    @Test
    fun dataStoreMapPutGetRemove() = runBlocking {
        putDataStoreMap("k", "v")
        assertEquals("v", getDataStoreMap("k"))
        removeDataStoreMap("k")
        // Once removed, the key falls back to the given default.
        assertEquals("d", getDataStoreMap("k", "d"))
        putDataStoreMap("k", null)
        // Storing null reads back as "" rather than the default, so the key stays present with an
        // empty value.
        assertEquals("", getDataStoreMap("k", "d"))
    }

    @Test
    fun okHttpApiCachesResponses() = runBlocking {
        val server = MockWebServer()
        // Two bodies queued in order: the first answers get, the second answers postJson.
        server.enqueue(MockResponse().setBody("{\"a\":1}"))
        server.enqueue(MockResponse().setBody("{\"b\":2}"))
        server.start()
        val api = object : OkHttpApi() {
            override suspend fun getBaseUrl() = server.url("/api/").toString()
        }
        try {
            with(api) {
                // get puts params in the path, so its cache is found by that path
                assertEquals(mapOf("a" to 1.0), "user".get<Map<String, Double>>(mapOf("id" to 1), cache = true))
                assertEquals("/api/user?id=1", server.takeRequest().path)
                assertEquals("{\"a\":1}", "user?id=1".findCache<String>())
                // postJson keys its cache on path and params
                "search".postJson<String>(mapOf("q" to 2), cache = true)
                assertEquals("{\"q\":2}", server.takeRequest().body.readUtf8())
                // The same cached body decodes into a map when that type is asked for.
                assertEquals(mapOf("b" to 2.0), "search".findCache<Map<String, Double>>(mapOf("q" to 2)))
                // Other params make another key, so the lookup misses and gives null.
                assertNull("search".findCache<String>(mapOf("q" to 3)))
            }
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun simpleSqlQueryRunsOnMemoryDb() = runBlocking {
        // Arguments: mediaId IN two values, ordered by updateTimeMs descending, limit 1, offset 1,
        // on PlayerHistoryTable; the double space after WHERE is part of the generated text.
        val query = simpleSqlQuery("mediaId", arrayOf("a", "c"), "updateTimeMs", SqlQueryOrder.Desc, 1, 1, "PlayerHistoryTable")
        assertEquals("SELECT * FROM PlayerHistoryTable WHERE  mediaId IN (?, ?) ORDER BY updateTimeMs DESC LIMIT 1 OFFSET 1", query.sql)
        assertEquals(2, query.argCount)
        // A fresh in-memory database, separate from internalDb and closed in finally.
        val db = createKitMemory<InternalDb>(RuntimeEnvironment.getApplication())
        try {
            val dao = db.playerHistoryDao
            // Each row gets its index i as the last value, 0 for a up to 2 for c; the expected
            // result relies on c sorting ahead of a by updateTimeMs.
            dao.insert(*listOf("a", "b", "c").mapIndexed { i, id -> PlayerHistoryTable(id, id, id, 0, 0, 0, i.toLong()) }.toTypedArray())
            // a and c newest first, skipping one: a
            assertEquals(listOf("a"), dao.queryList(query).map { it.mediaId })
            assertEquals("b", dao.first("mediaId", "b")?.mediaId)
            // count covers all three rows, ignoring the query above.
            assertEquals(3L, dao.count())
            // an offset without a limit skips rows and keeps the rest
            assertEquals(2, dao.query(offset = 1).size)
        } finally {
            db.close()
        }
    }
}
