/*
 * The host's part, for the launcher (Launch.kt) and the tests: starts the stand-in backend, starts
 * activities as Android would (following the ones a screen starts, handing back results when one
 * finishes), runs the main looper until the screen settles, reads what the front activity's windows
 * show (view texts and Compose semantics) and acts as a user: tap, type, back, wait.
 */
package com.selnenix.vl.launch

import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.selnenix.vl.offline.AccountOfflineStore
import com.selnenix.vl.stubs.backend.StubBackend
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

class AppHost {
    private class Shown(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int, val caller: Activity?)

    /** One thing the screen shows: its texts, test tag or view id, and what a tap or typing does. */
    private class Item(val texts: List<String>, val tag: String?, val click: (() -> Unit)?, val setText: ((String) -> Unit)?) {
        fun matches(target: String) =
            if (target.startsWith("#")) tag == target.drop(1) else texts.any { it == target }
        override fun toString() = (if (setText != null) "✎ " else "") + texts.joinToString(" · ") +
            (if (click != null) "  [tap]" else "") + (tag?.let { "  #$it" } ?: "")
    }

    private val stack = ArrayList<Shown>()
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: Activity? get() = stack.lastOrNull()?.controller?.get()

    /** Intents the app sent outside itself (dialer, browser, a screen the manifest lacks), oldest first. */
    val outside = mutableListOf<Intent>()

    init {
        // Compose's main-thread dispatcher lives once a JVM and posts to the looper only while it has
        // nothing posted; Robolectric drops the looper's queue after each test, so clear those marks.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        freshProcess(app)
        // Robolectric has no AndroidKeyStore: the account's offline cache (EncryptedSharedPreferences)
        // gets plain preferences, as a device gives it a working encrypted file.
        ReflectionHelpers.setStaticField(AccountOfflineStore::class.java, "cached", app.getSharedPreferences("account_offline_host", 0))
        StubBackend.start()
    }

    fun launcherIntent(): Intent =
        app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("В манифесте нет MAIN/LAUNCHER activity")

    /** Starts [intent] as a tap on the app's icon, a tile or a link would, and returns the settled screen. */
    fun start(intent: Intent): String {
        open(intent, -1, null)
        return follow()
    }

    /**
     * Hosts [content] (a route or a nav graph as the app's activities host it) in a bare
     * ComponentActivity that sets it in its onCreate, as those activities do; returns the settled screen.
     * [activityClass] names another declared host where the content needs one (an AppCompatActivity).
     */
    fun compose(activityClass: Class<out ComponentActivity> = ComponentActivity::class.java, content: @Composable (ComponentActivity) -> Unit): String {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) {
                if (!activityClass.isInstance(a)) return
                app.unregisterActivityLifecycleCallbacks(this)
                (a as ComponentActivity).setContent { content(a) }
            }
            override fun onActivityStarted(a: Activity) = Unit
            override fun onActivityResumed(a: Activity) = Unit
            override fun onActivityPaused(a: Activity) = Unit
            override fun onActivityStopped(a: Activity) = Unit
            override fun onActivitySaveInstanceState(a: Activity, out: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) = Unit
        })
        return start(Intent().setClassName(app, activityClass.name))
    }

    /** Taps the first thing whose text (or `#tag`/`#view_id`) is [target]; a part of a text also does. */
    fun tap(target: String): String {
        val items = items()
        val item = items.firstOrNull { it.click != null && it.matches(target) }
            ?: items.firstOrNull { it.click != null && !target.startsWith("#") && it.texts.any { t -> target in t } }
            ?: throw AssertionError("Нечего нажать: «$target»\n${screen()}")
        item.click!!()
        return follow()
    }

    /** Touches the text [target] where it shows, as a finger does: for what takes taps as touch input only (the home tiles). */
    fun touch(target: String): String {
        fun roots(view: View): List<ViewRootForTest> = if (view is ViewRootForTest) listOf(view) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }
        val (root, node) = windows().flatMap(::roots).flatMap { r -> nodes(r.semanticsOwner.rootSemanticsNode).map { r to it } }
            .firstOrNull { (_, n) -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == target } }
            ?: throw AssertionError("Нечего коснуться: «$target»\n${screen()}")
        val at = node.boundsInRoot.center
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val time = SystemClock.uptimeMillis()
            root.view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at.x, at.y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return follow()
    }

    /** Taps the topmost thing whose text is [target]: a dialog's button over the same text on the screen below. */
    fun tapTop(target: String): String {
        (items().lastOrNull { it.click != null && it.matches(target) } ?: throw AssertionError("Нечего нажать: «$target»\n${screen()}")).click!!()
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

    /** A swipe up: the topmost list (Compose or view) that can go further down moves by [px] pixels. */
    fun scroll(px: Int = 400): String {
        fun scrollable(node: SemanticsNode): SemanticsNode? =
            node.takeIf { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config }
                ?: node.children.firstNotNullOfOrNull { scrollable(it) }
        fun find(view: View): (() -> Unit)? {
            if (view.visibility != View.VISIBLE) return null
            if (view is ViewRootForTest) {
                view.measureAndLayoutForTest()
                val node = scrollable(view.semanticsOwner.rootSemanticsNode) ?: return null
                return { node.config[SemanticsActions.ScrollBy].action!!(0f, px.toFloat()) }
            }
            if (view.canScrollVertically(1)) return { view.scrollBy(0, px) }
            return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        }
        (windows().asReversed().firstNotNullOfOrNull { find(it) } ?: throw AssertionError("Нечего прокрутить\n${screen()}"))()
        return follow()
    }

    /** The system tells the app's default-network callbacks that the network is gone, or back. */
    fun network(up: Boolean): String {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork
        val caps = manager.getNetworkCapabilities(network)
        shadowOf(manager).networkCallbacks.forEach {
            if (up) { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) } else it.onLost(network)
        }
        return follow()
    }

    fun wait(ms: Long): String {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        return follow()
    }

    /** What the front activity's windows show, one line a text. */
    fun screen(): String = items().joinToString("\n")

    /** Runs the main looper until the screen stays the same for a while with the backend idle and [until] holds. */
    fun settle(until: (String) -> Boolean = { true }, timeoutMs: Long = 15_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        var last: String? = null
        var since = 0L
        while (true) {
            // As Compose's test rules do; its own notifier may have been lost with an earlier test's queue.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val now = screen()
            val time = System.currentTimeMillis()
            if (now != last || !StubBackend.idle) { last = now; since = time }
            if ((until(now) && time - since >= 300) || time > end) return now
            Thread.sleep(20)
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

    private fun open(intent: Intent, requestCode: Int, caller: Activity?) {
        val name = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
        if (name == null) { outside += intent; return }
        val below = stack.lastOrNull()?.controller?.pause()
        val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup()
        stack += Shown(controller, intent, requestCode, caller)
        below?.stop()
    }

    /** Settles, then opens what the screen started and closes what finished, until nothing changes. */
    private fun follow(): String {
        while (true) {
            val screen = settle()
            val started = generateSequence { activity?.let { shadowOf(it).nextStartedActivityForResult } }.toList().asReversed()
            started.forEach { shadowOf(app).nextStartedActivity; open(it.intent, it.requestCode, activity) }
            val finished = stack.filter { it.controller.get().isFinishing }
            finished.forEach { close(it) }
            if (started.isEmpty() && finished.isEmpty()) return screen
        }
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

    private fun items(): List<Item> = mutableListOf<Item>().also { out -> windows().forEach { collect(it, null, out) } }

    private fun collect(view: View, clickable: View?, out: MutableList<Item>) {
        if (view.visibility != View.VISIBLE) return
        val click = if (view.isClickable && view.isEnabled) view else clickable
        val tag = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        when {
            // Compose lays out (and so composes lazy list items) in draw, which Robolectric skips: ask for a layout pass.
            view is ViewRootForTest -> { if (view.hasPendingMeasureOrLayout) view.requestLayout(); collect(view.semanticsOwner.rootSemanticsNode, null, out) }
            view is EditText -> out += Item(listOf(view.text.ifEmpty { view.hint ?: "" }.toString()), tag, null) { view.setText(it) }
            view is TextView && view.text.isNotBlank() -> out += Item(listOf(view.text.toString()), tag, click?.let { { it.performClick() } }, null)
            !view.contentDescription.isNullOrBlank() -> out += Item(listOf("[${view.contentDescription}]"), tag, click?.let { { it.performClick() } }, null)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), click, out)
    }

    private fun collect(node: SemanticsNode, clickable: (() -> Unit)?, out: MutableList<Item>) {
        val config = node.config
        val enabled = config.getOrNull(SemanticsProperties.Disabled) == null
        val own = config.getOrNull(SemanticsActions.OnClick)?.action?.takeIf { enabled }?.let { action -> { action(); Unit } }
        val click = own ?: clickable
        val setText = config.getOrNull(SemanticsActions.SetText)?.action?.takeIf { enabled }
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        if (texts.isNotEmpty() || setText != null || (own != null && config.contains(SemanticsProperties.TestTag))) {
            out += Item(texts, config.getOrNull(SemanticsProperties.TestTag), click, setText?.let { { text: String -> it(AnnotatedString(text)); Unit } })
        }
        node.children.forEach { collect(it, click, out) }
    }
}
