/*
 * The start command: runs the app as Android would, with the stand-in backend, under Robolectric,
 * playing the system and the user (AppHost(system = true)).
 *   mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false \
 *     [-Dlaunch.activity=.LegalDocumentsActivity] [-Dlaunch.extras='legal_city_slug=vladivostok;legal_city_id:int=1'] \
 *     [-Dlaunch.data=https://delivery-app.example/d/…] \
 *     [-Dlaunch.actions='tap:Политика конфиденциальности;back;wait:500;type:Телефон=9990001122;tap:#legal-list-back'] \
 *     [-Dlaunch.signIn=79001234567] [-Dlaunch.location=43.11,131.88] [-Dlaunch.maxPhone=79001234567] \
 *     [-Dlaunch.requests=true] [-Dlaunch.offline=true] [-Dlaunch.screen=w360dp-h1200dp]
 * Without launch.activity the manifest's launcher activity starts; launch.data starts a VIEW intent of
 * that link instead, resolved through the manifest's link filters. Extras are `name=value` (a string)
 * or `name:int|long|double|bool=value`. Actions: `tap:TEXT` (or a part of it, or `#test-tag`/`#view_id`;
 * `tap:TEXT@N` the Nth of those on screen),
 * `tapTop:TEXT` (the topmost, e.g. a dialog's button), `touch:TEXT`, `hold:TEXT` (a long press),
 * `toggle:N|TEXT`, `radio:N|TEXT`, `icon:N|TEXT` (a switch or checkbox, a radio button, a control with
 * no text: the Nth on screen or the one next to TEXT), `type:FIELD=TEXT` (FIELD as for tap; empty for
 * the first field), `back`, `wait:MS`, `scroll` (a swipe up on the topmost list; `scroll:TEXT` on the
 * first one showing TEXT), `offline`/`online`,
 * `deny:PERMISSION` (the next request for it is denied), `push:key=value,…` (an FCM data message to this
 * device's account: target_user_id is the signed-in user's unless given),
 * `notification:TEXT` (taps a shown notification), `signIn:PHONE` (log out, then that phone signs in).
 * launch.signIn first signs that phone's stand-in user in through the app's own sign-in calls (SignIn.kt).
 * After the start and after each action it prints the screen (with new toasts and notifications, and
 * with launch.requests the requests the stand-in received) and saves a screenshot; both land in
 * target/launch/ (screens.txt, 00-start.png, 01-….png); launch.screen sets the screen's size (Robolectric
 * qualifiers; 320x470 by default).
 */
package com.selnenix.vl.launch

import android.content.Intent
import android.net.Uri
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.stubs.backend.StubBackend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraSession::class, CameraImageReader::class, CameraSurface::class, DeviceMessaging::class])
class Launch {
    private val out = File("target/launch")
    private var requestsSeen = 0

    @Test
    fun launch() {
        out.deleteRecursively(); out.mkdirs()
        System.getProperty("launch.screen")?.let { RuntimeEnvironment.setQualifiers(it) }
        val host = AppHost(system = true)
        System.getProperty("launch.signIn").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { host.signIn(it).let { p -> println("=== вход: ${p.lastName} ${p.firstName}, id ${p.id}, ${p.phone}") } }
        if (System.getProperty("launch.offline") == "true") host.network(up = false)
        val name = System.getProperty("launch.activity").orEmpty().trim()
        val link = System.getProperty("launch.data").orEmpty().trim()
        val intent = when {
            link.isNotEmpty() -> Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            name.isEmpty() -> host.launcherIntent()
            else -> Intent().setClassName(host.app, if (name.startsWith(".")) host.app.packageName + name else name)
        }
        for (extra in System.getProperty("launch.extras").orEmpty().split(';').filter { it.isNotBlank() }) {
            val (key, value) = extra.split('=', limit = 2).let { it[0].trim() to it.getOrElse(1) { "" } }
            when (key.substringAfter(':', "")) {
                "int" -> intent.putExtra(key.substringBefore(':'), value.trim().toInt())
                "long" -> intent.putExtra(key.substringBefore(':'), value.trim().toLong())
                "double" -> intent.putExtra(key.substringBefore(':'), value.trim().toDouble())
                "bool" -> intent.putExtra(key.substringBefore(':'), value.trim().toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        report(host, 0, "start ${intent.component?.shortClassName ?: intent.dataString}", host.start(intent))
        System.getProperty("launch.actions").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, action ->
                val arg = action.substringAfter(':', "")
                val screen = when (action.substringBefore(':')) {
                    "tap" -> Regex("(.+)@(\\d+)").matchEntire(arg)?.let { host.tap(it.groupValues[1], it.groupValues[2].toInt()) } ?: host.tap(arg)
                    "tapTop" -> host.tapTop(arg)
                    "touch" -> host.touch(arg)
                    "hold" -> host.hold(arg)
                    "toggle", "radio", "icon" -> host.control(action.substringBefore(':'), arg)
                    "type" -> host.type(arg.substringBefore('='), arg.substringAfter('=', ""))
                    "back" -> host.back()
                    "scroll" -> host.scroll(target = arg)
                    "wait" -> host.wait(arg.toLong())
                    "offline", "online" -> host.network(up = action == "online")
                    "deny" -> { host.deny(arg.trim()); host.screen() }
                    "push" -> host.push(pushData(host, arg))
                    "notification" -> host.openNotification(arg)
                    "signIn" -> host.changeUser(arg.trim()).let { (p, screen) -> println("=== вход: ${p.lastName} ${p.firstName}, id ${p.id}, ${p.phone}"); screen }
                    else -> error("Неизвестное действие: $action")
                }
                report(host, index + 1, action, screen)
            }
    }

    /**
     * `key=value,…` as the server sends it; a push is addressed to this device's account, so without
     * target_user_id it carries the signed-in user's id.
     */
    private fun pushData(host: AppHost, arg: String): Map<String, String> {
        val data = arg.split(',').filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        val me = AuthRepositoryImpl(host.app).currentProfile?.id ?: return data
        return mapOf("target_user_id" to me.toString()) + data
    }

    private fun report(host: AppHost, step: Int, action: String, screen: String) {
        val shot = File(out, "%02d-%s.png".format(step, action.replace(Regex("[^\\p{L}\\p{N}]+"), "_").take(40)))
        host.screenshot(shot)
        val outside = host.outside.joinToString("") { "\n→ вне приложения: $it" }.also { host.outside.clear() } +
            host.downloads().joinToString("") { "\n→ вне приложения: загрузка $it" }
        val toasts = host.toasts().joinToString("") { "\ntoast: $it" }
        val notifications = host.notifications().joinToString("") { "\n🔔 $it" }
        val requests = if (System.getProperty("launch.requests") != "true") "" else
            StubBackend.received.drop(requestsSeen).joinToString("") { "\n⇄ ${it.method} ${it.host}${it.path}" }.also { requestsSeen = StubBackend.received.size }
        val text = "=== $step. $action → ${host.activity?.javaClass?.simpleName ?: "(приложение закрыто)"} [${shot.name}]$outside$toasts$notifications$requests\n$screen\n"
        println(text)
        File(out, "screens.txt").appendText(text + "\n")
    }
}
