// Stand-in for the gift animation renderer: it keeps the queue of plays and the preloaded URLs;
// a play finishes when the next play or stop() replaces it, as the renderer's completion would.
package gift

import sdk.runtime.GiftPreloadPriority

class GiftPlayer {
    private var finish: ((Boolean) -> Unit)? = null
    val preloaded = linkedMapOf<String, GiftPreloadPriority>()
    var playing: String? = null
        private set

    /** A blank URL cannot play and finishes at once with false. */
    fun play(url: String, count: Int, fullScreen: Boolean, onFinished: (Boolean) -> Unit) {
        stop()
        if (url.isBlank()) {
            onFinished(false)
            return
        }
        playing = url
        finish = onFinished
        if (url in preloaded) complete()
    }

    /** Finishes the current play as shown. */
    fun complete() {
        val done = finish ?: return
        finish = null
        playing = null
        done(true)
    }

    fun stop() {
        val done = finish ?: return
        finish = null
        playing = null
        done(false)
    }

    fun preload(urls: List<String>, priority: GiftPreloadPriority) {
        urls.forEach { preloaded[it] = priority }
    }
}
