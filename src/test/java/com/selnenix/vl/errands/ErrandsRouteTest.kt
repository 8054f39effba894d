/*
 * Runs the errands screen for a customer and a courier against the stub errand server, with a
 * second user played over raw HTTP. `openErrands` hooks the next created activity and composes
 * `ErrandsRoute` with an `ErrandsViewModel` in the chosen mode. It keeps that model in `vm` so
 * tests can call it directly. `call` signs a phone in through `AuthBackend` and sends one JSON
 * request; `publishAs` uses it to post a standard 300 ₽ errand. The tests cover creating,
 * accepting, chat, photo upload, reward and purchase changes, incoming offers, limits, reviews and
 * location sharing.
 */
package com.selnenix.vl.errands

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.errands.components.ErrandsRoute
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.PickedPictures
import com.selnenix.vl.launch.Pictures
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.AuthBackend
import com.selnenix.vl.stubs.backend.StubBackend
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.selnenix.vl.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The errands route (AppRoute.Errands) as MainActivity's nav host shows it, for a customer and a courier. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class ErrandsRouteTest {
    private val host = AppHost()
    /**
     * Set only inside `openErrands`; reading it before that call throws.
     */
    private lateinit var vm: ErrandsViewModel

    private fun openErrands(courierMode: Boolean, until: String): String {
        // The route is set in the host's onCreate, as the nav host's activity shows it.
        host.app.registerActivityLifecycleCallbacks(object : EmptyCallbacks() {
            override fun onActivityCreated(a: Activity, b: Bundle?) {
                // The callback removes itself first, so only the one activity started below gets
                // the errands content.
                host.app.unregisterActivityLifecycleCallbacks(this)
                val activity = a as ComponentActivity
                vm = ViewModelProvider(activity, ErrandsViewModel.Factory(host.app, courierMode))[ErrandsViewModel::class.java]
                activity.setContent { ErrandsRoute(vm = vm, onBack = activity::finish) }
            }
        })
        // A plain `ComponentActivity` is started, and the callback above fills it in during
        // `onCreate`.
        host.start(Intent().setClassName(host.app, ComponentActivity::class.java.name))
        return host.settle({ until in it })
    }

    /**
     * Empty bodies for every callback but `onActivityCreated`, so the anonymous object overrides
     * only that one.
     */
    private abstract class EmptyCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(a: Activity) = Unit
        override fun onActivityResumed(a: Activity) = Unit
        override fun onActivityPaused(a: Activity) = Unit
        override fun onActivityStopped(a: Activity) = Unit
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
        override fun onActivityDestroyed(a: Activity) = Unit
    }

    /** What another person's app sends to the errand server; answers the JSON reply. */
    private fun call(phone: String, method: String, path: String, body: JSONObject? = null): JSONObject {
        // Each call signs in again to get a fresh bearer token for that phone.
        val token = AuthBackend.current!!.signIn(phone).getString("access_token")
        val connection = URL("https://courier-backend.example/api/mobile/errands$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Any reply other than 200 fails the test here, before the body is parsed.
        assertEquals(200, connection.responseCode)
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /**
     * The default 30000 kopecks shows as 300 ₽ on the screens the later tests check.
     */
    private fun publishAs(phone: String, description: String, reward: Int = 30000) = call(phone, "POST", "", JSONObject()
        .put("time_mode", "asap").put("description", description).put("category", "documents").put("reward_kopecks", reward)
        .put("pickup_address", "Светланская, 1").put("pickup_lat", 43.116).put("pickup_lng", 131.882)
        .put("dropoff_address", "Алеутская, 45").put("dropoff_lat", 43.121).put("dropoff_lng", 131.879))

    @Test
    fun customerPublishesADeliveryErrand() {
        host.signIn("79995550301")
        openErrands(courierMode = false, until = "Активных поручений нет")
        // The "Новое поручение" button (its label is cleared from the semantics the host reads).
        vm.openCreate()
        host.settle({ "Отвезти" in it })
        host.tap("Отвезти")
        // What the map picker hands back for each point.
        vm.pickup("Светланская, 1", 43.116, 131.882)
        vm.dropoff("Алеутская, 45", 43.121, 131.879)
        host.settle({ "Алеутская, 45" in it })
        host.tap("Далее")
        host.type("Например: забрать документы", "Забрать папку у охраны")
        host.tap("Далее")
        // The button shows the reward the screen set, 200 ₽; the POST below must carry it as 20000
        // kopecks.
        val published = host.tap("Опубликовать поручение · 200 ₽")
        assertTrue(published, "Опубликовано" in published && "Забрать папку у охраны" in published)
        val sent = StubBackend.received.last { it.method == "POST" }.json()
        assertEquals(20000, sent.getInt("reward_kopecks"))
        assertEquals("Светланская, 1", sent.getString("pickup_address"))
    }

    @Test
    fun courierAcceptsAndDeliversAnErrand() {
        publishAs("79995550302", "Отвезти ключи")
        host.signIn("79995550303")
        openErrands(courierMode = true, until = "Отвезти ключи")
        host.tap("Отвезти ключи")
        // Accepting costs the courier 5 tokens. The balance is read back through the courier's own
        // API after delivery.
        host.tap("Принять · 5 💎")
        listOf("Еду к отправителю", "Я на месте", "Забрал", "Везу получателю").forEach { host.tap(it) }
        val done = host.tap("Доставил")
        assertTrue(done, "Выполнено" in done && "Оцените заказчика" in done)
        assertEquals(15, call("79995550303", "GET", "/courier/available").getInt("balance_tokens"))
        // The first star is tapped before confirming the rating.
        host.tap("☆")
        val rated = host.tap("Готово")
        assertTrue(rated, "Ваша оценка" in rated)
        // `active=0` lists the customer's finished errands, and the only one must be `completed`.
        assertEquals("completed", call("79995550302", "GET", "/my?active=0").getJSONArray("items").getJSONObject(0).getString("status"))
    }

    @Test
    fun customerAndCourierChat() {
        val id = publishAs("79995550304", "Купить цветы").getInt("id")
        // The courier accepts and writes first over HTTP, so the customer's chat opens with one
        // message already in it.
        call("79995550305", "POST", "/$id/accept", JSONObject())
        call("79995550305", "POST", "/$id/chat", JSONObject().put("text", "Выезжаю через 5 минут"))
        host.signIn("79995550304")
        openErrands(courierMode = false, until = "Купить цветы")
        host.tap("Купить цветы")
        val chat = host.tap("Чат")
        assertTrue(chat, "Выезжаю через 5 минут" in chat)
        host.type("Сообщение", "Жду у подъезда")
        val sent = host.tap("[Отправить]")
        assertTrue(sent, "Жду у подъезда" in sent)
        val messages = call("79995550305", "GET", "/$id/chat").getJSONArray("messages")
        // Index 1 is the customer's reply, after the courier's opening message at index 0.
        assertEquals("Жду у подъезда", messages.getJSONObject(1).getString("text"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPortraitPhotoGoesIntoTheChatUpright() {
        val id = publishAs("79995550328", "Купить батарейки").getInt("id")
        call("79995550329", "POST", "/$id/accept", JSONObject())
        host.signIn("79995550328")
        openErrands(courierMode = false, until = "Купить батарейки")
        host.tap("Купить батарейки")
        host.tap("Чат")
        host.tap("[Фото]")
        // The picked 480x360 picture is a portrait photo whose camera stored the turn in EXIF only.
        val request = host.outside.removeLast()
        val (code, data) = Pictures.answer(host.app, Pictures.request(request)!!)
        // The picked file is found by the number in the answer URI's last segment, and its EXIF
        // turn is set before the app reads it.
        ExifInterface(PickedPictures.file(host.app, data!!.data!!.lastPathSegment!!.toInt())).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        shadowOf(host.activity).receiveResult(request, code, data)
        // Polls the server over HTTP until the photo message arrives, because the upload runs
        // after the result is delivered.
        host.settle({ call("79995550329", "GET", "/$id/chat").getJSONArray("messages").length() > 0 })
        val url = call("79995550329", "GET", "/$id/chat").getJSONArray("messages").getJSONObject(0).getString("photo_url")
        val sent = URL(url).openStream().use { it.readBytes() }
        assertEquals(360 to 480, BitmapFactory.decodeByteArray(sent, 0, sent.size).let { it.width to it.height })
    }

    @Test
    fun incomingOfferRingsAndOpensTheErrand() {
        val id = publishAs("79995550306", "Забрать посылку на почте").getInt("id")
        host.signIn("79995550307")
        // The offer for the published errand is dispatched as a push would deliver it.
        ErrandIncomingOfferDispatcher.dispatch(host.app, id, 60, null, "Новое поручение", "Светланская, 1 → Алеутская, 45")
        // Dispatching must start the ringing service first; `nextStartedService` takes the newest
        // started service off the queue.
        assertEquals(ErrandIncomingOfferRingingService::class.java.name, shadowOf(host.app).nextStartedService.component!!.className)
        // `start` launches the offer activity for this errand id and returns its screen text.
        val offer = host.start(Intent(host.app, ErrandIncomingOfferActivity::class.java).putExtra(ErrandIncomingOfferActivity.EXTRA_ERRAND_ID, id))
        // 300 ₽ is `publishAs`'s default 30000 kopecks.
        assertTrue(offer, "300 ₽" in offer && "Забрать посылку на почте" in offer && "Комиссия за принятие: 5 💎" in offer)
        host.tap("Подробно")
        // MainActivity opens the errand in the courier's errands.
        val opened = host.settle(until = { "Забрать посылку на почте" in it })
        assertTrue(opened, host.activity is MainActivity && "Забрать посылку на почте" in opened)
    }

    @Test
    fun customerCanRaiseTheRewardOnlyAboveTheCurrentOne() {
        publishAs("79995550308", "Отвезти торт")
        host.signIn("79995550308")
        openErrands(courierMode = false, until = "Отвезти торт")
        host.tap("Отвезти торт")
        host.tap("Поднять оплату")
        host.type("Сумма, ₽", "250")
        val refused = host.tap("Готово")
        // 250 is below the current 300 ₽, so the screen refuses the change.
        assertTrue(refused, "Новая сумма должна быть больше текущей (300 ₽)" in refused)
        host.type("Сумма, ₽", "450")
        val raised = host.tap("Готово")
        // 450 − 300 gives the +150 ₽ shown in the change notice.
        assertTrue(raised, "450 ₽" in raised && "Оплата повышена: 300 → 450 ₽ (+150 ₽)" in raised)
    }

    @Test
    fun courierSeesTheAcceptanceFeeOnAnAvailableErrand() {
        publishAs("79995550326", "Отвезти зонт")
        host.signIn("79995550327")
        val list = openErrands(courierMode = true, until = "Отвезти зонт")
        // The fee appears at the end of the errand's own row, just before the host's tap marker.
        assertTrue(list, list.lines().any { "Отвезти зонт" in it && it.endsWith(" · 5  [tap]") })
    }

    @Test
    fun courierAtTheActiveLimitCannotAcceptMore() {
        publishAs("79995550309", "Отвезти документы")
        // For n = 0, 1, 2 the phones 79995550311 to 79995550313 each publish an errand, and
        // courier 79995550310 accepts all three. The errand from 79995550309 stays available.
        repeat(3) { n -> call("79995550310", "POST", "/${publishAs("7999555031${n + 1}", "Поручение $n").getInt("id")}/accept", JSONObject()) }
        host.signIn("79995550310")
        val list = openErrands(courierMode = true, until = "Отвезти документы")
        // With three active errands the courier sees the limit notice and the count 3 of 3.
        assertTrue(list, "Достигнут лимит активных поручений (3)" in list && "Активных 3 из 3" in list)
    }

    @Test
    fun courierSeesReviewsInStats() {
        val id = publishAs("79995550320", "Отвезти книги").getInt("id")
        call("79995550321", "POST", "/$id/accept", JSONObject())
        // The courier drives the errand through each status in order up to `completed`, so the
        // customer may review it.
        listOf("to_pickup", "at_pickup", "picked_up", "to_dropoff", "completed").forEach { call("79995550321", "POST", "/$id/status", JSONObject().put("status", it)) }
        call("79995550320", "POST", "/$id/review", JSONObject().put("rating", 5).put("comment", "Быстро и аккуратно"))
        host.signIn("79995550321")
        openErrands(courierMode = true, until = "Свободных поручений нет")
        val stats = host.tap("[Статистика]")
        assertTrue(stats, "Быстро и аккуратно" in stats && "П-00001" in stats)
    }

    @Test
    fun purchasePaymentCannotExceedTheBudget() {
        // The budget of 100000 kopecks is the 1000 ₽ shown in the refusal below.
        val id = call("79995550322", "POST", "", JSONObject().put("time_mode", "asap").put("description", "Купить лекарства").put("category", "purchase")
            .put("reward_kopecks", 30000).put("purchase_budget_kopecks", 100000).put("purchase_settlement", "prepaid_transfer")
            .put("pickup_address", "Аптека, Светланская, 5").put("pickup_lat", 43.116).put("pickup_lng", 131.882)
            .put("dropoff_address", "Алеутская, 45").put("dropoff_lat", 43.121).put("dropoff_lng", 131.879)).getInt("id")
        call("79995550323", "POST", "/$id/accept", JSONObject())
        host.signIn("79995550322")
        openErrands(courierMode = false, until = "Купить лекарства")
        host.tap("Купить лекарства")
        host.tap("Я перевёл деньги на покупку")
        host.type("Сумма, ₽", "1200")
        val refused = host.tap("Готово")
        // 1200 ₽ is over the 1000 ₽ budget, so the payment is refused.
        assertTrue(refused, "Больше согласованного бюджета (1000 ₽)" in refused)
        host.type("Сумма, ₽", "950")
        val paid = host.tap("Готово")
        assertTrue(paid, "950 ₽" in paid && "Заказчик перевёл деньги на покупку" in paid)
        // 950 ₽ is stored as 95000 kopecks.
        assertEquals(95000, call("79995550323", "GET", "/$id").getInt("purchase_paid_kopecks"))
    }

    @Test
    fun courierSharesLocationWhileTracking() {
        val id = publishAs("79995550324", "Отвезти цветы").getInt("id")
        call("79995550325", "POST", "/$id/accept", JSONObject())
        host.signIn("79995550325")
        openErrands(courierMode = true, until = "Свободных поручений нет")
        host.tap("Мои")
        host.tap("Отвезти цветы")
        // Opening the courier's accepted errand starts the location service; the test then runs
        // that service itself with the same intent.
        val started = shadowOf(host.app).nextStartedService
        assertEquals(ErrandLocationService::class.java.name, started.component!!.className)
        // Permission and an enabled GPS provider come before the service starts, so it can
        // register for updates.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = host.app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Robolectric.buildService(ErrandLocationService::class.java, started).create().startCommand(0, 1)
        // The simulated fix is 0.001° of latitude north of the pickup point, at the same
        // longitude.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 43.117; longitude = 131.882; time = System.currentTimeMillis() })
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 s until a location POST for this errand reaches the stub, because
        // sending is asynchronous.
        while (StubBackend.received.none { it.method == "POST" && it.path.endsWith("/$id/location") } && System.currentTimeMillis() < deadline) host.wait(50)
        val seen = call("79995550324", "GET", "/$id/location").getJSONObject("location")
        // 0.001° of latitude is about 111 m, the gap between the simulated fix and the pickup.
        assertEquals(111, seen.getInt("distance_to_target_m"))
        // The position's time is in the city's time, as the errand's history times.
        val accepted = call("79995550324", "GET", "/$id").getJSONArray("events").getJSONObject(1)
        // Event 1 is compared on its UTC offset only, not on its time.
        assertEquals(OffsetDateTime.parse(accepted.getString("created_at")).offset, OffsetDateTime.parse(seen.getString("recorded_at")).offset)
    }
}
