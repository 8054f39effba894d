/*
 * Tests for the notifications screen. The user is signed in through AuthBackend tokens, and three
 * notifications are added with set creation times and read flags. The screen must group them under
 * Сегодня, Вчера and a dated header, filter to the two unread, and mark all read with one POST.
 * The test also follows a delivery link that belongs to no user of the account and expects
 * MainActivity to show a toast.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.AuthBackend
import com.selnenix.vl.stubs.backend.StubBackend
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class NotificationsActivityTest {
    private val host = AppHost()

    @Test
    fun notificationsByDayUnreadFilterAndMarkAllRead() {
        val backend = AuthBackend.current!!
        val session = backend.signIn("79995550101")
        assertTrue(AuthRepositoryImpl(host.app).completeExternalLogin(session.getString("access_token"), session.getString("refresh_token")).isSuccess)
        val userId = session.getInt("user_id")
        val now = OffsetDateTime.now()
        // One notification is read and five days old, one unread and from yesterday, and one
        // unread from now with a delivery link.
        backend.notify(userId, "news", "Плановые работы", "В субботу сервис недоступен с 02:00 до 03:00.")
            .put("created_at", now.minusDays(5).toString()).put("is_read", true)
        backend.notify(userId, "balance", "Баланс пополнен", "Зачислено 500 кристаллов.").put("created_at", now.minusDays(1).toString())
        backend.notify(userId, "courier", "Курьер в пути", "Заказ будет у вас через 20 минут.", "/courier/requests/1A2B3-C4D5E")

        // Started by class name rather than a class literal.
        val all = host.start(Intent().setClassName(host.app, "com.selnenix.vl.NotificationsActivity"))
        // Older days are headed by day and Russian month name, with the year added only when that
        // day falls in another year.
        val earlier = now.minusDays(5).toLocalDate().format(DateTimeFormatter.ofPattern(if (now.minusDays(5).year == now.year) "d MMMM" else "d MMMM yyyy", Locale("ru")))
        assertTrue(all, listOf("Сегодня", "Курьер в пути", "Вчера", "Баланс пополнен", earlier, "Плановые работы").all { it in all })

        // The count in the tab is the two unread notifications added above.
        val unread = host.tap("Непрочитанные (2)")
        assertTrue(unread, "Курьер в пути" in unread && "Баланс пополнен" in unread && "Плановые работы" !in unread)

        val marked = host.tap("[Отметить все прочитанными]")
        assertTrue(marked, "Непрочитанных уведомлений нет" in marked)
        // The path is compared without its "/api/mobile" prefix.
        assertEquals("/notifications/read-all", StubBackend.received.last { it.method == "POST" }.path.removePrefix("/api/mobile"))
        // The server's unread count must also be 0, not only the screen.
        assertEquals(0, AuthRepositoryImpl(host.app).fetchNotifications().unreadCount)

        val again = host.tap("Все")
        // With nothing unread, the tab drops its count in parentheses.
        assertTrue(again, "Плановые работы" in again && "Непрочитанные" in again && "Непрочитанные (" !in again)
        host.tap("Открыть доставку")
        // MainActivity looks the code up among the user's deliveries; this one is no one's.
        host.settle(until = { ShadowToast.getTextOfLatestToast() != null })
        assertTrue(host.activity is MainActivity)
        assertEquals("Доставка недоступна. Проверьте соединение и актуальный статус.", ShadowToast.getTextOfLatestToast())
    }
}
