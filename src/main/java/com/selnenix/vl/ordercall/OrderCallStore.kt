/*
 * Keeps each order's call state as a JSON string in private SharedPreferences, under the ref's
 * storage key. Every write replaces the whole entry and restamps the time. Reads drop entries past
 * their lifetime, which is 15 minutes for a pending key and 60 minutes once a session id is saved.
 */
package com.selnenix.vl.ordercall

import android.content.Context
import android.content.SharedPreferences
import com.selnenix.vl.OrderCallRef
import org.json.JSONObject

internal class OrderCallStore(context: Context) : OrderCallStateStore {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun get(ref: OrderCallRef): OrderCallStateStore.Entry? {
        val raw = prefs.getString(ref.storageKey, null) ?: return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val entry = OrderCallStateStore.Entry(
            json.optString("key").takeIf { it.isNotBlank() },
            json.optString("session_id").takeIf { it.isNotBlank() },
            json.optLong("saved_at", 0L),
        )
        val ttl = if (entry.sessionId != null) SESSION_TTL_MS else PENDING_TTL_MS
        // Expired entries are removed on read; for example, a pending key saved 16 minutes ago
        // returns null and is cleared.
        if (System.currentTimeMillis() - entry.savedAtMs > ttl) {
            clear(ref)
            return null
        }
        return entry
    }

    override fun savePending(ref: OrderCallRef, key: String) = put(ref, key, null)
    override fun saveSession(ref: OrderCallRef, key: String?, sessionId: String) = put(ref, key, sessionId)
    override fun clear(ref: OrderCallRef) = prefs.edit().remove(ref.storageKey).apply()

    private fun put(ref: OrderCallRef, key: String?, sessionId: String?) {
        val payload = JSONObject()
            .put("key", key ?: "")
            .put("session_id", sessionId ?: "")
            .put("saved_at", System.currentTimeMillis())
        prefs.edit().putString(ref.storageKey, payload.toString()).apply()
    }

    private companion object {
        const val PREFS = "order_call_state"
        const val PENDING_TTL_MS = 15 * 60_000L
        const val SESSION_TTL_MS = 60 * 60_000L
    }
}
