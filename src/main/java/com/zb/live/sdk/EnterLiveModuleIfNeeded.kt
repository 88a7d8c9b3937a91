/*
 * Records entry into the live module, then logs the IM account's exists, started and connected
 * states. A failed record only logs a warning and never stops the flow.
 */
package com.zb.live.sdk

import logging.Logger
import sdk.runtime.LiveRuntime

internal suspend fun enterLiveModuleIfNeeded() {
    if (!LiveRuntime.recordEnter()) {
        Logger.warn("LiveContainerFragment", "live module enter record failed; continuing without blocking UI")
    }
    val imState = LiveRuntime.imAccountState()
    Logger.info(
        "LiveContainerFragment",
        "live module IM existing-account exists=${imState.exists()} started=${imState.started()} connected=${imState.connected()}"
    )
}
