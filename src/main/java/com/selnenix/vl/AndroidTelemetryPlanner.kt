/*
 * Decides which lifecycle telemetry events (first open, app update, daily active) are due, using
 * state kept in a TelemetryStateStore. Each next method returns a PendingEvent or null, and the
 * matching confirm method clears that event's stored key and records the version or last-active
 * time. Until an event is confirmed, repeated next calls reuse the same stored idempotency key, so
 * a retried send carries the same key. confirmFirstOpen records the version code that nextUpdate
 * later compares against.
 */
package com.selnenix.vl

import java.util.UUID

class AndroidTelemetryPlanner constructor(
    private val store: TelemetryStateStore,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {

    fun nextFirstOpen(): PendingEvent? {
        if (store.getBoolean(KEY_FIRST_OPEN_CONFIRMED, false)) {
            return null
        }
        return PendingEvent(
            type = "FIRST_OPEN",
            idempotencyKey = pendingId(KEY_FIRST_OPEN_PENDING_ID),
        )
    }

    fun confirmFirstOpen(currentVersionName: String, currentVersionCode: Int, now: Long) {
        store.putBoolean(KEY_FIRST_OPEN_CONFIRMED, true)
        store.putString(KEY_FIRST_OPEN_PENDING_ID, null)
        store.putLong(KEY_RECORDED_VERSION_CODE, currentVersionCode.toLong())
        store.putString(KEY_RECORDED_VERSION_NAME, currentVersionName)
        store.putLong(KEY_LAST_ACTIVE_AT, now)
    }

    fun nextUpdate(currentVersionCode: Int): PendingEvent? {
        val previousCode = store.getLong(KEY_RECORDED_VERSION_CODE, 0).toInt()
        // A code of 0 means no version has been recorded yet, and the same or a lower version
        // gives no event; for example, recorded 5 and current 7 gives APP_UPDATE with
        // previousVersionCode 5.
        if (previousCode <= 0 || previousCode >= currentVersionCode) {
            return null
        }
        return PendingEvent(
            type = "APP_UPDATE",
            idempotencyKey = pendingId(KEY_UPDATE_PENDING_ID),
            previousVersionName = store.getString(KEY_RECORDED_VERSION_NAME),
            previousVersionCode = previousCode,
        )
    }

    fun confirmUpdate(currentVersionName: String, currentVersionCode: Int, now: Long) {
        store.putString(KEY_UPDATE_PENDING_ID, null)
        store.putLong(KEY_RECORDED_VERSION_CODE, currentVersionCode.toLong())
        store.putString(KEY_RECORDED_VERSION_NAME, currentVersionName)
        store.putLong(KEY_LAST_ACTIVE_AT, now)
    }

    fun nextActive(now: Long): PendingEvent? {
        val lastActiveAt = store.getLong(KEY_LAST_ACTIVE_AT, 0L)
        // An event is returned when no activity has been recorded or when a full interval has
        // passed; for example, last active at 1000 and now at 1000 + ACTIVE_INTERVAL_MS is not
        // below the interval.
        if (lastActiveAt > 0L && now - lastActiveAt < ACTIVE_INTERVAL_MS) {
            return null
        }
        return PendingEvent(
            type = "APP_ACTIVE",
            idempotencyKey = pendingId(KEY_ACTIVE_PENDING_ID),
        )
    }

    fun confirmActive(now: Long) {
        store.putString(KEY_ACTIVE_PENDING_ID, null)
        store.putLong(KEY_LAST_ACTIVE_AT, now)
    }

    private fun pendingId(key: String): String {
        // A stored key is reused only if it parses as a UUID. A blank or malformed value is
        // replaced by a new id, which is saved before it is returned.
        val existing = store.getString(key)?.trim().orEmpty()
        if (existing.isValidUuid()) {
            return existing
        }
        return newId().also { store.putString(key, it) }
    }

    private fun String.isValidUuid(): Boolean = runCatching { UUID.fromString(this) }.isSuccess

    data class PendingEvent(
        val type: String,
        val idempotencyKey: String,
        val previousVersionName: String? = null,
        val previousVersionCode: Int? = null,
    )

    companion object {
        private const val KEY_FIRST_OPEN_CONFIRMED = "first_open_confirmed"

        private const val KEY_FIRST_OPEN_PENDING_ID = "first_open_pending_id"

        private const val KEY_UPDATE_PENDING_ID = "update_pending_id"

        private const val KEY_ACTIVE_PENDING_ID = "active_pending_id"

        private const val KEY_RECORDED_VERSION_CODE = "recorded_version_code"

        private const val KEY_RECORDED_VERSION_NAME = "recorded_version_name"

        private const val KEY_LAST_ACTIVE_AT = "last_active_at"

        /**
         * One day, 86,400,000 ms.
         */
        const val ACTIVE_INTERVAL_MS = 24L * 60 * 60 * 1000
    }
}
