/*
 * Composes SupportRoute with a SupportViewModel taken from the activity's ViewModelProvider, and
 * drives it through AppHost by typing and tapping. Each test checks both the screen text and the
 * requests that StubBackend recorded. The other side of each chat is played by post, which writes
 * straight to the stub server with a session that AuthBackend hands out, so the screen has to pick
 * those messages up on its own.
 */
package com.selnenix.vl.support

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.AuthBackend
import com.selnenix.vl.stubs.backend.StubBackend
import com.selnenix.vl.support.components.SupportRoute
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The support route (AppRoute.Support) as MainActivity's nav host shows it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportRouteTest {
    private val host = AppHost()

    /**
     * host.settle waits until the screen text contains [until] and returns that text, which the
     * callers then assert on.
     */
    private fun openSupport(until: String): String {
        host.compose { activity ->
            val vm = ViewModelProvider(activity, SupportViewModel.Factory(host.app))[SupportViewModel::class.java]
            MaterialTheme { SupportRoute(viewModel = vm, onBack = activity::finish) }
        }
        return host.settle({ until in it })
    }

    /** What another person's app sends to the support server. */
    private fun post(token: String, path: String, text: String) {
        // The request goes to the stub's support host, so it changes the same server state the app
        // reads. Any reply other than 200 fails the test at once.
        val connection = URL("https://app-backend.example/api/mobile/support$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.outputStream.use { it.write(JSONObject().put("text", text).toString().toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun residentWritesAndGetsTheOperatorsAnswer() {
        host.signIn("79995550201")
        val empty = openSupport("Опишите вопрос")
        assertTrue(empty, "Техподдержка" in empty)
        host.type("Сообщение", "Курьер не приехал")
        val sent = host.tap("[Отправить]")
        assertTrue(sent, "Курьер не приехал" in sent)
        // The first message of a resident goes to my-chat, while the photo below goes to chats/1,
        // so that chat exists by then.
        assertEquals("/api/mobile/support/my-chat/messages", StubBackend.received.last { it.method == "POST" && "messages" in it.path }.path)

        host.tap("[Фото]")
        val photo = File(host.app.cacheDir, "check.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The [Фото] tap launched an intent that host.outside recorded. removeLast takes that
        // intent and answers it with the PNG written just above, as a picker would return it.
        shadowOf(host.activity).receiveResult(host.outside.removeLast(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The wait counts requests rather than reading the screen: two POSTs to messages paths,
        // one for the text and one for the photo.
        host.settle({ StubBackend.received.count { "messages" in it.path } >= 2 })
        val sentPhoto = StubBackend.received.last { it.method == "POST" && "messages" in it.path }
        assertEquals("/api/mobile/support/chats/1/messages", sentPhoto.path)
        assertTrue(sentPhoto.body, sentPhoto.json().getString("attachment_url").endsWith("/api/mobile/support/photos/1"))

        // The operator's session comes straight from AuthBackend.signIn, with no captcha. The
        // screen then has to show the answer together with the operator's name.
        post(AuthBackend.current!!.signIn("79990000001").getString("access_token"), "/chats/1/messages", "Уже разбираемся")
        val answered = host.settle({ "Уже разбираемся" in it })
        assertTrue(answered, "Уже разбираемся" in answered && "Ирина Орлова" in answered)
    }

    @Test
    fun operatorTakesAnswersAndClosesAChat() {
        val backend = AuthBackend.current!!
        // The resident writes before any staff account signs in, so the list shows one open chat
        // without an operator.
        post(backend.signIn("79995550202").getString("access_token"), "/my-chat/messages", "Где мой заказ?")
        val staff = backend.signIn("79990000001")
        // completeExternalLogin stores the staff tokens in the app without going through any
        // sign-in screen.
        assertTrue(AuthRepositoryImpl(host.app).completeExternalLogin(staff.getString("access_token"), staff.getString("refresh_token")).isSuccess)

        val list = openSupport("Где мой заказ?")
        assertTrue(list, "Открытых чатов: 1" in list && "Без оператора" in list)
        host.tap("Где мой заказ?")
        host.tap("[Взять чат]")
        host.type("Сообщение", "Заказ уже в пути")
        host.tap("[Отправить]")
        host.tap("Закрыть")
        val back = host.back()
        // After going back, the list has to show the chat as closed, with its operator and its
        // last message.
        assertTrue(back, "Закрыт · Оператор: Ирина Орлова" in back && "Заказ уже в пути" in back)
    }
}
