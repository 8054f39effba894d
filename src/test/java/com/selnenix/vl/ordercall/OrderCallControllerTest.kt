package com.selnenix.vl.ordercall

import android.os.Looper
import com.selnenix.vl.OrderCallRef
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.CourierBackend
import com.selnenix.vl.stubs.backend.StubBackend
import com.selnenix.vl.stubs.backend.obj
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The masked call of an order as the request screens drive it (bind, resume, the card's call
 * button) against the courier server: one call per tap, its session kept across screens, its end.
 * The card itself spins while a call runs, which a looper that is run until idle never leaves, so
 * the controller's state (what the card draws) is checked.
 */
@RunWith(RobolectricTestRunner::class)
class OrderCallControllerTest {
    private val host = AppHost()
    private val ref = OrderCallRef.CourierRequest(501)

    private fun runUntil(done: () -> Boolean) {
        repeat(400) { if (done()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        throw AssertionError("Не дождались")
    }

    @Test
    fun aCallStartsOnceIsFoundAgainByAnotherScreenAndEnds() {
        val backend = CourierBackend.current!!
        backend.requests += obj("id" to 501, "status" to "on_the_way")
        val scope = MainScope()
        val controller = OrderCallController(host.app, scope).apply { bind(ref); onResume() }
        runUntil { controller.state.value == OrderCallUiState.Ready("courier") }

        controller.startCall()
        controller.startCall()
        runUntil { controller.state.value is OrderCallUiState.InProgress }
        val start = StubBackend.received.single { it.method == "POST" && it.path.endsWith("/order-calls") }.json()
        assertEquals("courier_request" to "courier", start.getString("ref_type") to start.getString("target"))
        val session = backend.callSessions.single().getString("session_id")
        assertEquals(session, OrderCallStore(host.app).get(ref)?.sessionId)

        // Another screen of the same request (its chat) finds the running call instead of offering a new one.
        val other = OrderCallController(host.app, scope).apply { bind(ref); onResume() }
        runUntil { other.state.value is OrderCallUiState.InProgress }

        backend.callSessions.single().put("status", "completed").put("terminal", true)
        runUntil { controller.state.value is OrderCallUiState.Finished }
        assertEquals(OrderCallUiState.Finished("courier", "Звонок завершён", true), controller.state.value)
        assertEquals(null, OrderCallStore(host.app).get(ref))
        assertTrue(StubBackend.received.count { it.method == "POST" && it.path.endsWith("/order-calls") } == 1)
        scope.cancel()
    }
}
