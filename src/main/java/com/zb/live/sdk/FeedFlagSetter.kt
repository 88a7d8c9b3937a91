/*
 * Wraps the feed controller as a (Boolean) -> Unit function; each call passes the flag unchanged
 * to setFeedFlag.
 */
package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController

internal class FeedFlagSetter(
    private val feed: LiveFeedController,
) : (Boolean) -> Unit {
    override operator fun invoke(on: Boolean) {
        applyFeedFlag(on)
    }
    private fun applyFeedFlag(on: Boolean) {
        feed.setFeedFlag(on)
    }
}
