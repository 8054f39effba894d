package com.selnenix.vl.offline

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState

/**
 * Account-scoped offline storage. The store must belong to the same offline-verified
 * account ID; otherwise reads return null and writes are skipped.
 */
class AccountOfflineStore(context: Context, val userId: Int) {
    /**
     * Captured once, so any later session revision change makes valid() false for the rest of this
     * instance's life.
     */
    private val revision = AuthRepositoryImpl.sessionRevision
    private val auth = AuthRepositoryImpl(context.applicationContext)
    private val prefs = preferences(context.applicationContext)
    /**
     * The trailing colon keeps users apart: user 7 gets "u7:job:12", which "u71:" keys never
     * match.
     */
    private val prefix = "u$userId:"

    /** True only while the session revision is unchanged and the offline-verified authorized profile matches [userId]. */
    fun valid(): Boolean = revision == AuthRepositoryImpl.sessionRevision && userId > 0 && (
        (auth.offlineVerifiedAuthState as? AuthState.Authorized)?.profile?.id == userId.toLong())

    fun read(key: String): String? = synchronized(lock) { if (valid()) prefs.getString(prefix + key, null) else null }

    fun put(key: String, value: String) = synchronized(lock) {
        if (valid()) prefs.edit().putString(prefix + key, value).apply()
    }

    /** Transform under the store lock immediately before replacing the value; a null result removes it. */
    fun update(key: String, transform: (String?) -> String?) = synchronized(lock) {
        if (!valid()) return@synchronized
        val next = transform(prefs.getString(prefix + key, null))
        prefs.edit().also { if (next == null) it.remove(prefix + key) else it.putString(prefix + key, next) }.apply()
    }

    fun remove(key: String) = synchronized(lock) { if (valid()) prefs.edit().remove(prefix + key).apply() }

    /** Removes job and uncertain entries whose trailing id is not in [ids]. */
    fun retainDetails(ids: Set<Int>) = synchronized(lock) {
        if (!valid()) return@synchronized
        val editor = prefs.edit()
        // A trailing part that is not a number gives null, which is never in ids, so such entries
        // are removed too.
        prefs.all.keys.filter { stored ->
            (stored.startsWith("$prefix" + "job:") || stored.startsWith("$prefix" + "uncertain:")) &&
                stored.substringAfterLast(':').toIntOrNull() !in ids
        }.forEach(editor::remove)
        editor.apply()
    }

    companion object {
        private const val NAME = "account_offline_encrypted"
        /**
         * Shared by every instance, so writes for all users are serialized and the preferences are
         * created only once.
         */
        private val lock = Any()
        @Volatile private var cached: SharedPreferences? = null
        private fun preferences(context: Context): SharedPreferences = cached ?: synchronized(lock) { cached ?: EncryptedSharedPreferences.create(
            context,
            NAME,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).also { cached = it } }

        fun clearAll(context: Context) {
            // commit() rather than apply() so the clear is written before returning; it drops
            // every user's entries without checking valid().
            synchronized(lock) { preferences(context).edit().clear().commit() }
        }
    }
}
