/*
 * Routes Flutter method-channel calls from an activity to the live SDK's static API and answers
 * each call through its MethodChannel.Result. attachToEngine registers a handler that passes every
 * call to handleMethodCall, which dispatches on the method name. Simple actions answer at once,
 * while initialize and getWalletBalance answer later from SDK callbacks. Any Throwable raised
 * during dispatch becomes a "live_sdk_error" error result. A shared main-looper Handler lets
 * callbacks that arrive on other threads post their answers back to the UI thread.
 */
package app.livesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.collections.MapsKt;

import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTheme;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import kotlin.Unit;

import runtime.AuthCallbackState;

import kotlin.text.StringsKt;

import kotlin.TuplesKt;

/**
 * MethodChannel bridge for the live SDK.
 *
 * Handled methods:
 *   - initialize(hostUid, debuggable, theme) -> Map {success, error} via the auth callback
 *   - open(theme)                            -> Boolean
 *   - openRecharge(theme)                    -> Boolean
 *   - close()                                -> Boolean
 *   - isInitialized()                        -> Boolean
 *   - isAuthReady()                          -> Boolean
 *   - getWalletBalance()                     -> Map {code, message, diamond, diamondDebt}
 */
public final class LiveSdkPlugin {

    public static final LiveSdkPlugin INSTANCE = new LiveSdkPlugin();

    /**
     * Bound to the main looper when the class loads, so anything posted here runs on the UI
     * thread; WalletBalanceForwarder uses it to deliver its result.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final void attachToEngine(Activity activity, FlutterEngine flutterEngine) {
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.xpron/live_sdk"
        ).setMethodCallHandler((call, result) ->
                handleMethodCall(activity, call, result)
        );
    }

    public static void handleMethodCall(Activity activity, MethodCall call, MethodChannel.Result result) {
        try {
            String method = call.method;
            // A call with no method name is answered like an unknown one, before the switch, which
            // cannot take a null string.
            if (method == null) {
                result.notImplemented();
                return;
            }
            switch (method) {
                case "isInitialized":
                    result.success(LiveSDK.isInitialized());
                    break;
                case "isAuthReady":
                    result.success(LiveSDK.isAuthReady());
                    break;

                case "initialize": {
                    String hostUid = call.argument("hostUid");
                    Boolean debuggableArgument = call.argument("debuggable");
                    // A missing debuggable argument counts as false; unboxing only when non-null
                    // avoids a NullPointerException.
                    boolean debuggable = debuggableArgument != null ? debuggableArgument : false;
                    LiveTheme theme = INSTANCE.parseTheme(call.argument("theme"));
                    INSTANCE.initializeSdk(activity, hostUid, debuggable, theme, result);
                    break;
                }

                case "open": {
                    LiveTheme theme = INSTANCE.parseTheme(call.argument("theme"));
                    LiveSDK.open(activity, theme);
                    // Answers TRUE as soon as LiveSDK.open returns; a failure shows up only if it
                    // throws, and the catch below turns that into an error result.
                    result.success(Boolean.TRUE);
                    break;
                }

                case "openRecharge": {
                    LiveTheme theme = INSTANCE.parseTheme(call.argument("theme"));
                    LiveSDK.openRecharge(activity, theme);
                    result.success(Boolean.TRUE);
                    break;
                }

                case "close":
                    LiveSDK.close();
                    result.success(Boolean.TRUE);
                    break;

                case "getWalletBalance":
                    INSTANCE.fetchWalletBalance(result);
                    break;

                default:
                    result.notImplemented();
                    break;
            }
        } catch (Throwable throwable) {
            Log.e("LiveSdkPlugin", call.method + " failed", throwable);
            // When the throwable has no message, the simple class name is sent instead, so the
            // Dart side always receives a non-null message.
            String message = throwable.getMessage();
            result.error(
                    "live_sdk_error",
                    message != null ? message : throwable.getClass().getSimpleName(),
                    null
            );
        }
    }

    public final void fetchWalletBalance(MethodChannel.Result result) {
        // Returns without answering; the forwarder keeps the Result and answers it when the SDK
        // reports the balance.
        LiveSDK.getWalletBalance(new WalletBalanceForwarder(result));
    }

    public final void initializeSdk(
            Activity activity,
            String hostUid,
            boolean debuggable,
            LiveTheme theme,
            MethodChannel.Result result
    ) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // Trimming turns "  abc " into "abc". A null or all-whitespace uid becomes "" and is
        // rejected before the SDK is touched.
        String normalizedHostUid = hostUid != null ? StringsKt.trim(hostUid).toString() : "";
        if (normalizedHostUid.length() == 0) {
            result.error("live_sdk_error", "hostUid is empty", null);
            return;
        }

        // One state object per initialize call is shared by every auth callback for that call, so
        // repeated callbacks cannot answer the same Result twice.
        AuthCallbackState callbackState = new AuthCallbackState();
        LiveConfig config = new LiveConfig(
                "YOUR_MERCHANT_ID",
                normalizedHostUid,
                "YOUR_SECRET_KEY",
                debuggable
        );
        // The Flutter call is not answered here; onAuthResult answers it when the SDK reports the
        // auth outcome.
        LiveSDK.initialize(
                activity.getApplicationContext(),
                config,
                theme,
                (authenticated, message) -> onAuthResult(callbackState, result, authenticated, message)
        );
    }

    public static Unit onAuthResult(
            AuthCallbackState callbackState,
            MethodChannel.Result result,
            boolean authenticated,
            String message
    ) {
        // Only the first auth callback answers the Flutter call.
        if (!callbackState.completed) {
            // Set before answering, so any later callback skips result.success, since a Flutter
            // Result may be answered only once.
            callbackState.completed = true;
            result.success(
                    MapsKt.mapOf(
                            TuplesKt.to("success", authenticated),
                            TuplesKt.to("error", message)
                    )
            );
        }
        // Failures are logged on every callback, including those that come after the first one has
        // answered.
        if (!authenticated) {
            Log.w("LiveSdkPlugin", "auth failed: " + message);
        }
        // The SDK callback is a Kotlin lambda, so it must return Unit.
        return Unit.INSTANCE;
    }

    public final LiveTheme parseTheme(String name) {
        // The match ignores case, so "Light" or "LIGHT" gives LIGHT; null, "dark" or any other
        // value falls back to DARK.
        if (StringsKt.equals(name, "light", true)) {
            return LiveTheme.LIGHT;
        }
        return LiveTheme.DARK;
    }
}
