/*
 * Shows an offline banner over each Activity while the shared ConnectionMonitor reports the damped
 * offline state and the cached auth state is Authorized. The composable draws the banner text.
 * install registers activity callbacks that, after each Activity is created, add a ComposeView
 * hosting that banner to the top of the decor view. A coroutine tied to the Activity's STARTED
 * state collects the monitor's StateFlow, toggles the banner's visibility and shifts the content
 * view down by the banner's height. Insets and layout listeners keep the banner's margins and that
 * padding current.
 */
package com.selnenix.vl.connectivity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.home.HomeTheme
import kotlinx.coroutines.launch

/**
 * Muted banner announcing that there is no connection and the screen is showing saved data.
 */
@Composable
fun OfflineIndicator(modifier: Modifier = Modifier) {
    Surface(modifier = modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(
            text = "Нет соединения. Показаны сохранённые данные",
            modifier = Modifier
                .testTag("offline-banner")
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Repeats the banner's surface and text inside HomeTheme for the design-time preview.
 */
@Preview(showBackground = true)
@Composable
private fun OfflineIndicatorPreview() {
    HomeTheme {
        Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
            Text(
                text = "Нет соединения. Показаны сохранённые данные",
                modifier = Modifier
                    .testTag("offline-banner")
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Shows an offline banner at the top of every Activity while the connection is
 * offline and the user is signed in. Installed once via [install]; each Activity
 * gets its own overlay.
 */
object OfflineIndicator {

    /**
     * Each call registers another callback, so every Activity created afterwards gets one overlay
     * per call.
     */
    fun install(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                val activityRef = activity

                // Posting defers the setup until the creation callbacks have returned, so the
                // content view set in onCreate is there to be found.
                activity.window.decorView.post {
                    // The Activity may have finished or been destroyed before the posted block
                    // ran.
                    if (activityRef.isFinishing || activityRef.isDestroyed) return@post
                    // Activities that are not LifecycleOwners, and decor views that are not
                    // FrameLayouts, get no banner.
                    val owner = activityRef as? LifecycleOwner ?: return@post
                    val decorView = activityRef.window.decorView as? FrameLayout ?: return@post
                    val content = activityRef.findViewById<ViewGroup>(android.R.id.content) ?: return@post
                    // Captured once: every later padding update adds the banner height to this
                    // base, so repeated updates do not stack.
                    val originalPaddingTop = content.paddingTop

                    // The banner is only shown once the user is Authorized.
                    val authRepo = AuthRepositoryImpl(activityRef.applicationContext)

                    // The view-tree owners are set before the ComposeView is attached to the window.
                    val composeView = ComposeView(activityRef).apply {
                        id = R.id.offline_connection_banner
                        setViewTreeLifecycleOwner(owner)
                        setViewTreeSavedStateRegistryOwner(activityRef as? SavedStateRegistryOwner)
                        setViewTreeViewModelStoreOwner(activityRef as? ViewModelStoreOwner)
                        // Starts hidden; only the state collector below makes it visible.
                        visibility = View.GONE
                        // The composition is released when the Activity's lifecycle reaches
                        // DESTROYED.
                        setViewCompositionStrategy(
                            ViewCompositionStrategy.DisposeOnLifecycleDestroyed(owner.lifecycle)
                        )
                        // Fully qualified so the call targets the composable function, not this
                        // enclosing object of the same name.
                        setContent { com.selnenix.vl.connectivity.OfflineIndicator() }
                    }

                    // Full-width overlay pinned to the top of the decor view.
                    val topOverlayParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP
                    )
                    // Added after the content, the overlay draws above it rather than pushing it
                    // down; the padding logic below makes the room.
                    decorView.addView(composeView, topOverlayParams)

                    // Keep the banner clear of the status bar / notch region.
                    ViewCompat.setOnApplyWindowInsetsListener(composeView) { _, insets ->
                        val bars = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                        )
                        topOverlayParams.topMargin = bars.top
                        topOverlayParams.leftMargin = bars.left
                        topOverlayParams.rightMargin = bars.right
                        // The same params object is changed in place and then reassigned, because
                        // assigning layoutParams is what asks for a new layout.
                        composeView.layoutParams = topOverlayParams
                        insets
                    }

                    // Reserve the banner's height as top padding on the content view while it is visible.
                    composeView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                        content.setPadding(
                            content.paddingLeft,
                            originalPaddingTop + if (composeView.visibility == View.VISIBLE) composeView.height else 0,
                            content.paddingRight,
                            content.paddingBottom
                        )
                    }

                    // Collects the connection state while the Activity is started and
                    // reserves/releases the banner's slot together with its visibility.
                    owner.lifecycleScope.launch {
                        // The block is cancelled when the Activity stops and relaunched when it
                        // starts; the StateFlow replays its current value, so the banner is
                        // correct again right after returning.
                        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            // All Activities share the one process-wide monitor.
                            ConnectionMonitor.get(application).state.collect { s ->
                                val shouldShow = s.offline &&
                                    authRepo.cachedAuthState is AuthState.Authorized

                                // The auth state is read at each emitted connection state, and a
                                // hidden banner is GONE, so it takes no space.
                                composeView.visibility = if (shouldShow) View.VISIBLE else View.GONE
                                // When the banner has just turned VISIBLE it may not be measured
                                // yet, so its height can still be 0 here; the layout-change
                                // listener then re-applies originalPaddingTop plus the measured
                                // height once layout has run.
                                content.setPadding(
                                    content.paddingLeft,
                                    originalPaddingTop + if (shouldShow) composeView.height else 0,
                                    content.paddingRight,
                                    content.paddingBottom
                                )
                                // The insets listener only runs on inset changes, so apply the
                                // window's current insets here too.
                                if (shouldShow) {
                                    // This is null while the decor view is not attached; the
                                    // margins then keep their last values.
                                    ViewCompat.getRootWindowInsets(decorView)
                                        ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                                        ?.let { bars ->
                                            topOverlayParams.topMargin = bars.top
                                            topOverlayParams.leftMargin = bars.left
                                            topOverlayParams.rightMargin = bars.right
                                            // Reassigning the params triggers a relayout with the
                                            // new margins.
                                            composeView.layoutParams = topOverlayParams
                                        }
                                    // Request a fresh insets dispatch for the banner.
                                    ViewCompat.requestApplyInsets(composeView)
                                }
                            }
                        }
                    }
                }
            }

            // Nothing is needed on these events: the composition and the collector end with the
            // Activity's lifecycle.
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
