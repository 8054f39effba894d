/*
 * The start command: runs the app as Android would, with the stand-in backend, under Robolectric.
 *   mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false \
 *     [-Dlaunch.activity=.LegalDocumentsActivity] [-Dlaunch.extras='legal_city_slug=vladivostok;legal_city_id:int=1'] \
 *     [-Dlaunch.actions='tap:Политика конфиденциальности;back;wait:500;type:Телефон=9990001122;tap:#legal-list-back'] \
 *     [-Dlaunch.signIn=79001234567]
 * Without launch.activity the manifest's launcher activity starts. Extras are `name=value` (a string)
 * or `name:int|long|double|bool=value`. Actions: `tap:TEXT` (or a part of it, or `#test-tag`/`#view_id`),
 * `type:FIELD=TEXT` (FIELD as for tap; empty for the first field), `back`, `wait:MS`, `scroll` (a swipe
 * up on the topmost list).
 * launch.signIn first signs that phone's stand-in user in through the app's own sign-in calls (SignIn.kt).
 * After the start and after each action it prints the screen and saves a screenshot; both land in
 * target/launch/ (screens.txt, 00-start.png, 01-….png).
 */
package com.selnenix.vl.launch

import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    private val out = File("target/launch")

    @Test
    fun launch() {
        out.deleteRecursively(); out.mkdirs()
        val host = AppHost()
        System.getProperty("launch.signIn").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { host.signIn(it).let { p -> println("=== вход: ${p.lastName} ${p.firstName}, id ${p.id}, ${p.phone}") } }
        val name = System.getProperty("launch.activity").orEmpty().trim()
        val intent = if (name.isEmpty()) host.launcherIntent() else Intent().setClassName(host.app, if (name.startsWith(".")) host.app.packageName + name else name)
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
        report(host, 0, "start ${intent.component?.shortClassName}", host.start(intent))
        System.getProperty("launch.actions").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, action ->
                val arg = action.substringAfter(':', "")
                val screen = when (action.substringBefore(':')) {
                    "tap" -> host.tap(arg)
                    "touch" -> host.touch(arg)
                    "type" -> host.type(arg.substringBefore('='), arg.substringAfter('=', ""))
                    "back" -> host.back()
                    "scroll" -> host.scroll()
                    "wait" -> host.wait(arg.toLong())
                    "offline", "online" -> host.network(up = action == "online")
                    else -> error("Неизвестное действие: $action")
                }
                report(host, index + 1, action, screen)
            }
    }

    private fun report(host: AppHost, step: Int, action: String, screen: String) {
        val shot = File(out, "%02d-%s.png".format(step, action.replace(Regex("[^\\p{L}\\p{N}]+"), "_").take(40)))
        host.screenshot(shot)
        val outside = host.outside.joinToString("") { "\n→ вне приложения: $it" }.also { host.outside.clear() }
        val text = "=== $step. $action → ${host.activity?.javaClass?.simpleName ?: "(приложение закрыто)"} [${shot.name}]$outside\n$screen\n"
        println(text)
        File(out, "screens.txt").appendText(text + "\n")
    }
}
