/*
 * install must run on the Application to tag each created activity with the session epoch it
 * belongs to; the epoch is kept in SharedPreferences and copied into saved instance state.
 * completeLogout writes a new random epoch, drops home caches, notifications, services, web
 * storage and cookies, then opens MainActivity and finishes every tracked activity. Any activity
 * restored with an outdated epoch, or started after a logout without a cached Authorized state, is
 * redirected to MainActivity.
 */
package com.selnenix.vl.auth

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.selnenix.vl.CourierIncomingOfferRingingService
import com.selnenix.vl.CourierLineLocationService
import com.selnenix.vl.FoodNewOrderRingingService
import com.selnenix.vl.LegalDocumentActivity
import com.selnenix.vl.LegalDocumentsActivity
import com.selnenix.vl.MainActivity
import com.selnenix.vl.MobileOnboardingActivity
import com.selnenix.vl.errands.ErrandIncomingOfferRingingService
import com.selnenix.vl.errands.ErrandLocationService
import java.util.UUID
import java.util.WeakHashMap

/** Выход из аккаунта: новая epoch сессии возвращает все открытые экраны на стартовый. */
internal object LogoutNavigation {
    private const val PREFS = "logout_navigation"
    private const val EPOCH = "session_epoch"
    private const val SAVED_EPOCH = "kupol_session_epoch"
    /**
     * Weak keys keep this map from holding activities alive; each value is the epoch the activity
     * was created or restored under.
     */
    private val activities = WeakHashMap<Activity, String>()
    /**
     * Reads "initial" until the first completeLogout writes a UUID, and the non-null default is
     * what makes the !! hold.
     */
    private fun epoch(c: Context) = c.getSharedPreferences(PREFS, 0).getString(EPOCH, "initial")!!
    fun hasLoggedOut(context: Context) = epoch(context) != "initial"
    fun install(application: Application) = application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, b: Bundle?) {
            activities[a] = b?.getString(SAVED_EPOCH) ?: epoch(a)
            // A restored bundle with an older epoch means the state predates a logout, for example
            // saved under "initial" and restored after a UUID was written, so the activity is
            // replaced.
            if (b?.getString(SAVED_EPOCH)?.let { it != epoch(a) } == true) welcome(a)
        }
        override fun onActivityStarted(a: Activity) {
            // Start and legal screens are exempt. Other screens are redirected only after some
            // logout and only while the cached state is not Authorized, so signing in again keeps
            // them open.
            if (a is MainActivity || a is MobileOnboardingActivity || a is LegalDocumentsActivity || a is LegalDocumentActivity ||
                epoch(a) == "initial" || AuthRepositoryImpl(a).getCachedAuthState() is AuthState.Authorized) return
            welcome(a)
        }
        // Saves the tagged epoch, not the current one, so a restore after logout still sees the
        // mismatch.
        override fun onActivitySaveInstanceState(a: Activity, out: Bundle) = out.putString(SAVED_EPOCH, activities[a] ?: epoch(a))
        override fun onActivityDestroyed(a: Activity) { activities.remove(a) }
        override fun onActivityResumed(a: Activity) = Unit
        override fun onActivityPaused(a: Activity) = Unit
        override fun onActivityStopped(a: Activity) = Unit
    })
    fun completeLogout(context: Context) {
        // commit writes synchronously, so the callbacks read the new epoch before any activity is
        // restarted.
        context.getSharedPreferences(PREFS, 0).edit().putString(EPOCH, UUID.randomUUID().toString()).commit()
        val cache = context.getSharedPreferences("selnenix_mobile", 0)
        // Only the home caches are dropped. Other keys in selnenix_mobile survive logout.
        cache.edit().apply { cache.all.keys.filter { it == "home_modules_cache" || it == "home_banner_cache" || it.startsWith("home_news_cache") }.forEach { remove(it) }; apply() }
        context.getSystemService(NotificationManager::class.java).cancelAll()
        CourierLineLocationService.stop(context)
        listOf(CourierIncomingOfferRingingService::class.java, FoodNewOrderRingingService::class.java, ErrandIncomingOfferRingingService::class.java, ErrandLocationService::class.java)
            .forEach { context.stopService(Intent(context, it)) }
        // The snapshot is taken before the asynchronous cookie callback, so the MainActivity
        // launched by welcome is not in it and survives the finish loop.
        val oldActivities = activities.keys.toList()
        WebStorage.getInstance().deleteAllData()
        // Navigation waits until cookies are removed and flushed, so MainActivity never starts
        // with the old session's cookies.
        CookieManager.getInstance().removeAllCookies {
            CookieManager.getInstance().flush(); welcome(context); oldActivities.forEach { it.finish() }
        }
    }
    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it, and FLAG_ACTIVITY_CLEAR_TASK
     * clears the existing task. MainActivity is left open, so a redirect from itself does not
     * close it.
     */
    fun welcome(context: Context) { context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); if (context is Activity && context !is MainActivity) context.finish() }
}
