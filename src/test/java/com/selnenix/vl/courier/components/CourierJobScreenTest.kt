/*
 * Walks an accepted job through every status on the job screen by pressing and holding each action
 * button. acceptedJob prepares the on-line courier and the accepted request, status reads the
 * request's stored status, and hold performs a real press: touch down, the main looper's clock
 * moved on, then touch up. Releasing early must send nothing. The arrival step passes through a
 * GPS problem dialog, and after delivery the job's action buttons are gone.
 */
package com.selnenix.vl.courier.components

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.courier.CourierJobViewModel
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.fundedCustomer
import com.selnenix.vl.courier.showRoute
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.CourierBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierJobScreenTest {
    private val host = AppHost()

    /** A courier on line who accepted a customer's request; returns the courier and the request. */
    private fun acceptedJob(phone: String): Pair<Int, Int> {
        val id = host.approvedCourier(phone)
        CourierMobileApi.setOnline(id, true)
        val request = CourierMobileApi.createRequest(fundedCustomer("79995552000"), 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1)
        CourierMobileApi.acceptOffer(id, request.id)
        return id to request.id
    }

    /**
     * Reads the status straight from the backend's stored request; first throws if no request has
     * that id.
     */
    private fun status(requestId: Int) = CourierBackend.current!!.requests.first { it.getInt("id") == requestId }.getString("status")

    /**
     * Presses the button showing [label] and lets go after [ms], as a finger would: the screen
     * scrolled until the button shows whole, down, the main looper's clock (and with it the frame
     * clock and the hold's ticks) moved on by [ms], then up.
     */
    private fun hold(label: String, ms: Long = 1_500): String {
        // Flattens the view tree depth first, so the Compose root view can be found anywhere under
        // the decor view.
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        // Flattens the semantics tree depth first, starting from the given node.
        fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::nodes)
        fun button(): SemanticsNode {
            val root = views(host.activity!!.window.decorView).filterIsInstance<ViewRootForTest>().first()
            // Measures and lays out first, so the bounds read next match the current scroll
            // position.
            root.measureAndLayoutForTest()
            // Matches a node whose text list contains exactly label. A node with no text is
            // treated as an empty list, and a missing button fails with the current screen
            // attached.
            return nodes(root.semanticsOwner.rootSemanticsNode).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
                ?: throw AssertionError("Нет кнопки «$label»\n${host.screen()}")
        }
        var node = button()
        // When the button is clipped, its visible height in the window is less than its full size.
        // The loop scrolls and looks the node up again until the button is whole, so the touch
        // lands inside it.
        while (node.boundsInWindow.height < node.size.height) { host.scroll(); node = button() }
        val center = node.boundsInWindow.center
        val window = host.activity!!.window.decorView
        // The down time is shared by both events, which makes the up event end the same gesture.
        val down = SystemClock.uptimeMillis()
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, center.x, center.y, 0))
        // idleFor moves the main looper's clock forward by ms and runs whatever falls due in that
        // time. This is how the hold's timing passes without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The up event gets the clock after it has been moved on, so the gesture lasts ms.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, center.x, center.y, 0))
        return host.settle()
    }

    @Test
    fun courierTakesTheJobFromPickupToDeliveryHoldingEachStep() {
        val (id, requestId) = acceptedJob("79995550601")
        host.showRoute { CourierJobScreen(CourierJobViewModel(host.app, id, requestId), {}, { _, _ -> }) }
        host.settle(until = { "Еду за заказом" in it })
        // Let go before the hold ends: nothing is sent.
        hold("Еду за заказом", 300)
        assertEquals("accepted", status(requestId))
        host.wait(500)
        // The default of 1500 ms is long enough for the hold to complete.
        hold("Еду за заказом")
        host.settle(until = { "Я на месте" in it })
        assertEquals("to_pickup", status(requestId))
        // No GPS fix here: the courier confirms, and after the checks the arrival goes without one.
        val gps = hold("Я на месте")
        assertTrue(gps, "Проблема с GPS" in gps)
        // Dismissing the dialog continues the arrival without a fix. The 10-second wait then gives
        // the checks time to finish before the status is read.
        host.tap("ОК")
        host.wait(10_000)
        host.settle(until = { "Забрал заказ" in it })
        assertEquals("arrived_pickup", status(requestId))
        hold("Забрал заказ")
        host.settle(until = { "Доставлено" in it })
        hold("Доставлено")
        // Waits until the "Доставлено" button is gone, meaning the last step has been taken.
        val done = host.settle(until = { "Доставлено" !in it })
        assertEquals("delivered", status(requestId))
        // After delivery, the next stage's label is not offered either.
        assertTrue(done, "Еду к клиенту" !in done)
    }
}
