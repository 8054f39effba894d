/*
 * Buffers playback records and sends them in batches of twenty, six seconds apart, on one daemon
 * thread. Only that thread touches pending and scheduled, so they need no lock.
 */
package com.selnenix.vl

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal object CommunityVideoEvents {
    private val worker = Executors.newSingleThreadScheduledExecutor { command ->
        Thread(command, "community-video-events").apply { isDaemon = true }
    }
    private val pending = linkedMapOf<Pair<String, String>, JSONObject>()
    private var scheduled = false

    fun enqueue(auth: String, key: String, record: JSONObject) {
        worker.execute {
            pending[auth to key] = record
            // Beyond 100 entries, the oldest is evicted, because the linked map iterates in
            // insertion order.
            if (pending.size > 100) pending.remove(pending.keys.first())
            if (!scheduled) schedule()
        }
    }

    private fun schedule() {
        scheduled = true
        worker.schedule({
            scheduled = false
            val session = CommunityApi.videoAnalyticsSession()
            // Events queued under another session are discarded
            pending.keys.removeAll { it.first != session }
            val batch = pending.entries.take(20)
            val delivered = runCatching { CommunityApi.trackVideoPlayback(session, batch.map { it.value }) }.getOrDefault(false)
            // On failure or exception, the batch stays queued and is retried on the next pass.
            if (delivered) batch.forEach { pending.remove(it.key) }
            if (pending.isNotEmpty()) schedule()
        }, 6, TimeUnit.SECONDS)
    }
}
