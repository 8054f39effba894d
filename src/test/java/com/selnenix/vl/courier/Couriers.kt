package com.selnenix.vl.courier

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.AuthBackend
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Signs [phone] in on the device and makes it an approved courier of zone «Центр», still off line:
 * verification sent through the app's calls and approved by moderator 1.
 */
fun AppHost.approvedCourier(phone: String): Int {
    val id = signIn(phone).id!!.toInt()
    CourierMobileApi.saveVerificationDraft(id, "foot", null, "foot", false, null, null, null, null, null, "Владивосток", 5, 10, null, true)
    listOf("selfie_with_passport", "passport").forEach { CourierMobileApi.uploadVerificationFile(id, it, "$it.jpg", "image/jpeg", byteArrayOf(1, 2, 3)) }
    CourierMobileApi.submitVerification(id)
    val request = CourierMobileApi.fetchVerificationModerationQueue(1, "pending_review", 100, 0).items.single { it.request.userId == id }.request
    CourierMobileApi.moderationApprove(1, request.id, null)
    CourierMobileApi.upsertProfile(id, null, null, null, null, null, null, null, null, null, null, null, null, listOf(1))
    return id
}

/**
 * The account of [phone] (made on first use; the device stays signed in as it was) with [rub] ₽ paid
 * into its wallet by card, as the top-up screen does, the test's own bank answering paid (the
 * stand-in's answers unpaid): a delivery is paid from it. Its id.
 */
fun fundedCustomer(phone: String, rub: Int = 1000): Int {
    val session = AuthBackend.current!!.signIn(phone)
    AuthBackend.current!!.bank = { true }
    val payment = (URL("https://portal.example/api/mobile/topups").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Authorization", "Bearer ${session.getString("access_token")}")
        outputStream.use { it.write(JSONObject().put("amount_rub", rub).toString().toByteArray()) }
        JSONObject(inputStream.reader().readText()).getInt("payment_id")
    }
    (URL("https://portal.example/pay/$payment").openConnection() as HttpURLConnection).run {
        instanceFollowRedirects = false
        check(responseCode == 302) { "Оплата не прошла: $responseCode" }
    }
    return session.getInt("user_id")
}

/**
 * Opens [content] as the app's nav host shows a courier route: in the manifest's ComponentActivity,
 * given its content as it is created, and returns the settled screen.
 */
fun AppHost.showRoute(content: @Composable () -> Unit): String = compose { content() }

/** Taps the [index]-th switch on screen: the courier screens' switches carry no text of their own. */
fun AppHost.tapToggle(index: Int): String {
    fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
    fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::nodes)
    val root = views(activity!!.window.decorView).filterIsInstance<ViewRootForTest>().first().semanticsOwner.rootSemanticsNode
    nodes(root).filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.elementAt(index).config[SemanticsActions.OnClick].action!!()
    return settle()
}
