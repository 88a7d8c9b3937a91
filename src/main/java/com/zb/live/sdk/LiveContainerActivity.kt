/*
 * Shows one LiveContainerFragment full screen, built from the theme, route and header mode that
 * createIntent puts in the intent. The theme is set before super.onCreate so the window is created
 * with it. The fragment is added only on a first create, since the fragment manager restores it
 * after recreation. Back presses are offered to LiveRuntime first.
 */
package com.zb.live.sdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import navigation.LiveRoute
import sdk.runtime.HeaderMode
import sdk.runtime.LiveRuntime

/** Hosts one LiveContainerFragment full screen. */
class LiveContainerActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing theme extra falls back to the runtime default. A name that matches no constant
        // makes valueOf throw.
        val theme = intent.getStringExtra(EXTRA_THEME)?.let(LiveTheme::valueOf) ?: LiveRuntime.defaultTheme()
        setTheme(
            if (theme == LiveTheme.DARK) android.R.style.Theme_Material_NoActionBar else android.R.style.Theme_Material_Light_NoActionBar,
        )
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = LiveContainerFragment.newInstance(
                theme,
                true,
                LiveRoute.valueOf(intent.getStringExtra(EXTRA_ROUTE) ?: LiveRoute.HOME.name),
                HeaderMode.valueOf(intent.getStringExtra(EXTRA_HEADER) ?: HeaderMode.HEADER_ENTRIES.name),
            )
            // commitNow adds the fragment before onCreate returns.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        }
    }

    @Deprecated("Back goes through the container first")
    override fun onBackPressed() {
        // The activity closes as usual only when LiveRuntime declines the back press.
        if (!LiveRuntime.handleBack()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    companion object {
        private const val EXTRA_THEME = "theme"
        private const val EXTRA_ROUTE = "route"
        private const val EXTRA_HEADER = "header_mode"

        @JvmStatic
        fun createIntent(context: Context, initialTheme: LiveTheme?, initial: LiveRoute, headerMode: HeaderMode): Intent =
            Intent(context, LiveContainerActivity::class.java)
                .putExtra(EXTRA_THEME, initialTheme?.name)
                .putExtra(EXTRA_ROUTE, initial.name)
                .putExtra(EXTRA_HEADER, headerMode.name)
    }
}
