/*
 * The host's part, for the launcher (Launch.kt) and the tests: starts the stand-in backend, starts
 * activities as Android would (following the ones a screen starts, handing back results when one
 * finishes), runs the main looper until the app's work is done and the screen settles, reads what the
 * front activity's windows show (view texts and Compose semantics) and acts as a user: tap, type,
 * touch, hold, the Nth switch, radio or icon, back, scroll, wait. Animations are off (the device's
 * animator duration scale 0) and frames run only as the host's clock moves (Choreographer paused), so
 * endless animations and popups don't hold the looper. An activity the system recreates (a theme
 * switch) draws again at once; the device's WebView loads the app's address, hands a redirect to a
 * link no page shows to the app's WebViewClient and a file to its download listener; waiting lets
 * the machine's time pass for the app's sleeping threads.
 * With system = true it also plays the device's system (see the constructor), as the start command does.
 */
package com.selnenix.vl.launch

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Choreographer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManagerGlobal
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.google.firebase.messaging.RemoteMessage
import com.selnenix.vl.SelnenixFirebaseMessagingService
import com.selnenix.vl.offline.AccountOfflineStore
import com.selnenix.vl.stubs.backend.StubBackend
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.TimeZone
import java.util.WeakHashMap
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class AppHost(
    /**
     * Also plays the device's system, as the start command does: a runtime permission request is
     * answered "allow" (or once "deny", see [deny]); the GPS and network providers give a fix at
     * [location]; an intent for a picture (photo picker, gallery, camera) is answered with generated
     * pictures through the app's result callback, and the device's cameras take such pictures for
     * CameraX (Camera.kt); the services the app starts run; a notification's
     * full-screen intent opens as on a locked phone; a link to the MAX messenger is confirmed there by
     * [maxPhone]'s MAX account; the device's time zone is its city's; at the first start FCM hands the
     * app its token ([newToken]). Tests that answer such requests
     * themselves leave it off.
     */
    val system: Boolean = false,
) {
    private class Shown(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int, val caller: Activity?)

    /**
     * One thing the screen shows: its texts, test tag or view id, what a tap or typing does, and for a
     * control without words of its own (switch, checkbox, radio, icon) its kind, state and place.
     */
    private class Item(
        val texts: List<String>, val tag: String?, val click: (() -> Unit)?, val setText: ((String) -> Unit)?,
        val kind: String? = null, val state: String = "", val bounds: Rect? = null, val window: Int = 0, val hold: (() -> Unit)? = null,
    ) {
        var index = 0
        fun matches(target: String) =
            if (target.startsWith("#")) tag == target.drop(1) else texts.any { it == target }
        override fun toString() = (if (setText != null) "✎ " else "") + (if (state.isNotEmpty()) "$state " else "") + texts.joinToString(" · ") +
            (if (click != null) "  [tap]" else "") + (tag?.let { "  #$it" } ?: "") + (kind?.let { "  ($it:$index)" } ?: "")
    }

    private val stack = ArrayList<Shown>()
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: Activity? get() = stack.lastOrNull()?.controller?.get()

    /** Intents the app sent outside itself (dialer, browser, a screen the manifest lacks), oldest first. */
    val outside = mutableListOf<Intent>()

    /** Where the device is (latitude, longitude): the first seeded city's centre, or -Dlaunch.location=LAT,LNG. */
    var location: Pair<Double, Double> = System.getProperty("launch.location")?.split(',')?.let { it[0].trim().toDouble() to it[1].trim().toDouble() }
        ?: JSONObject(File(System.getProperty("stubs.seed", "stubs/backend/seed.json")).readText()).getJSONArray("service_cities").getJSONObject(0).let { it.getDouble("lat") to it.getDouble("lng") }

    /** The phone of the MAX messenger's account on this device (-Dlaunch.maxPhone). */
    var maxPhone: String = System.getProperty("launch.maxPhone", "79991112233")

    private val denied = mutableSetOf<String>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val shownNotifications = mutableSetOf<Notification>()
    private var toastsSeen = 0
    private var downloadsSeen = 0
    private val webLoaded = WeakHashMap<WebView, String>()
    private var lastFixAt: Long? = null

    init {
        // Compose's main-thread dispatcher lives once a JVM and posts to the looper only while it has
        // nothing posted; Robolectric drops the looper's queue after each test, so clear those marks.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        // A frame runs only when the host's clock reaches it: an endless animation (a pulsing stepper,
        // an open DropdownMenu) then can't keep the looper busy for ever. The app's coroutine delays
        // run on the same clock.
        ShadowChoreographer.setPaused(true)
        AppWork.onHostClock()
        freshProcess(app)
        // A fresh install: FCM has handed it no token yet.
        DeviceMessaging.token = null
        // Animations are off, as a test device sets them in its developer options: a transition, a
        // scroll or a reveal ends at its next frame.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        ValueAnimator.setDurationScale(0f)
        // Robolectric has no AndroidKeyStore: the account's offline cache (EncryptedSharedPreferences)
        // gets plain preferences, as a device gives it a working encrypted file.
        ReflectionHelpers.setStaticField(AccountOfflineStore::class.java, "cached", app.getSharedPreferences("account_offline_host", 0))
        if (system) DeviceCamera.install(app)
        // The device's time zone is its city's, as a phone there has (the first seeded city's).
        if (system) TimeZone.setDefault(TimeZone.getTimeZone(JSONObject(File(System.getProperty("stubs.seed", "stubs/backend/seed.json")).readText()).getJSONArray("service_cities").getJSONObject(0).getString("timezone")))
        StubBackend.start()
        // An activity the system recreates (the theme switched to dark or light) draws its new
        // window at once: Robolectric's recreate asks for the window's focus right after showing it,
        // which needs the window's first frame, so the frame asked for before comes now and the
        // next ones at once until the window is attached.
        app.registerActivityLifecycleCallbacks(object : ActivityCallbacks() {
            override fun onActivityPostResumed(a: Activity) {
                val decor = a.window.decorView
                if (decor.isAttachedToWindow || stack.none { it.controller.get() === a }) return
                ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay())
                ShadowChoreographer.setPaused(false)
                decor.viewTreeObserver.addOnWindowAttachListener(object : ViewTreeObserver.OnWindowAttachListener {
                    override fun onWindowAttached() { ShadowChoreographer.setPaused(true); decor.viewTreeObserver.removeOnWindowAttachListener(this) }
                    override fun onWindowDetached() = Unit
                })
            }
        })
    }

    private open class ActivityCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, b: Bundle?) = Unit
        override fun onActivityStarted(a: Activity) = Unit
        override fun onActivityResumed(a: Activity) = Unit
        override fun onActivityPaused(a: Activity) = Unit
        override fun onActivityStopped(a: Activity) = Unit
        override fun onActivitySaveInstanceState(a: Activity, out: Bundle) = Unit
        override fun onActivityDestroyed(a: Activity) = Unit
    }

    fun launcherIntent(): Intent =
        app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("В манифесте нет MAIN/LAUNCHER activity")

    /** Starts [intent] as a tap on the app's icon, a tile or a link would (a link through the manifest's filters), and returns the settled screen. */
    fun start(intent: Intent): String {
        if (system && DeviceMessaging.token == null) newToken()
        open(intent, -1, null)
        return follow()
    }

    /**
     * Hosts [content] (a route or a nav graph as the app's activities host it) in a bare
     * ComponentActivity that sets it in its onCreate, as those activities do; returns the settled screen.
     * [activityClass] names another declared host where the content needs one (an AppCompatActivity).
     */
    fun compose(activityClass: Class<out ComponentActivity> = ComponentActivity::class.java, content: @Composable (ComponentActivity) -> Unit): String {
        app.registerActivityLifecycleCallbacks(object : ActivityCallbacks() {
            override fun onActivityCreated(a: Activity, b: Bundle?) {
                if (!activityClass.isInstance(a)) return
                app.unregisterActivityLifecycleCallbacks(this)
                (a as ComponentActivity).setContent { content(a) }
            }
        })
        return start(Intent().setClassName(app, activityClass.name))
    }

    /** Taps the first thing whose text (or `#tag`/`#view_id`) is [target]; a part of a text also does. */
    fun tap(target: String): String = tap(target, 1)

    /** Taps the [nth] (1 first) of the things on screen whose text is [target] (or, if none is, whose text holds it). */
    fun tap(target: String, nth: Int): String {
        val items = items().filter { it.click != null }
        val item = items.filter { it.matches(target) }.getOrNull(nth - 1)
            ?: items.filter { !target.startsWith("#") && it.texts.any { t -> target in t } }.getOrNull(nth - 1)
            ?: throw AssertionError("Нечего нажать: «$target»${if (nth > 1) " № $nth" else ""}\n${screen()}")
        item.click!!()
        return follow()
    }

    /** Touches the text [target] where it shows, as a finger does: for what takes taps as touch input only (the home tiles). */
    fun touch(target: String): String = press(target, 50, "коснуться")

    /** A long press on the text or `[content description]` [target] where it shows, as a finger holds it (about a second). */
    fun hold(target: String): String {
        val control = items().firstOrNull { it.hold != null && (it.matches(target) || it.texts.any { t -> target in t }) }
        if (control != null) { control.hold!!(); return follow() }
        return press(target, 1_000, "удержать")
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = viewsOf(view, ViewRootForTest::class.java)

    private fun press(target: String, holdMs: Long, verb: String): String {
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }
        fun shows(node: SemanticsNode, text: String) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { "[$it]" == text }
        val (root, node) = windows().flatMap(::composeRoots).flatMap { r -> nodes(r.semanticsOwner.rootSemanticsNode).map { r to it } }
            .firstOrNull { (_, n) -> shows(n, target) }
            ?: throw AssertionError("Нечего $verb: «$target»\n${screen()}")
        val at = node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return follow()
    }

    /** Taps the topmost thing whose text is [target]: a dialog's button over the same text on the screen below. */
    fun tapTop(target: String): String {
        (items().lastOrNull { it.click != null && it.matches(target) } ?: throw AssertionError("Нечего нажать: «$target»\n${screen()}")).click!!()
        return follow()
    }

    /**
     * Taps a control that shows no words of its own, by its kind — "toggle" (a switch or checkbox),
     * "radio" or "icon" (an icon button, a floating button) — and [target]: its number among those on
     * screen (0 first, as the screen lists them: `(toggle:0)`), or a text it carries or stands next to
     * (on the same row).
     */
    fun control(kind: String, target: String): String {
        val items = items()
        val controls = items.filter { it.kind == kind && it.click != null }
        val control = target.trim().toIntOrNull()?.let { controls.getOrNull(it) }
            ?: controls.firstOrNull { it.texts.any { t -> t == target } }
            ?: controls.firstOrNull { it.texts.any { t -> target in t } }
            ?: items.firstOrNull { it.kind == null && it.bounds != null && (it.matches(target) || it.texts.any { t -> target in t }) }?.let { text ->
                controls.filter { it.window == text.window && it.bounds != null && it.bounds.top < text.bounds!!.bottom && it.bounds.bottom > text.bounds.top }
                    .minByOrNull { minOf(kotlin.math.abs(it.bounds!!.left - text.bounds!!.right), kotlin.math.abs(text.bounds.left - it.bounds.right)) }
            }
            ?: throw AssertionError("Нет ($kind) «$target»\n${screen()}")
        control.click!!()
        return follow()
    }

    /** Types [text] into the field that shows [target] (label, hint, text, `#tag`/`#view_id`), or the first field if blank. */
    fun type(target: String, text: String): String {
        val fields = items().filter { it.setText != null }
        val field = (if (target.isBlank()) fields.firstOrNull() else fields.firstOrNull { it.matches(target) || it.texts.any { t -> target in t } })
            ?: throw AssertionError("Нет поля «$target»\n${screen()}")
        field.setText!!(text)
        return follow()
    }

    /** The system back: to a dialog or popup on top, else to the activity. */
    @Suppress("DEPRECATION")
    fun back(): String {
        val front = activity ?: throw AssertionError("Приложение закрыто")
        val window = windows().lastOrNull()
        if (window != null && window !== front.window.decorView) {
            window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        } else {
            front.onBackPressed()
        }
        return follow()
    }

    /**
     * A swipe up: the topmost list (Compose or view) that can go further down moves by [px] pixels;
     * with [target], the first one that shows it (a wheel's column of hours).
     */
    fun scroll(px: Int = 400, target: String = ""): String {
        fun shows(texts: MutableList<Item>.() -> Unit) = target.isEmpty() || mutableListOf<Item>().apply(texts).any { it.texts.any { t -> target in t } }
        fun scrollable(node: SemanticsNode): SemanticsNode? =
            node.takeIf { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config && shows { collect(it, null, this, 0) } }
                ?: node.children.firstNotNullOfOrNull { scrollable(it) }
        fun find(view: View): (() -> Unit)? {
            if (view.visibility != View.VISIBLE) return null
            if (view is ViewRootForTest) {
                view.measureAndLayoutForTest()
                val node = scrollable(view.semanticsOwner.rootSemanticsNode) ?: return null
                return { node.config[SemanticsActions.ScrollBy].action!!(0f, px.toFloat()) }
            }
            if (view.canScrollVertically(1) && shows { collect(view, null, this, 0) }) return { view.scrollBy(0, px) }
            return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        }
        (windows().asReversed().firstNotNullOfOrNull { find(it) } ?: throw AssertionError("Нечего прокрутить\n${screen()}"))()
        return follow()
    }

    /**
     * The system tells the app's default-network callbacks that the network is gone, or back; while
     * it is gone the app's connections fail as without a network and the connectivity service reports
     * none.
     */
    fun network(up: Boolean): String {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork
        connect(app, up)
        StubBackend.offline = !up
        val caps = manager.getNetworkCapabilities(network)
        shadowOf(manager).networkCallbacks.forEach {
            if (up) { it.onAvailable(network); it.onCapabilitiesChanged(network, caps!!) } else it.onLost(network)
        }
        return follow()
    }

    fun wait(ms: Long): String {
        // With the system played, the location providers keep reporting while the time passes.
        var left = ms
        do {
            val step = if (system) minOf(left, 1_000L) else left
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            // The app's own threads that sleep (the updater's wait for Wi-Fi) count the machine's
            // time: as much of it passes for them.
            val end = System.currentTimeMillis() + step
            while (AppWork.sleeping && System.currentTimeMillis() < end) Thread.sleep(10)
            if (system) giveLocation()
            left -= step
        } while (left > 0)
        return follow()
    }

    /** The user's next answer to a request for [permission] (e.g. "CAMERA") is "deny", once (with system = true). */
    fun deny(permission: String) {
        denied += if ('.' in permission) permission else "android.permission.$permission"
    }

    /**
     * A push as Firebase Cloud Messaging delivers it: a data message handed to the app's messaging
     * service; then what it starts runs (with system = true: its services, and the full-screen intent
     * of the notification they post).
     */
    fun push(data: Map<String, String>): String {
        val service = Robolectric.buildService(SelnenixFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("${app.packageName}@fcm.googleapis.com").setData(data).build())
        return follow()
    }

    /**
     * Firebase Cloud Messaging's token for this install: FCM hands a new one to the app's messaging
     * service (onNewToken), as for a fresh install or after the app deleted its token at a log-out;
     * the app registers it for the signed-in account. The app's own asks (FirebaseMessaging.getToken)
     * find it where DeviceMessaging (Messaging.kt) plays FCM, as in the start command.
     */
    fun newToken(): String = DeviceMessaging.fresh().also(DeviceMessaging::deliver)

    /** The notifications the app shows, newest last: "title — text". */
    fun notifications(): List<String> = activeNotifications().map { describe(it) }

    /** The user taps the notification whose title or text holds [target]: its intent is sent as the system does. */
    fun openNotification(target: String): String {
        val notification = activeNotifications().lastOrNull { target in describe(it) } ?: throw AssertionError("Нет уведомления «$target»: ${notifications()}")
        (notification.contentIntent ?: notification.fullScreenIntent ?: throw AssertionError("Уведомление «$target» ничего не открывает")).send()
        if (notification.flags and Notification.FLAG_AUTO_CANCEL != 0) {
            val manager = app.getSystemService(NotificationManager::class.java)
            manager.activeNotifications.firstOrNull { it.notification === notification }?.let { manager.cancel(it.tag, it.id) }
        }
        return follow()
    }

    /** The toasts shown since the last call. */
    fun toasts(): List<String> {
        val all = shadowOf(app).shownToasts
        return all.drop(toastsSeen).map { ReflectionHelpers.getField<String>(shadowOf(it), "text").orEmpty() }.also { toastsSeen = all.size }
    }

    /** What the front activity's windows show, one line a text. */
    fun screen(): String = items().joinToString("\n")

    /**
     * Runs the main looper until the app's work is done — nothing due on the looper, no request at
     * the stand-in, no task in the app's threads and coroutine dispatchers — and the screen stays the
     * same over 300 ms of the host's clock with nothing moving (1.5 s while an endless animation
     * runs) and [until] holding; or until [timeoutMs] pass. The clock stands still while the app
     * works, so its timers measure the app's time, not the machine's.
     */
    fun settle(until: (String) -> Boolean = { true }, timeoutMs: Long = 15_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        val looper = shadowOf(Looper.getMainLooper())
        var last: String? = null
        var since = 0L
        while (true) {
            // As Compose's test rules do; its own notifier may have been lost with an earlier test's queue.
            Snapshot.sendApplyNotifications()
            looper.idle()
            if (system) giveLocation()
            if (!StubBackend.idle || AppWork.busy) {
                Thread.sleep(2)
                continue
            }
            // Compose measures (and so composes a lazy list's items) in the view's layout pass: run a
            // pending one now, as Compose's test rules do.
            windows().flatMap(::composeRoots).filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            val now = screen()
            val clock = SystemClock.uptimeMillis()
            // A frame or task due soon means something still moves (a screen's transition, an
            // animation): wait for it to end, or for a long while if it never does (a pulsing stepper).
            val next = looper.nextScheduledTaskTime.toMillis()
            val moving = (next != 0L && next - clock <= 100) || ReflectionHelpers.getField<Boolean>(Choreographer.getInstance(), "mFrameScheduled")
            if (now != last) { last = now; since = clock }
            else if (clock - since >= (if (moving) 1_500 else 300) && until(now)) return now
            if (System.currentTimeMillis() > end) return now
            looper.idleFor(Duration.ofMillis(50))
        }
    }

    /** Draws the front activity and its dialogs into a PNG (real pixels under @GraphicsMode(NATIVE)). */
    fun screenshot(file: File) {
        val windows = windows()
        val base = windows.firstOrNull() ?: return
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows) {
            canvas.save()
            canvas.translate((bitmap.width - window.width) / 2f, (bitmap.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Pauses and resumes the front activity, as when the user leaves the app for a moment and comes back. */
    internal fun comeBack(): String {
        stack.lastOrNull()?.controller?.pause()?.stop()?.restart()?.resume()
        return follow()
    }

    private fun open(intent: Intent, requestCode: Int, caller: Activity?) {
        val name = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
        if (name == null) {
            outside += intent
            if (system) answer(intent, requestCode, caller)
            return
        }
        // The task's rules: CLEAR_TASK starts afresh; CLEAR_TOP (or singleTask) closes what stands
        // above a running instance; a single-top instance on top gets the intent as a new one.
        val mode = app.packageManager.getActivityInfo(ComponentName(app, name), 0).launchMode
        val flags = intent.flags
        if (flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.toList().asReversed().forEach { drop(it) }
        val running = stack.indexOfLast { it.controller.get().javaClass.name == name && !it.controller.get().isFinishing }
        val singleTop = flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 || mode != ActivityInfo.LAUNCH_MULTIPLE
        if (running >= 0 && (flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)) {
            stack.drop(running + 1).asReversed().forEach { drop(it) }
            if (!singleTop) drop(stack[running])
        }
        stack.lastOrNull()?.takeIf { singleTop && it.controller.get().javaClass.name == name }?.let { it.controller.newIntent(intent); return }
        val below = stack.lastOrNull()?.controller?.pause()
        val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup()
        stack += Shown(controller, intent, requestCode, caller)
        below?.stop()
    }

    /** The system's or an outside app's answer to an intent that left the app. */
    private fun answer(intent: Intent, requestCode: Int, caller: Activity?) {
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS && caller != null) {
            val names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
            val results = names.map { if (denied.remove(it)) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED }
            names.filterIndexed { i, _ -> results[i] == PackageManager.PERMISSION_GRANTED }.takeIf { it.isNotEmpty() }?.let { shadowOf(app).grantPermissions(*it.toTypedArray()) }
            // Delivered as the permission controller's result, so the activity's own bookkeeping of
            // the open request ends too.
            val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results.toIntArray())
            ReflectionHelpers.callInstanceMethod<Unit>(caller, "dispatchActivityResult",
                ClassParameter.from(String::class.java, "@android:requestPermissions:"), ClassParameter.from(Int::class.javaPrimitiveType, requestCode),
                ClassParameter.from(Int::class.javaPrimitiveType, Activity.RESULT_OK), ClassParameter.from(Intent::class.java, data), ClassParameter.from(String::class.java, "permissions"))
            return
        }
        val picture = Pictures.request(intent)
        if (picture != null && requestCode >= 0 && caller != null) {
            val (code, data) = Pictures.answer(app, picture)
            shadowOf(caller).receiveResult(intent, code, data)
            return
        }
        if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
            // The user allows installs from this app in the system's screen and comes back.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            stack.lastOrNull()?.controller?.pause()?.stop()?.restart()?.resume()
            return
        }
        if (MaxApp.handles(intent)) {
            // The user reads the code the app shows, confirms in MAX and comes back to the app.
            val code = items().firstOrNull { it.tag == "max-login-code" }?.texts?.firstOrNull()
            println("=== MAX ($maxPhone): ${MaxApp.confirm(intent.data!!, maxPhone, code)}")
            stack.lastOrNull()?.controller?.pause()?.stop()?.restart()?.resume()
        }
    }

    /** Settles, then opens what the screen started and closes what finished, until nothing changes. */
    private fun follow(): String {
        val instrumentation = Shadow.extract<Any>(ShadowInstrumentation.getInstrumentation())
        while (true) {
            val screen = settle()
            val started = generateSequence { ReflectionHelpers.callInstanceMethod<ShadowActivity.IntentForResult?>(instrumentation, "getNextStartedActivityForResult") }
                .toList().asReversed()
            started.forEach { shadowOf(app).nextStartedActivity; open(it.intent, it.requestCode, activity) }
            val ran = (system && runSystem()) or webPages()
            val finished = stack.filter { it.controller.get().isFinishing }
            finished.forEach { close(it) }
            if (started.isEmpty() && finished.isEmpty() && !ran) return screen
        }
    }

    /**
     * The device's WebView, which draws no page here: it loads the http(s) address the app gives it,
     * with the cookies and user agent a WebView sends, as a phone's WebView does. A redirect to a
     * link no page shows (another scheme, such as the bank's return to kupol://) goes to the app's
     * WebViewClient (shouldOverrideUrlLoading); where the app gives the WebView a download listener,
     * an answer that is a file (an attachment, or a type no page shows) goes to that listener.
     * Without a network it loads nothing.
     */
    private fun webPages(): Boolean {
        var ran = false
        for (web in windows().flatMap { viewsOf(it, WebView::class.java) }) {
            val url = shadowOf(web).lastLoadedUrl?.takeIf { it.startsWith("http://") || it.startsWith("https://") } ?: continue
            if (webLoaded.put(web, url) == url) continue
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
            connection.setRequestProperty("User-Agent", web.settings.userAgentString)
            val status = runCatching { connection.responseCode }.getOrNull() ?: continue
            val location = connection.getHeaderField("Location")?.let(Uri::parse)
            if (status in 300..399 && location?.scheme != null && location.scheme !in listOf("http", "https")) {
                shadowOf(web).webViewClient?.shouldOverrideUrlLoading(web, object : WebResourceRequest {
                    override fun getUrl() = location
                    override fun isForMainFrame() = true
                    override fun isRedirect() = true
                    override fun hasGesture() = false
                    override fun getMethod() = "GET"
                    override fun getRequestHeaders() = emptyMap<String, String>()
                })
                ran = true
            }
            val listener = shadowOf(web).downloadListener
            val type = connection.contentType.orEmpty().substringBefore(';').trim()
            val disposition = connection.getHeaderField("Content-Disposition").orEmpty()
            val page = type.isEmpty() || type.startsWith("text/") || type.startsWith("image/") || listOf("html", "xml", "json").any { it in type }
            if (listener != null && status in 200..299 && (disposition.startsWith("attachment", true) || !page)) {
                listener.onDownloadStart(url, web.settings.userAgentString, disposition, type, connection.contentLengthLong)
                ran = true
            }
            connection.disconnect()
        }
        return ran
    }

    /** The downloads the app handed to the system's DownloadManager since the last call: "address → file (headers)". */
    fun downloads(): List<String> {
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        return (downloadsSeen until manager.requestCount).map { id ->
            val request = shadowOf(manager.getRequest(id.toLong()))
            "${request.uri} → ${request.destination?.lastPathSegment} (${request.requestHeaders.joinToString { it.first }})"
        }.also { downloadsSeen = manager.requestCount }
    }

    /** Starts and stops the services the app asked for, and opens a new notification's full-screen intent. */
    private fun runSystem(): Boolean {
        var ran = false
        generateSequence { shadowOf(app).nextStoppedService }.forEach { stopped ->
            stopped.component?.className?.let { services.remove(it) }?.let { ran = true; runCatching { it.destroy() } }
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val name = app.packageManager.resolveService(intent, 0)?.serviceInfo?.takeIf { it.packageName == app.packageName }?.name ?: return@forEach
            ran = true
            val running = services[name]
            if (running != null) running.withIntent(intent).startCommand(0, services.size + 1)
            else services[name] = Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().startCommand(0, 1)
        }
        activeNotifications().filter { it !in shownNotifications }.forEach { notification ->
            shownNotifications += notification
            notification.fullScreenIntent?.let { ran = true; it.send() }
        }
        return DeviceCamera.showPreviews(windows()) or ran
    }

    private fun activeNotifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications +
            services.values.mapNotNull { shadowOf(it.get()).lastForegroundNotification }.filter { n -> shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.none { it === n } }

    private fun describe(n: Notification) =
        listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT)).joinToString(" — ")

    /** The GPS and network providers report [location] about once a second while the app listens. */
    private fun giveLocation() {
        val manager = app.getSystemService(LocationManager::class.java)
        val now = SystemClock.elapsedRealtime()
        if (lastFixAt?.let { now - it < 1_000 } == true) return
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter {
            shadowOf(manager).getLocationRequests(it).isNotEmpty()
        }
        if (providers.isEmpty()) return
        lastFixAt = now
        providers.forEach { provider ->
            shadowOf(manager).simulateLocation(Location(provider).apply {
                latitude = location.first; longitude = location.second; accuracy = 10f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    /** Finishes and closes [shown] at once, as the task's rules do. */
    private fun drop(shown: Shown) {
        shown.controller.get().finish()
        close(shown)
    }

    private fun close(shown: Shown) {
        val wasFront = shown === stack.last()
        stack.remove(shown)
        val gone = shown.controller.get()
        if (wasFront) shown.controller.pause()
        if (shown.requestCode >= 0 && shown.caller != null) {
            shadowOf(shown.caller).receiveResult(shown.intent, shadowOf(gone).resultCode, shadowOf(gone).resultIntent)
        }
        if (wasFront) stack.lastOrNull()?.controller?.restart()?.resume()
        (if (wasFront) shown.controller.stop() else shown.controller).destroy()
    }

    /** The front activity's window first, then its dialogs and popups. */
    private fun windows(): List<View> {
        val front = activity ?: return emptyList()
        // The decor's own context is the application's; a dialog's or popup's leads to its activity.
        return listOf(front.window.decorView) + WindowManagerGlobal.getInstance().windowViews.filter { view ->
            view.visibility == View.VISIBLE && view !== front.window.decorView &&
                generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } === front
        }
    }

    private fun items(): List<Item> = mutableListOf<Item>().also { out ->
        windows().forEachIndexed { window, view -> collect(view, null, out, window) }
        out.filter { it.kind != null }.groupBy { it.kind }.values.forEach { same -> same.forEachIndexed { i, item -> item.index = i } }
    }

    private fun collect(view: View, clickable: View?, out: MutableList<Item>, window: Int) {
        if (view.visibility != View.VISIBLE) return
        val click = if (view.isClickable && view.isEnabled) view else clickable
        val tag = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val bounds = IntArray(2).also { view.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }
        val longClick = view.takeIf { it.isLongClickable && it.isEnabled }?.let { { it.performLongClick(); Unit } }
        when {
            // Compose lays out (and so composes lazy list items) in draw, which Robolectric skips: ask for a layout pass.
            view is ViewRootForTest -> { if (view.hasPendingMeasureOrLayout) view.requestLayout(); collect(view.semanticsOwner.rootSemanticsNode, null, out, window) }
            view is EditText -> out += Item(listOf(view.text.ifEmpty { view.hint ?: "" }.toString()), tag, null, { view.setText(it) }, bounds = bounds, window = window)
            view is CompoundButton -> out += Item(listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() }), tag, click?.let { { it.performClick() } }, null,
                kind = if (view is RadioButton) "radio" else "toggle", state = if (view is RadioButton) (if (view.isChecked) "◉" else "○") else (if (view.isChecked) "☑" else "☐"),
                bounds = bounds, window = window, hold = longClick)
            view is TextView && view.text.isNotBlank() -> out += Item(listOf(view.text.toString()), tag, click?.let { { it.performClick() } }, null, bounds = bounds, window = window, hold = longClick)
            !view.contentDescription.isNullOrBlank() -> out += Item(listOf("[${view.contentDescription}]"), tag, click?.let { { it.performClick() } }, null,
                kind = if (view is ImageView && view.isClickable) "icon" else null, bounds = bounds, window = window, hold = longClick)
            view is ImageView && view.isClickable && view.isEnabled -> out += Item(emptyList(), tag, { view.performClick(); Unit }, null, kind = "icon", bounds = bounds, window = window, hold = longClick)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), click, out, window)
    }

    private fun collect(node: SemanticsNode, clickable: (() -> Unit)?, out: MutableList<Item>, window: Int) {
        val config = node.config
        val enabled = config.getOrNull(SemanticsProperties.Disabled) == null
        val own = config.getOrNull(SemanticsActions.OnClick)?.action?.takeIf { enabled }?.let { action -> { action(); Unit } }
        val click = own ?: clickable
        val setText = config.getOrNull(SemanticsActions.SetText)?.action?.takeIf { enabled }
        val longClick = config.getOrNull(SemanticsActions.OnLongClick)?.action?.takeIf { enabled }?.let { action -> { action(); Unit } }
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        val toggle = config.getOrNull(SemanticsProperties.ToggleableState)
        val role = config.getOrNull(SemanticsProperties.Role)
        val selected = config.getOrNull(SemanticsProperties.Selected)
        val kind = when {
            toggle != null -> "toggle"
            role == Role.RadioButton -> "radio"
            own != null && config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() && setText == null -> "icon"
            else -> null
        }
        val state = when {
            toggle != null -> if (toggle == ToggleableState.On) "☑" else "☐"
            kind == "radio" -> if (selected == true) "◉" else "○"
            else -> ""
        }
        if (texts.isNotEmpty() || setText != null || kind != null || (own != null && config.contains(SemanticsProperties.TestTag))) {
            // Where it is laid out, also when it is scrolled out of sight.
            val at = node.positionInWindow
            val b = androidx.compose.ui.geometry.Rect(at, node.size.let { androidx.compose.ui.geometry.Size(it.width.toFloat(), it.height.toFloat()) })
            out += Item(texts, config.getOrNull(SemanticsProperties.TestTag), if (kind != null) own else click, setText?.let { { text: String -> it(AnnotatedString(text)); Unit } },
                kind, state, Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()), window, longClick)
        }
        node.children.forEach { collect(it, click, out, window) }
    }
}

/** The views of [type] in [view]'s tree, [view] itself first (a match's own children are not searched). */
internal fun <T> viewsOf(view: View, type: Class<T>): List<T> =
    if (type.isInstance(view)) listOf(type.cast(view)) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viewsOf(g.getChildAt(it), type) } }.orEmpty()
