/*
 * Encodes the session JSON and runs script in the WebView that sets window.__LIVE_SESSION__. The
 * script then sends an auth_session event when the bridge handler exists.
 */
package com.zb.live.sdk

import org.json.JSONObject
import session.SessionCodec

internal fun injectSession(session: JSONObject, fragment: LiveContainerFragment) {
    val payload = SessionCodec.encode(session)
    val js =
        "window.__LIVE_SESSION__=" + payload +
            ";window.LiveBridge && window.LiveBridge.onNativeEvent && " +
            "window.LiveBridge.onNativeEvent({event:'auth_session',data:" + payload + "});"
    fragment.webView.evaluateJavascript(js, null)
}
