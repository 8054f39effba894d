/*
 * Records banner events in a JSON queue stored in SharedPreferences and uploads them in batches.
 * enqueue adds a stamped event and keeps only the newest 200, but banners without a delivery token
 * skip the queue and are posted at once. flush drops week-old events, posts the oldest 20 and
 * removes whatever ids the server reports back. Both public methods are synchronized on the
 * instance, so their read-modify-save steps don't interleave, and both do blocking network I/O on
 * the caller's thread.
 */
package com.selnenix.vl.home

import android.content.Context
import android.content.SharedPreferences
import com.selnenix.vl.AndroidInstallationIdentity
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class BannerEventQueue(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("banner_events_v1", Context.MODE_PRIVATE)
    private val device = AndroidInstallationIdentity.getOrCreate(app)

    /**
     * Each queued event gets a fresh UUID event_id, which flush later matches against the server's
     * reply.
     */
    @Synchronized fun enqueue(banner: HomeBannerDto, type: String, version: String) {
        // Banners without a delivery token are reported immediately through the legacy endpoint
        if (banner.deliveryToken.isBlank()) {
            // Any failure here is discarded and nothing is queued, so the event is not retried.
            runCatching { sendLegacy(banner.id, type, version) }
            return
        }
        val list = read()
        list += JSONObject().apply {
            put("banner_id", banner.id); put("event_type", type); put("event_id", UUID.randomUUID().toString())
            put("occurred_at", Instant.now().toString()); put("platform", "android"); put("app_version", version)
            put("delivery_token", banner.deliveryToken)
        }
        // Keeps the newest entries: with 200 stored and one appended, the oldest is dropped.
        save(list.takeLast(200))
    }

    @Synchronized fun flush() {
        // Drop events older than a week, then send the oldest batch
        val fresh = read().filter { runCatching { Instant.parse(it.getString("occurred_at")).isAfter(Instant.now().minusSeconds(7L * 24 * 60 * 60)) }.getOrDefault(false) }
        // Saving before the request means stale entries are gone even if the send fails.
        save(fresh)
        if (fresh.isEmpty()) return
        // enqueue appends at the end, so this takes the oldest 20; the rest wait for later flush
        // calls.
        val batch = fresh.take(20)
        val connection = (URL("https://api.example/api/mobile/banner/events").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 4000; readTimeout = 4000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-Selnenix-Mobile-App", "android-webview")
            setRequestProperty("X-Selnenix-Device-Id", device)
            setRequestProperty("X-Selnenix-Mobile-Version", "1.5.63")
            setRequestProperty("X-Selnenix-Mobile-Version-Code", "10563")
        }
        try {
            connection.outputStream.bufferedWriter().use { it.write(JSONObject().put("events", JSONArray(batch)).toString()) }
            // Nothing is removed on a non-2xx status, so the same batch is sent again next time.
            if (connection.responseCode !in 200..299) return
            val response = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // Events the server accepted or rejected are removed from the queue
            val completed = buildSet { listOf("accepted", "rejected").forEach { key -> response.optJSONArray(key)?.let { array -> for (i in 0 until array.length()) add(array.getString(i)) } } }
            // Filtering fresh rather than batch keeps unsent events, and ids in neither array stay
            // queued.
            save(fresh.filterNot { completed.contains(it.getString("event_id")) })
        } finally { connection.disconnect() }
    }
    /**
     * A missing key reads as an empty array; malformed stored JSON yields an empty list.
     */
    private fun read(): MutableList<JSONObject> = runCatching {
        val array = JSONArray(prefs.getString("pending", "[]"))
        MutableList(array.length()) { array.getJSONObject(it) }
    }.getOrDefault(mutableListOf())
    /**
     * commit writes synchronously, so the queue is on disk before the method returns.
     */
    private fun save(items: List<JSONObject>) { prefs.edit().putString("pending", JSONArray(items).toString()).commit() }
    private fun sendLegacy(id: Int, type: String, version: String) {
        val connection = (URL("https://api.example/api/mobile/banner/event").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 4000; readTimeout = 4000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-Selnenix-Mobile-App", "android-webview")
            setRequestProperty("X-Selnenix-Device-Id", device)
            setRequestProperty("X-Selnenix-Mobile-Version", "1.5.63")
            setRequestProperty("X-Selnenix-Mobile-Version-Code", "10563")
        }
        try {
            connection.outputStream.bufferedWriter().use { it.write(JSONObject().put("banner_id", id).put("event", type).put("platform", "android").put("app_version", version).toString()) }
            // Reading the response completes the request; getInputStream throws on error statuses,
            // and enqueue's runCatching absorbs that.
            connection.inputStream.close()
        } finally { connection.disconnect() }
    }
}
