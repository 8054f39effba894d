/*
 * Runs one-time startup setup and keeps a weak handle to the resumed activity, so a pending app
 * update gate can be shown on whatever screen is in front. Each resume records the activity, shows
 * any pending gate and signals foregroundActivity. A pause or destroy dismisses that activity's
 * dialog and clears the handle only if the handle still points at it.
 */
package com.selnenix.vl

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.selnenix.vl.auth.LogoutNavigation
import com.selnenix.vl.connectivity.ConnectionMonitor
import com.selnenix.vl.connectivity.OfflineIndicator

import java.lang.ref.WeakReference

class SelnenixApplication : Application() {

    /**
     * Weak, so the application does not keep a finished activity alive; it is null while no
     * activity is resumed.
     */
    private var currentActivity: WeakReference<Activity>? = null
    internal val foregroundActivity by lazy { AndroidForegroundActivity(this) }

    override fun onCreate() {
        super.onCreate()
        ThemePreference.applyFromStorage(this)
        LogoutNavigation.install(this)
        ConnectionMonitor.get(this)
        OfflineIndicator.install(this)
        registerAppUpdateGate()
    }

    private fun registerAppUpdateGate() {
        // The presenter lets the gate ask for display later; it shows on the tracked activity, or
        // does nothing if none is resumed.
        AppUpdateGate.bindPresenter { showUpdateGateOnCurrent() }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = WeakReference(activity)
                // Covers a gate that became pending while no activity was in front.
                AppUpdateGate.pending?.let { AppUpdateDialog.show(activity, it) }
                foregroundActivity.signal()
            }
            override fun onActivityPaused(activity: Activity) {
                AppUpdateDialog.dismissFor(activity)
                // The identity check keeps a newer activity's handle when callbacks for different
                // activities interleave.
                if (currentActivity?.get() === activity) currentActivity = null
            }
            override fun onActivityDestroyed(activity: Activity) {
                AppUpdateDialog.dismissFor(activity)
                if (currentActivity?.get() === activity) currentActivity = null
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    private fun showUpdateGateOnCurrent() {
        val act = currentActivity?.get() ?: return
        AppUpdateGate.pending?.let { AppUpdateDialog.show(act, it) }
    }
}
