/*
 * Checks CoverImageCache against a local HTTP server that counts requests per file name and tracks
 * how many are in progress at once. Each response is held for 100 ms so parallel loads overlap,
 * and the name "bad" returns bytes that cannot be decoded. The tests show three things: a URL is
 * fetched once after a successful decode and again after a failed one, a blank URL gives null, and
 * prefetch fetches distinct URLs at most two at a time.
 */
package app.feed.cache

import android.graphics.Bitmap
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoverImageCacheTest {
    private val hits = ConcurrentHashMap<String, Int>()
    private val inFlight = AtomicInteger()
    private val maxInFlight = AtomicInteger()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * The nanoTime path segment keeps URLs unique, since the cache is a singleton object whose
     * entries outlive a single test.
     */
    private val prefix = "http://127.0.0.1:${http.address.port}/${System.nanoTime()}/"

    @Before fun start() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // A cached pool lets requests run in parallel, so maxInFlight can rise above one.
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            hits.merge(name, 1, Int::plus)
            // Keeps the highest count of requests seen in progress together.
            maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), ::maxOf)
            Thread.sleep(100)
            inFlight.decrementAndGet()
            val body = if (name == "bad") byteArrayOf(1, 2, 3) else png
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
    }

    @After fun stop() = http.stop(0)

    @Test fun loadsOncePerUrlAndRetriesUndecodable() {
        val bitmap = CoverImageCache.loadBitmap(prefix + "a")!!
        assertEquals(3, bitmap.width)
        assertSame(bitmap, CoverImageCache.loadBitmap(prefix + "a"))
        // A blank URL yields null, and the hits map checked below shows no request was sent for
        // it.
        assertNull(CoverImageCache.loadBitmap(" "))
        assertNull(CoverImageCache.loadBitmap(prefix + "bad"))
        assertNull(CoverImageCache.loadBitmap(prefix + "bad"))
        // "a" is fetched once because the second load is answered from memory, and "bad" is
        // fetched twice because a failed decode is not kept.
        assertEquals(mapOf("a" to 1, "bad" to 2), hits)
    }

    @Test fun prefetchLoadsDistinctUrlsTwoAtATime() {
        val urls = listOf("1", "2", "1", "3", "4").map { prefix + it } + " "
        val bitmaps = runBlocking(Dispatchers.IO) { CoverImageCache.prefetch(urls) }
        // Five URLs with "1" repeated, plus a blank one, give four bitmaps, so duplicates and the
        // blank entry are left out of the result.
        assertEquals(listOf(3, 3, 3, 3), bitmaps.map { it?.width })
        // Exactly two overlapping requests shows both that prefetch runs in parallel and that it
        // caps concurrency at two.
        assertEquals(2, maxInFlight.get())
    }
}
