/*
 * Keeps decoded cover bitmaps in a memory-bounded LRU keyed by URL, and downloads and decodes a
 * cover on a miss. loadBitmap checks the cache, takes a per-URL lock object from a concurrent map,
 * and checks the cache again under that lock, so concurrent callers for one URL share a single
 * download. prefetch fans loads out over coroutines, and a semaphore lets at most two of them run
 * at a time. Blank URLs are never cached or fetched.
 */
package app.feed.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import logging.Logger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object CoverImageCache {
    private val bitmapCache = object : LruCache<String, Bitmap>(
        max((Runtime.getRuntime().maxMemory() / 1024 / 16).toInt(), 12)
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            // Kilobytes, to match the unit of the capacity above.
            return value.byteCount / 1024
        }
    }
    private val locks = ConcurrentHashMap<String, Any>()

    private val decodeLimiter = Semaphore(2)

    fun getCachedBitmap(url: String): Bitmap? {
        if (url.isBlank()) return null
        return bitmapCache.get(url)
    }

    fun putBitmap(url: String, bitmap: Bitmap) {
        if (url.isBlank()) return
        bitmapCache.put(url, bitmap)
    }

    fun loadBitmap(url: String): Bitmap? {
        if (url.isBlank()) return null
        getCachedBitmap(url)?.let { return it }

        // Kotlin's getOrPut on a ConcurrentMap falls back to putIfAbsent, so two racing callers
        // get the same lock object.
        val lock = locks.getOrPut(url) { Any() }
        synchronized(lock) {
            // Another thread may have filled the entry while this one waited for the lock.
            getCachedBitmap(url)?.let { return it }

            // Any failure here, such as a bad URL, a 5 s timeout or an IO error, is logged and
            // becomes null. A null result is not cached, so the next call tries the download
            // again.
            val decoded = runCatching {
                val connection = URL(url).openConnection()
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.useCaches = true

                // Download -> decode -> LruCache.
                try {
                    connection.getInputStream().use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                } finally {
                    (connection as? HttpURLConnection)?.disconnect()
                }
            }.onFailure {
                Logger.warn("CoverCache", "decode failed url=$url msg=${it.message}")
            }.getOrNull()

            if (decoded != null) {
                putBitmap(url, decoded)
            }
            // Removed after each attempt so the map only holds URLs that are being loaded; a later
            // miss creates a fresh lock.
            locks.remove(url)
            return decoded
        }
    }

    /**
     * Prefetch covers with bounded parallelism.
     */
    suspend fun prefetch(urls: List<String>): List<Bitmap?> = coroutineScope {
        // Results follow the order of the distinct non-blank URLs, not the input list, and hold
        // null where a load failed.
        urls.distinct()
            .filter { it.isNotBlank() }
            .map { url ->
                async {
                    decodeLimiter.withPermit {
                        // loadBitmap blocks and cannot be cancelled, so cancellation is checked
                        // after the permit is granted and before the download starts.
                        currentCoroutineContext().ensureActive()
                        loadBitmap(url)
                    }
                }
            }
            .awaitAll()
    }
}
