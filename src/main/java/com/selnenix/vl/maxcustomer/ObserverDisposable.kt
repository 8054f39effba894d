/*
 * Cleanup result for a Compose DisposableEffect. On disposal it removes a lifecycle observer from
 * its owner and cancels the pending load job.
 */
package com.selnenix.vl.maxcustomer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val load: Ref.ObjectRef<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // The Ref is read at disposal time, so the job stored there last is the one cancelled. If
        // the Ref holds null, nothing is cancelled.
        load.element?.cancel()
    }
}
