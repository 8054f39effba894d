/*
 * Routes the profile screen to moderation, courier and carpool screens by building explicit
 * intents whose string extras tell MainActivity or CarpoolActivity where to land. It also checks
 * whether the user may use each moderation tool. Each check rejects a missing or non-positive id
 * at once and calls onResolved synchronously on the caller's thread. Otherwise it fetches on a new
 * thread and calls onResolved from that worker thread, so callers must move to the UI thread
 * themselves. Any exception during a check is logged and reported as no access.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.UserProfile
import com.selnenix.vl.carpool.CarpoolApi
import kotlin.concurrent.thread

class ProfileCoordinator(
    private val authRepository: AuthRepository
) {
    private val logTag = "ProfileModeration"

    fun openDirectoryModeration(activity: Activity) {
        val intent = Intent(activity, MainActivity::class.java).apply {
            // With CLEAR_TOP plus SINGLE_TOP, activities above an existing MainActivity are popped
            // and that instance receives this intent through onNewIntent instead of a second
            // instance being created.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("nav_target", "directory")
            putExtra("nav_moderation_listing_id", 0)
        }
        activity.startActivity(intent)
    }

    /**
     * CarpoolActivity is started without flags, so it is pushed onto the current task;
     * "verification" and "moderation" are two values of the same extra.
     */
    fun openCarpoolProfile(activity: Activity) {
        activity.startActivity(
            Intent(activity, CarpoolActivity::class.java).putExtra(
                "extra_open_destination",
                "verification"
            )
        )
    }

    fun openCourierProfile(activity: Activity, userId: Int) {
        activity.startActivity(
            Intent(activity, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("nav_target", "courier_cabinet")
                putExtra("nav_user_id", userId)
            }
        )
    }

    fun openCourierVerification(activity: Activity, userId: Int) {
        activity.startActivity(
            Intent(activity, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("nav_target", "courier_verification")
                putExtra("nav_user_id", userId)
            }
        )
    }

    fun openCarpoolModeration(activity: Activity) {
        activity.startActivity(
            Intent(activity, CarpoolActivity::class.java).apply {
                putExtra("extra_open_destination", "moderation")
            }
        )
    }

    /**
     * Shares the "courier_verification" target with openCourierVerification; the boolean extra and
     * the absence of a user id set the moderation view apart.
     */
    fun openCourierModeration(activity: Activity) {
        activity.startActivity(
            Intent(activity, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("nav_target", "courier_verification")
                putExtra("nav_open_moderation", true)
            }
        )
    }

    fun openCourierDispatch(activity: Activity, userId: Int) {
        activity.startActivity(
            Intent(activity, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("nav_target", "courier_dispatch")
                putExtra("nav_user_id", userId)
            }
        )
    }

    fun openCommunityModeration(activity: Activity) {
        activity.startActivity(Intent(activity, CommunityModerationActivity::class.java))
    }

    fun openTopupModeration(activity: Activity) {
        activity.startActivity(Intent(activity, OperatorTopupModerationActivity::class.java))
    }

    fun refreshDirectoryModerationAccess(profile: UserProfile, onResolved: (Boolean) -> Unit) {
        // The Long id is narrowed with toInt, which keeps only its low 32 bits; the carpool check
        // below keeps the Long.
        val userId = profile.id?.toInt() ?: 0
        if (userId <= 0) {
            onResolved(false)
            return
        }
        thread {
            val canModerate = runCatching {
                val access = DirectoryApi.fetchModerationAccess(userId)
                Log.d(logTag, "directory moderation/me userId=$userId isModerator=${access.isModerator} canApprove=${access.canApprove} isAdmin=${access.isAdmin}")
                // Both the moderator flag and either approval rights or admin are required:
                // isModerator true, canApprove false, isAdmin true gives true, while isModerator
                // false gives false whatever the others are. The carpool and community checks use
                // the same rule, and the courier check applies it to canModerate.
                access.isModerator && (access.canApprove || access.isAdmin)
            }.getOrElse { error ->
                Log.w(logTag, "directory moderation check failed userId=$userId", error)
                false
            }
            onResolved(canModerate)
        }
    }

    fun refreshCarpoolModerationAccess(profile: UserProfile, onResolved: (Boolean) -> Unit) {
        val userId = profile.id ?: 0L
        if (userId <= 0L) {
            onResolved(false)
            return
        }
        thread {
            val canModerate = runCatching {
                // The cookie lookup sits inside runCatching, so a failure to resolve it is logged
                // and reported like a failed fetch.
                val cookie = resolveWebSessionCookie(authRepository)
                val access = CarpoolApi.fetchModerationAccess(cookie, userId)
                Log.d(logTag, "carpool moderation/me userId=$userId isModerator=${access.isModerator} canApprove=${access.canApprove} isAdmin=${access.isAdmin}")
                access.isModerator && (access.canApprove || access.isAdmin)
            }.getOrElse { error ->
                Log.w(logTag, "carpool moderation check failed userId=$userId", error)
                false
            }
            onResolved(canModerate)
        }
    }

    fun refreshCourierModerationAccess(profile: UserProfile, onResolved: (Boolean, Boolean) -> Unit) {
        val userId = profile.id?.toInt() ?: 0
        if (userId <= 0) {
            onResolved(false, false)
            return
        }
        thread {
            val access = runCatching { CourierMobileApi.fetchModerationAccess(userId) }
                .onFailure { error -> Log.w(logTag, "courier moderation check failed userId=$userId", error) }
                .getOrNull()
            if (access != null) {
                Log.d(logTag, "courier moderation/me userId=$userId isModerator=${access.isModerator} canApprove=${access.canApprove} isAdmin=${access.isAdmin} canDispatch=${access.canDispatch}")
            }
            // A failed fetch leaves access null, which makes both results false. canDispatch does
            // not depend on the moderator flags, so a dispatcher who is not a moderator gets
            // (false, true).
            val canModerate = access?.isModerator == true && (access.canApprove || access.isAdmin)
            val canDispatch = access?.canDispatch == true
            onResolved(canModerate, canDispatch)
        }
    }

    fun refreshTopupModerationAccess(profile: UserProfile, onResolved: (Boolean) -> Unit) {
        val userId = profile.id?.toInt() ?: 0
        if (userId <= 0) {
            onResolved(false)
            return
        }
        thread {
            // The id only gates the call and labels the log; the repository call takes no id, and
            // its Boolean answer is passed through unchanged.
            val access = runCatching { authRepository.fetchOperatorTopupModerationAccess() }
                .onFailure { error -> Log.w(logTag, "operator topup moderation check failed userId=$userId", error) }
                .getOrDefault(false)
            onResolved(access)
        }
    }

    fun refreshCommunityModerationAccess(profile: UserProfile, onResolved: (Boolean) -> Unit) {
        val userId = profile.id?.toInt() ?: 0
        if (userId <= 0) {
            onResolved(false)
            return
        }
        thread {
            val canModerate = runCatching {
                val access = CommunityApi.fetchModerationAccess(userId)
                Log.d(logTag, "community moderation/me userId=$userId isModerator=${access.isModerator} canApprove=${access.canApprove} isAdmin=${access.isAdmin}")
                access.isModerator && (access.canApprove || access.isAdmin)
            }.getOrElse { error ->
                Log.w(logTag, "community moderation check failed userId=$userId", error)
                false
            }
            onResolved(canModerate)
        }
    }
}
