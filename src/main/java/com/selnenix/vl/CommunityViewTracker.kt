/*
 * Queues post views as JSON in SharedPreferences and sends them to CommunityApi.trackPostViews in
 * batches of up to 20 on one background thread. enqueue skips invalid posts, signed-out users,
 * posts counted within the last 24 hours and posts already queued. It then stores the view under a
 * random event key and starts a flush. flush sends the oldest rows and, on success, removes them
 * by key and records each post's send time for deduplication. A shared lock guards the
 * read-modify-write steps on the stored data, and two volatile flags limit overlapping flushes and
 * delayed retries.
 */
package com.selnenix.vl

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object CommunityViewTracker {
    private const val TAG = "CommunityViewTracker"
    private const val PREFS = "community_analytics_queue"
    private const val KEY_PENDING = "pending_views"
    private const val KEY_COUNTED = "counted_views"
    /**
     * writePending keeps only the newest 50 rows, so the oldest unsent views are dropped when the
     * queue overflows.
     */
    private const val MAX_PENDING = 50
    private const val BATCH = 20
    /**
     * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private const val DEDUPE_MS = 24L * 60L * 60L * 1000L
    private const val RETRY_DELAY_MS = 30_000L
    private const val MAX_EVENT_KEY = 80

    /**
     * A single daemon thread runs flush work in order, off the main thread, without keeping the
     * process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "community-view-tracker").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()

    /**
     * Set before the task is submitted and cleared when it ends, so flush calls made while a task
     * is queued or running return at once.
     */
    @Volatile private var flushing = false
    /**
     * Allows only one delayed retry to be posted at a time; posts with zero delay ignore it.
     */
    @Volatile private var retryScheduled = false

    private data class PendingView(
        val postId: Int,
        val eventKey: String,
        val source: String,
    )

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns the authorized profile id converted with toInt, or 0 when not authorized, when the
     * id is not positive or when reading auth state throws.
     */
    private fun resolveUserId(context: Context): Int {
        return runCatching {
            val state = AuthRepositoryImpl(context.applicationContext).getCachedAuthState()
            (state as? AuthState.Authorized)
                ?.profile
                ?.id
                ?.toInt()
                ?.takeIf { it > 0 }
        }.getOrNull() ?: 0
    }

    /**
     * Skips entries that are not objects, have a non-positive post_id or have a blank event_key. A
     * blank source becomes "feed", and malformed JSON yields an empty list.
     */
    private fun readPending(context: Context): MutableList<PendingView> {
        val raw = prefs(context).getString(KEY_PENDING, "") ?: ""
        if (raw.isBlank()) return mutableListOf()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val postId = item.optInt("post_id", 0)
                    val eventKey = item.optString("event_key", "").trim()
                    val source = item.optString("source", "feed").trim().ifBlank { "feed" }
                    if (postId > 0 && eventKey.isNotBlank()) {
                        add(PendingView(postId, eventKey, source))
                    }
                }
            }.toMutableList()
        }.getOrDefault(mutableListOf())
    }

    private fun writePending(context: Context, rows: List<PendingView>) {
        val array = JSONArray()
        // Keeps the newest rows; for example, 55 queued rows are stored as rows 6 to 55.
        rows.takeLast(MAX_PENDING).forEach { row ->
            array.put(
                JSONObject().apply {
                    put("post_id", row.postId)
                    put("event_key", row.eventKey)
                    put("source", row.source)
                },
            )
        }
        prefs(context).edit().putString(KEY_PENDING, array.toString()).apply()
    }

    /**
     * Returns only marks younger than 24 hours; a post counted 25 hours ago is left out, so it can
     * be enqueued again.
     */
    private fun readCounted(context: Context): MutableMap<Int, Long> {
        val raw = prefs(context).getString(KEY_COUNTED, "") ?: ""
        if (raw.isBlank()) return mutableMapOf()
        return runCatching {
            val object_ = JSONObject(raw)
            val now = System.currentTimeMillis()
            buildMap {
                object_.keys().forEach { key ->
                    val postId = key.toIntOrNull() ?: return@forEach
                    val countedAt = object_.optLong(key, 0L)
                    if (countedAt > 0L && now - countedAt < DEDUPE_MS) {
                        put(postId, countedAt)
                    }
                }
            }.toMutableMap()
        }.getOrDefault(mutableMapOf())
    }

    /**
     * Rewrites the whole map from readCounted, so expired marks are pruned whenever new ones are
     * added.
     */
    private fun rememberCounted(context: Context, postIds: Collection<Int>) {
        val counted = readCounted(context)
        val now = System.currentTimeMillis()
        postIds.forEach { counted[it] = now }
        val object_ = JSONObject()
        counted.forEach { (postId, countedAt) -> object_.put(postId.toString(), countedAt) }
        prefs(context).edit().putString(KEY_COUNTED, object_.toString()).apply()
    }

    /** Один раз за 24 часа на заявку; очередь переживает убийство процесса и офлайн. */
    fun enqueue(context: Context, postId: Int, source: String) {
        if (postId <= 0) return
        if (resolveUserId(context) <= 0) return
        synchronized(lock) {
            // The checks and the write share one lock, so two enqueue calls for the same post
            // cannot both add it.
            if (readCounted(context).containsKey(postId)) return
            val pending = readPending(context)
            if (pending.any { it.postId == postId }) return
            // "a:" plus a 36-character UUID is 38 characters, under the 80 limit. flush uses this
            // key to remove exactly the rows it sent.
            val eventKey = "a:${UUID.randomUUID()}".take(MAX_EVENT_KEY)
            pending.add(PendingView(postId, eventKey, source))
            writePending(context, pending)
        }
        scheduleFlush(context)
    }

    private fun scheduleFlush(context: Context, delayMs: Long = 0L) {
        // A delayed retry is skipped when one is already pending; calls with zero delay always
        // post.
        if (retryScheduled && delayMs > 0L) return
        if (delayMs > 0L) retryScheduled = true
        mainHandler.postDelayed(
            {
                // Cleared before flush runs so that a failing flush can schedule the next retry.
                retryScheduled = false
                flush(context)
            },
            delayMs,
        )
    }

    fun flush(context: Context) {
        if (flushing) return
        flushing = true
        executor.execute {
            try {
                val userId = resolveUserId(context)
                if (userId <= 0) {
                    flushing = false
                    return@execute
                }
                // Takes the oldest 20 rows, since new rows are appended at the end.
                val batch = synchronized(lock) { readPending(context).take(BATCH) }
                if (batch.isEmpty()) {
                    flushing = false
                    return@execute
                }
                val ok = runCatching {
                    CommunityApi.trackPostViews(
                        userId,
                        batch.map {
                            CommunityViewEvent(it.postId, it.eventKey, it.source)
                        },
                    )
                }.onFailure { Log.d(TAG, "view batch deferred: ${it.message}") }
                    .isSuccess
                if (ok) {
                    // Removing by event key rather than by position keeps rows enqueued during the
                    // request in the queue.
                    val processed = batch.map { it.eventKey }.toSet()
                    synchronized(lock) {
                        val remaining = readPending(context).filterNot { it.eventKey in processed }
                        writePending(context, remaining)
                        rememberCounted(context, batch.map { it.postId })
                    }
                }
                val stillPending = synchronized(lock) {
                    // Cleared before the retry is scheduled so that the later flush call is not
                    // turned away.
                    flushing = false
                    readPending(context).isNotEmpty()
                }
                // After a failed send the whole batch stays queued; in either case any leftover
                // rows are retried after 30 seconds.
                if (stillPending) {
                    scheduleFlush(context, RETRY_DELAY_MS)
                }
            } catch (error: Throwable) {
                Log.w(TAG, "view flush failed: ${error.message}")
                // Catches errors thrown outside the guarded request, such as storage failures, and
                // still schedules a retry.
                scheduleFlush(context, RETRY_DELAY_MS)
            } finally {
                // Resets the flag on every path, including the early returns.
                flushing = false
            }
        }
    }

    /**
     * Drops both the queue and the dedupe marks, so any post can be enqueued again.
     */
    fun clear(context: Context) {
        synchronized(lock) {
            prefs(context)
                .edit()
                .remove(KEY_PENDING)
                .remove(KEY_COUNTED)
                .apply()
        }
    }
}
