/*
 * Copies a picked image Uri into the cache, then reports either the path or an error to the
 * callback on the main dispatcher.
 */
package com.zb.live.sdk

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickImageTask(
    fragment: LiveContainerFragment,
    uri: Uri,
    callback: (path: String?, error: String?) -> Unit,
) {
    // Exceptions become null, so a failed copy and a blank path both produce "copy failed".
    val path = runCatching { fragment.copyUriToCache(uri) }.getOrNull()

    withContext(Dispatchers.Main) {
        if (path != null && !path.isBlank()) {
            callback(path, null)
        } else {
            callback(null, "copy failed")
        }
    }
}
