package com.selnenix.vl.courier.location

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Location state for a composable. While active, the caller holds the shared engine (tracking
 * starts with the first holder and stops with the last); inactive callers only read the last state.
 */
@Composable
fun rememberCourierLocation(active: Boolean): CourierLocationState {
    val context = LocalContext.current
    val engine = remember { CourierLocationEngine.get(context) }
    DisposableEffect(engine, active) {
        val owner = Any()
        if (active) engine.acquire(owner)
        onDispose { if (active) engine.release(owner) }
    }
    val state by engine.state.collectAsState()
    return state
}
