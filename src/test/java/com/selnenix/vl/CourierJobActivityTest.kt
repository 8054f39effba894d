/*
 * Drives the courier job screen under Robolectric. A funded customer creates a request and an
 * approved, online courier accepts it through CourierMobileApi, then the job activity is started
 * with both ids as extras. The test presses and holds the step button with simulated touch events
 * and reads the stored status back after each hold. A short hold must leave the request untouched,
 * while a longer one must move it on and swap the button label.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.fundedCustomer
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
@Config(qualifiers = "w411dp-h1400dp")
class CourierJobActivityTest {
    private val host = AppHost()

    /**
     * Finds the stored request with this id in the current CourierBackend and returns its status
     * string. first throws if no request has the id, and !! fails if no backend is current.
     */
    private fun status(requestId: Int) = CourierBackend.current!!.requests.first { it.getInt("id") == requestId }.getString("status")

    /** Presses the button showing [label], moves the main looper's clock (the hold's countdown) on by [ms] and lets go. */
    private fun hold(label: String, ms: Long): String {
        // Walks the view tree depth-first, yielding each view before its children, so every Button
        // under the decor view can be searched by its text.
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        val button = views(host.activity!!.window.decorView).filterIsInstance<Button>().first { it.text == label }
        val down = SystemClock.uptimeMillis()
        // The DOWN and UP events share one down time, so they form a single gesture. The UP's
        // event time is read after idling, so it lies ms later than the DOWN.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        return host.settle()
    }

    @Test
    fun courierHoldsTheNextStepOfHisJob() {
        val courier = host.approvedCourier("79995550651")
        CourierMobileApi.setOnline(courier, true)
        val customer = fundedCustomer("79995550660")
        val request = CourierMobileApi.createRequest(customer, 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1).id
        CourierMobileApi.acceptOffer(courier, request)
        val job = host.start(Intent(host.app, CourierJobActivity::class.java).putExtra("courier_user_id", courier).putExtra("courier_request_id", request))
        assertTrue(job, "Заказ №$request" in job && "ул Светланская, 20" in job && "Пётр" in job)
        // Let go before the ring is full: nothing is sent.
        hold("Еду за заказом", 400)
        assertEquals("accepted", status(request))
        // A 400 ms hold sends nothing and a 1 100 ms hold sends the step, so the required hold
        // length lies between the two.
        val next = hold("Еду за заказом", 1_100)
        assertEquals("to_pickup", status(request))
        assertTrue(next, "Я на месте" in next && "Еду за заказом" !in next)
    }
}
