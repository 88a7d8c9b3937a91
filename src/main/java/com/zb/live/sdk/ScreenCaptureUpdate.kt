/*
 * Defers a screen-capture update for a page to the view's message queue, then applies it only
 * while the fragment is still usable.
 */
package com.zb.live.sdk

import android.view.View

internal class ScreenCaptureUpdate(
    private val view: View,
    private val fragment: LiveContainerFragment,
) : (String, Boolean) -> Unit {
    override operator fun invoke(page: String, blocked: Boolean) {
        postScreenCaptureUpdate(page, blocked)
    }
    private fun postScreenCaptureUpdate(page: String, blocked: Boolean) {
        view.post {
            runScreenCaptureUpdate(fragment, page, blocked)
        }
    }
    private companion object {
        fun runScreenCaptureUpdate(
            fragment: LiveContainerFragment,
            page: String,
            blocked: Boolean,
        ) {
            // Checked when the runnable runs rather than when it is posted, because the fragment
            // may detach or lose its views in between.
            if (!fragment.isAdded || !fragment.viewsReady) {
                return
            }
            fragment.updateScreenCaptureState(page, blocked)
        }
    }
}
