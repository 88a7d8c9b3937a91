/*
 * Opens the payment page for a URL from the current activity if one is still referenced, and from
 * the application context otherwise.
 */
package sdk.runtime

import android.content.Context
import android.content.Intent
import com.zb.live.sdk.PayH5Activity

internal class PaymentPageLauncher(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(url: String) {
        val activity = LiveRuntime.currentActivityReference()?.get()
        val launchContext = activity ?: context.applicationContext
        val intent = PayH5Activity.createIntent(launchContext, url)
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        launchContext.startActivity(intent)
    }
}
