/*
 * Passes each RTC log message to the feed cache's logRtc.
 */
package sdk.runtime

import app.feed.cache.FeedCache

internal class RtcLogFunction(
    private val cache: FeedCache,
) : (String) -> Unit {
    override fun invoke(message: String) {
        cache.logRtc(message)
    }
}
