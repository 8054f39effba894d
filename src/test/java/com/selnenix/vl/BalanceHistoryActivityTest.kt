package com.selnenix.vl

import android.content.Intent
import android.net.Uri
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.AuthBackend
import com.selnenix.vl.stubs.backend.StubBackend
import java.net.HttpURLConnection
import java.net.URL
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class BalanceHistoryActivityTest {
    private val host = AppHost()

    private fun signIn(phone: String) {
        val session = AuthBackend.current!!.signIn(phone)
        assertTrue(AuthRepositoryImpl(host.app).completeExternalLogin(session.getString("access_token"), session.getString("refresh_token")).isSuccess)
    }

    private fun balance() = Intent().setClassName(host.app, "com.selnenix.vl.BalanceHistoryActivity").putExtra("extra_total", 0)

    /** The bank's page of card top-up [id], opened elsewhere (a browser): it answers and sends the app back through its link. */
    private fun payAtBank(id: Int): String {
        val pay = URL("https://portal.example/pay/$id").openConnection() as HttpURLConnection
        pay.instanceFollowRedirects = false
        return pay.getHeaderField("Location")
    }

    private fun topUpByCard() {
        host.tap("Пополнить баланс")
        host.tap("Т-банк")
        host.type("Сумма, ₽", "500")
        host.tap("Оплатить 500 ₽")
    }

    @Test
    fun cardTopUpPaidOnTheBankPageShowsInHistory() {
        signIn("79995550201")
        assertTrue(host.start(balance()).contains("Операций за период нет"))
        topUpByCard()
        assertEquals("/api/mobile/topups", StubBackend.received.last { it.method == "POST" }.path)

        // The bank's page opens in the app's WebView; the stand-in bank answers unpaid and the page
        // returns through the app's link: after the app's pause the top-up is rejected, the balance stays.
        val declined = host.wait(3_000)
        assertTrue(declined, "Оплата не прошла" in declined && "+500" !in declined)
        val repository = AuthRepositoryImpl(host.app)
        assertEquals("rejected" to 0, repository.fetchTopupStatus(1) to repository.fetchTokenOpsPage().total)

        // Once more, the test's own bank answering paid.
        host.tap("Вернуться к истории")
        AuthBackend.current!!.bank = { true }
        topUpByCard()
        assertEquals("kupol://payment/success/2", payAtBank(2))
        val back = host.start(balance().setData(Uri.parse("kupol://payment/success/2")))
        assertTrue(back, "Оплата прошла" in back && "Пополнение картой" in back && "+500" in back)
    }

    @Test
    fun aCustomPeriodListsTheOperationsInIt() {
        signIn("79995550203")
        AuthBackend.current!!.bank = { true }
        payAtBank(AuthRepositoryImpl(host.app).createTopup(300).paymentId)
        assertTrue(host.start(balance()).contains("+300"))
        val month = YearMonth.now()
        val period = { StubBackend.received.last { it.path == "/api/mobile/tokens/operations" }.query.let { it["from"] to it["to"] } }
        host.tap("Период")
        host.tapTop("[Предыдущий месяц]")
        host.tapTop("1")
        host.tapTop("28")
        assertTrue(host.tapTop("Применить").contains("Операций за период нет"))
        assertEquals(month.minusMonths(1).atDay(1).toString() to month.minusMonths(1).atDay(28).toString(), period())

        // From the 1st of this month to the 28th of the next: today, wherever the day is counted.
        host.tap("Период")
        host.tapTop("1")
        host.tapTop("[Следующий месяц]")
        host.tapTop("28")
        assertTrue(host.tapTop("Применить").contains("+300"))
        assertEquals(month.atDay(1).toString() to month.plusMonths(1).atDay(28).toString(), period())
    }

    @Test
    fun operatorTransferClaimedThenConfirmedByStaff() {
        signIn("79995550202")
        host.start(balance())
        host.tap("Пополнить баланс")
        host.tap("Перевод через оператора")
        host.type("Сумма, ₽", "1000")
        val requisites = host.tap("Продолжить")
        assertTrue(requisites, "Сумма: 1000 ₽" in requisites && "Сбербанк" in requisites)
        assertTrue(host.tap("Выполнил перевод").contains("Заявка на пополнение №1 принята"))
        assertTrue(host.tap("Готово").contains("На проверке"))
        // The system back on an opened request returns to the list.
        host.tap("Заявка №1")
        assertTrue(host.back().contains("Заявки на пополнение"))

        // Staff see the claim, open it and confirm it; the crystals reach the user.
        signIn("79990000001")
        host.start(Intent().setClassName(host.app, "com.selnenix.vl.OperatorTopupModerationActivity"))
        host.tap("Заявка №1")
        host.tap("Подтвердить")
        host.tapTop("Подтвердить")
        assertEquals("Заявка №1 подтверждена — кристаллы начислены", ShadowToast.getTextOfLatestToast())
        signIn("79995550202")
        assertEquals(1000, AuthRepositoryImpl(host.app).fetchTokenOpsPage().items.sumOf { it.delta })
    }
}
