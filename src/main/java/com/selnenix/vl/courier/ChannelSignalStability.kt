/*
 * Keeps notification signals steady across refreshes of one courier request. Each merge either
 * passes the fresh list through or puts back the last confirmed entry wherever a signal has become
 * Unknown. The stored request id, recipient key and confirmed list form one shared baseline.
 * Switching request or recipient restarts that baseline, and an archived status clears it.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierRequestDetailDto

internal class ChannelSignalStability {
    private var requestId: Int = -1
    private var recipientKey: String = ""
    private var confirmed: List<NotificationSignal> = emptyList()

    fun merge(job: CourierRequestDetailDto, fresh: List<NotificationSignal>): List<NotificationSignal> {
        return merge(job.id, job.status, recipientKeyOf(job), fresh)
    }

    /** For the same request and recipient, a signal that is now Unknown keeps its previously confirmed value. */
    fun merge(requestId: Int, status: String?, recipientKey: String, fresh: List<NotificationSignal>): List<NotificationSignal> {
        // An archived request clears the stored baseline, so a later merge for it starts over with
        // nothing to fall back on.
        if (isArchivedCourierStatus(status)) {
            reset()
            return fresh
        }
        // A different request or recipient replaces the baseline outright with no substitution.
        // After reset, the values -1 and "" make the next call take this branch.
        if (requestId != this.requestId || recipientKey != this.recipientKey) {
            this.requestId = requestId
            this.recipientKey = recipientKey
            confirmed = fresh
            return fresh
        }
        val merged = fresh.map { signal ->
            val prior = confirmed.firstOrNull { it.chip == signal.chip }
            if (signal.state == SignalState.Unknown && prior != null) prior else signal
        }
        confirmed = merged
        return merged
    }

    fun reset() {
        requestId = -1
        recipientKey = ""
        confirmed = emptyList()
    }

    companion object {
        fun recipientKeyOf(job: CourierRequestDetailDto): String {
            // Because both parts are trimmed, " Ivan " and "Ivan" with the same phone give one key
            // and do not count as a recipient change.
            return "${job.recipientName.trim()}|${job.recipientPhone.trim()}"
        }
    }
}

/** Delivered and canceled requests are archived: nothing more happens to them. */
internal fun isArchivedCourierStatus(status: String?): Boolean =
    status?.trim()?.lowercase() in setOf("delivered", "canceled")
