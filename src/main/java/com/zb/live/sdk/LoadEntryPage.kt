package com.zb.live.sdk

internal fun loadEntryPage(fragment: LiveContainerFragment, entry: String) {
    if (!fragment.isAdded || !fragment.viewsReady) return

    // Directory of the entry plus '/', e.g. "a/b/index.html" gives "a/b/"; an entry without '/'
    // keeps its whole text.
    fragment.h5BaseUrl = entry.substringBeforeLast('/').let {
        if (it.endsWith('/')) it else "$it/"
    }
    // Bundled asset entries always use their parent directory as the base URL.
    if (entry.contains("android_asset")) {
        fragment.h5BaseUrl = entry.substringBeforeLast('/') + "/"
    }

    fragment.webView.loadUrl(fragment.containerPage.resolve(entry))
}
