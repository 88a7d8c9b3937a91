package app.livesdk;

import collections.Maps;

import com.zb.live.sdk.WalletBalance;
import com.zb.live.sdk.WalletBalanceCallback;

import io.flutter.plugin.common.MethodChannel;

import tuples.Tuples;

public final class WalletBalanceForwarder implements WalletBalanceCallback {
    public final MethodChannel.Result result;

    public WalletBalanceForwarder(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void onResult(int code, String message, WalletBalance balance) {
        // The Flutter result is delivered on the main thread.
        LiveSdkPlugin.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                result.success(
                        Maps.mapOf(
                                Tuples.pair("code", code),
                                Tuples.pair("message", message),
                                Tuples.pair("diamond", balance != null ? Long.valueOf(balance.getDiamond()) : null),
                                Tuples.pair("diamondDebt", balance != null ? Long.valueOf(balance.getDiamondDebt()) : null)
                        )
                );
            }
        });
    }
}
