/*
 * Opens the community moderation screen for the signed-in user, or shows a toast and finishes when
 * no positive user id is cached. The user id and service city timezone come lazily from the cached
 * auth state, and the optional post to open comes from the launching intent. All three go to the
 * view model factory. vm.start() runs before the Compose content is set.
 */
package com.selnenix.vl

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.community.moderation.CommunityModerationViewModel
import com.selnenix.vl.community.moderation.components.CommunityModerationScreen

class CommunityModerationActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_OPEN_POST_ID = "community_moderation_post_id"
    }

    private val authRepository: AuthRepository by lazy {
        AuthRepositoryImpl(applicationContext)
    }
    /**
     * A missing or non-positive profile id becomes 0, which onCreate treats as signed out. The
     * getter is renamed on the JVM, where Context's hidden getUserId() would clash with it.
     */
    @get:JvmName("getCommunityUserId")
    private val userId by lazy {
        (authRepository.getCachedAuthState() as? AuthState.Authorized)
            ?.profile
            ?.id
            ?.toInt()
            ?.takeIf { it > 0 }
            ?: 0
    }
    /**
     * A missing or blank timezone falls back to Europe/Moscow.
     */
    private val serviceCityTimezone by lazy {
        val raw = (authRepository.getCachedAuthState() as? AuthState.Authorized)
            ?.profile
            ?.serviceCityTimezone
            ?.trim()
            ?: ""
        raw.ifBlank { "Europe/Moscow" }
    }
    private val openPostId by lazy {
        // An absent or non-positive extra becomes 0.
        intent?.getIntExtra(EXTRA_OPEN_POST_ID, 0)?.takeIf { it > 0 } ?: 0
    }
    private val vm: CommunityModerationViewModel by viewModels {
        CommunityModerationViewModel.Factory(
            application,
            userId,
            serviceCityTimezone,
            openPostId
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This check comes before the first access to vm, so a signed-out launch never builds the
        // view model.
        if (userId <= 0) {
            Toast.makeText(this, getString(R.string.community_auth_required), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        vm.start()
        setContent {
            CommunityTheme {
                CommunityModerationScreen(
                    vm = vm,
                    onBack = { finish() }
                )
            }
        }
    }
}
