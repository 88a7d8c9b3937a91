package com.zb.live.sdk

/** What a host hands LiveSDK.initialize. */
data class LiveConfig @JvmOverloads constructor(
    val appId: String,
    val hostUid: String,
    val secretKey: String,
    val debuggable: Boolean = false,
    val seamlessEnter: Boolean = true,
)

enum class LiveTheme { LIGHT, DARK }

data class WalletBalance(val diamond: Long, val diamondDebt: Long)

fun interface WalletBalanceCallback {
    fun onResult(code: Int, message: String, balance: WalletBalance?)
}

/** Hears the live container open and close. */
interface LiveContainerCallback {
    fun onContainerOpened()
    fun onContainerClosed()
}
