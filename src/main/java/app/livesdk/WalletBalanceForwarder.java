/*
 * Adapts the live SDK's wallet balance callback to a Flutter MethodChannel.Result by posting a map
 * with code, message, diamond and diamondDebt to the main thread. When the SDK passes no balance,
 * both amounts are null while code and message still go through.
 */
package app.livesdk;

import kotlin.collections.MapsKt;

import com.zb.live.sdk.WalletBalance;
import com.zb.live.sdk.WalletBalanceCallback;

import io.flutter.plugin.common.MethodChannel;

import kotlin.TuplesKt;

public final class WalletBalanceForwarder implements WalletBalanceCallback {
    public final MethodChannel.Result result;

    public WalletBalanceForwarder(MethodChannel.Result result) {
        this.result = result;
    }

    /**
     * The balance getters run inside the posted lambda, so they execute on the main thread after
     * this method has returned.
     */
    @Override
    public void onResult(int code, String message, WalletBalance balance) {
        // The Flutter result is delivered on the main thread.
        LiveSdkPlugin.mainHandler.post(() -> result.success(
                MapsKt.mapOf(
                        TuplesKt.to("code", code),
                        TuplesKt.to("message", message),
                        TuplesKt.to("diamond", balance != null ? balance.getDiamond() : null),
                        TuplesKt.to("diamondDebt", balance != null ? balance.getDiamondDebt() : null)
                )
        ));
    }
}
