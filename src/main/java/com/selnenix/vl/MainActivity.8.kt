/*
 * Routes taps on the home screen's modules, promo banners, storefront and delivery shortcuts, and
 * keeps an open update dialog in step with the APK update state. Navigation goes one of two ways:
 * some actions start another activity straight away, passing the user and organization ids as
 * intent extras, while others write an AppRoute into pendingRoute, a Compose MutableState whose
 * readers recompose when it changes. Work that may block (resolving the web session cookie,
 * tracking push events) runs on a plain Thread, and anything that touches views comes back through
 * runOnUiThread. The dialog's button and hint views sit in fields that the state mapper reads and
 * clearActiveUpdateDialog resets together.
 */
package com.selnenix.vl

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.home.HomeBannerDto
import com.selnenix.vl.home.HomeModuleDto
import com.selnenix.vl.home.foodPointRoute

class MainActivity : AppCompatActivity() {
    /**
     * The dialog and its two views are kept together; updateActiveDialogForState returns early
     * while either view is null, so after clearActiveUpdateDialog later state changes no longer
     * reach a dismissed dialog.
     */
    private var activeUpdateDialog: AlertDialog? = null
    private var activeUpdateDialogPrimary: TextView? = null
    private var activeUpdateDialogHint: TextView? = null

    private lateinit var profileLauncher: ActivityResultLauncher<Intent>
    /**
     * Null means no route is pending; the open* helpers below only assign it and never read it.
     */
    internal val pendingRoute: MutableState<AppRoute?> = mutableStateOf(null)

    /**
     * Sets the primary button's label and enabled flag, and the hint text, for each update state;
     * the Idle and Installing branches leave the hint showing its previous text.
     */
    private fun updateActiveDialogForState(state: ApkUpdateState) {
        val primary = activeUpdateDialogPrimary ?: return
        val hint = activeUpdateDialogHint ?: return
        when (state) {
            ApkUpdateState.Idle -> {
                primary.isEnabled = true
                primary.text = "Установить"
            }

            is ApkUpdateState.Downloading -> {
                // While a download runs, the button can be tapped only when it is waiting for
                // network, to start over the current connection. For example,
                // waitingForNetwork=false with progressPercent=42 gives a disabled button reading
                // "Скачивание 42%".
                primary.isEnabled = state.waitingForNetwork
                primary.text = when {
                    state.waitingForNetwork -> "Скачать сейчас"
                    // A null percent falls through to a label that ends in an ellipsis and shows
                    // no number.
                    state.progressPercent != null -> "Скачивание ${state.progressPercent}%"
                    else -> "Скачивание…"
                }
                hint.text = if (state.waitingForNetwork) {
                    "Ожидание Wi-Fi. Нажмите «Скачать сейчас», чтобы использовать текущую сеть."
                } else {
                    "Не закрывайте системное уведомление о загрузке. После проверки откроется установка."
                }
            }

            ApkUpdateState.Verifying -> {
                primary.isEnabled = false
                primary.text = "Проверка…"
                hint.text = "Проверяем целостность и версию загруженного APK."
            }

            ApkUpdateState.Ready -> {
                primary.isEnabled = true
                primary.text = "Установить"
                hint.text = "Обновление уже скачано и проверено. Установка начнётся сразу."
            }

            ApkUpdateState.Installing -> {
                primary.isEnabled = false
                primary.text = "Открываем установку…"
            }

            is ApkUpdateState.Error -> {
                primary.isEnabled = true
                primary.text = "Повторить"
                hint.text = "Не удалось подготовить обновление: ${state.message}"
            }
        }
    }

    private fun clearActiveUpdateDialog() {
        activeUpdateDialog = null
        activeUpdateDialogPrimary = null
        activeUpdateDialogHint = null
    }

    /**
     * Each key is removed in its plain form and again with the "gcm.notification." prefix, so both
     * spellings of that extra leave the intent; a null intent is skipped.
     */
    private fun clearPushIntentExtras(sourceIntent: Intent?, vararg keys: String) {
        sourceIntent?.run {
            keys.forEach { key ->
                removeExtra(key)
                removeExtra("gcm.notification.$key")
            }
        }
    }

    private fun trackCommunityPushEventAsync(
        eventType: String,
        pushType: String,
        postId: Int? = null,
        commentId: Int? = null,
        source: String? = null
    ) {
        // The type is trimmed and lowercased before matching, so " Community_Post_New_Comment " is
        // accepted as community_post_new_comment. Any other type returns without tracking.
        val normalizedPushType = pushType.trim().lowercase()
        if (normalizedPushType != "community_post_published" &&
            normalizedPushType != "community_moderation_post_submitted" &&
            normalizedPushType != "community_post_new_comment"
        ) {
            return
        }
        val userId = resolveCurrentUserId()
        // Users whose resolved id is zero or negative are not tracked.
        if (userId <= 0) {
            return
        }
        // The network call runs off the main thread and nobody waits for it; a failure is only
        // logged and never reaches the user.
        Thread {
            runCatching {
                CommunityApi.trackPushEvent(
                    userId,
                    eventType,
                    normalizedPushType,
                    postId,
                    commentId,
                    source
                )
            }.onFailure { throwable ->
                Log.w(
                    "Updater",
                    "community push event track failed event=$eventType type=$normalizedPushType: ${throwable.message}"
                )
            }
        }.start()
    }

    private fun openStandaloneKpp() {
        val authState = authRepository.getCachedAuthState()
        // The home screen is re-rendered only when the cached auth state differs from the one last
        // shown.
        if (authState != currentAuthState) {
            renderHomeAuthState(authState)
        }
        // Only an authorized profile with allowKppRequest false is blocked here; any other auth
        // state goes on to the cookie lookup.
        if (authState is AuthState.Authorized && !authState.profile.allowKppRequest) {
            showKppRestrictedDialog()
            return
        }
        Thread {
            val webCookies = resolveWebSessionCookie(authRepository)
            runOnUiThread {
                if (!webCookies.isNullOrBlank()) {
                    // Setting and flushing the cookie before the screen starts means its web
                    // content is loaded with the session already stored in the shared
                    // CookieManager; a null or blank cookie shows a toast and opens nothing.
                    CookieManager.getInstance().setCookie("https://portal.example", webCookies)
                    CookieManager.getInstance().flush()
                    openKppApplicationScreen()
                } else {
                    Toast.makeText(
                        this,
                        "Не удалось подготовить авторизацию для веб-раздела",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    private fun openKppApplicationScreen() {
        startActivity(
            Intent(this, KppApplicationActivity::class.java)
                .putExtra("extra_url", "https://portal.example/frontend/mobile.html?standalone=1&platform=android")
        )
    }

    private fun openWebViewScreen(url: String) {
        startActivity(WebViewActivity.newIntent(this, url))
    }

    private fun openCourierCustomerFlow() {
        // The route takes the resolved user id as it is, even zero or negative, with no sign-in
        // check at this point.
        pendingRoute.value = AppRoute.CourierCall(resolveCurrentUserId())
    }

    private fun openFoodCustomerFlow() {
        pendingRoute.value = AppRoute.FoodCustomer(
            resolveCurrentUserId()
        )
    }

    private fun openHomeStorefrontCabinet() {
        // A user who is not signed in is sent to ProfileActivity through profileLauncher instead.
        // Otherwise the storefront must match selectedStorefrontOrgId, and if none matches the tap
        // does nothing.
        val userId = resolveCurrentUserId()
        if (userId <= 0) {
            profileLauncher.launch(Intent(this, ProfileActivity::class.java))
            return
        }
        val homeState = viewModel.uiState.value
        val storefront = homeState.storefrontChoices
            .firstOrNull { it.organizationId == homeState.selectedStorefrontOrgId }
            ?: return
        startActivity(
            Intent(this, FoodSellerStorefrontActivity::class.java)
                .putExtra("food_user_id", userId)
                .putExtra("food_organization_id", storefront.organizationId)
                .putExtra("food_organization_name", storefront.organizationName)
        )
    }

    private fun openHomeStorefrontDeliveries() {
        // Uses the same sign-in and storefront checks as the cabinet shortcut, but opens the
        // deliveries screen.
        val userId = resolveCurrentUserId()
        if (userId <= 0) {
            profileLauncher.launch(Intent(this, ProfileActivity::class.java))
            return
        }
        val homeState = viewModel.uiState.value
        val storefront = homeState.storefrontChoices
            .firstOrNull { it.organizationId == homeState.selectedStorefrontOrgId }
            ?: return
        startActivity(
            Intent(this, FoodSellerDeliveriesActivity::class.java)
                .putExtra("food_user_id", userId)
                .putExtra("food_organization_id", storefront.organizationId)
                .putExtra("food_organization_name", storefront.organizationName)
        )
    }

    private fun openHomeDelivery() {
        val delivery = viewModel.uiState.value.recipientDelivery ?: return
        val publicCode = delivery.publicCode
        // A customer delivery that has a public code goes through the same handler as push
        // navigation; a non-customer delivery, or one with no code, opens the delivery chat.
        if (delivery.isCustomer && publicCode != null) {
            handlePushNavigationIntent(customerDeliveryIntent(this, publicCode))
        } else {
            openHomeRecipientDeliveryChat()
        }
    }

    private fun openHomeRecipientDeliveryChat() {
        val userId = resolveCurrentUserId()
        val delivery = viewModel.uiState.value.recipientDelivery ?: return
        // Both the user id and the request id must be positive, or no chat is opened.
        if (userId <= 0 || delivery.requestId <= 0) return
        startActivity(
            Intent(this, CourierRequestChatActivity::class.java)
                .putExtra("courier_chat_user_id", userId)
                .putExtra("courier_chat_request_id", delivery.requestId)
        )
    }

    private fun openNewsFeed() {
        startActivity(Intent(this, NewsFeedActivity::class.java))
    }

    private fun openDirectoryCategories() {
        pendingRoute.value = AppRoute.Directory()
    }

    private fun openCommunityFeed() {
        startActivity(Intent(this, CommunityComposeActivity::class.java))
    }

    private fun openHomeModule(module: HomeModuleDto) {
        // A disabled module shows its explanation dialog and never reaches the screenKey dispatch.
        if (!module.enabled) {
            showMobileModuleDisabledDialog(module)
            return
        }
        // Any screenKey not listed here falls to the same "unavailable" toast as a rejected web
        // URL.
        when (module.screenKey) {
            "checkpoint_application" -> openStandaloneKpp()
            "food_home" -> openFoodCustomerFlow()
            "carpool_home" -> startActivity(Intent(this, CarpoolActivity::class.java))
            "courier_request" -> openCourierCustomerFlow()
            "errands_home" -> pendingRoute.value = AppRoute.Errands(
                resolveCurrentUserId()
            )
            "support_home" -> pendingRoute.value = AppRoute.Support
            "directory_home" -> openDirectoryCategories()
            "community_feed" -> openCommunityFeed()
            "webview_url" -> {
                val rawUri = module.targetUrl?.trim()
                // A missing targetUrl is parsed as an empty string instead of null, so it is
                // isTrustedWebUri that decides whether anything opens; a parse exception becomes
                // null and shows the toast.
                val uri = runCatching { Uri.parse(rawUri ?: "") }.getOrNull()
                if (uri != null && isTrustedWebUri(uri)) {
                    openWebViewScreen(uri.toString())
                } else {
                    Toast.makeText(this, "Экран модуля временно недоступен", Toast.LENGTH_SHORT).show()
                }
            }
            else -> Toast.makeText(this, "Экран модуля временно недоступен", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showMobileModuleDisabledDialog(module: HomeModuleDto) {
        // A blank title or disabled message is replaced by a generic fallback text.
        AlertDialog.Builder(this)
            .setTitle(module.title.ifBlank { "Сервис" })
            .setMessage(
                module.disabledMessage?.takeIf { it.isNotBlank() }
                    ?: "Сервис временно не доступен"
            )
            .setPositiveButton("Понятно", null)
            .show()
    }

    private fun onPromoClick(banner: HomeBannerDto) {
        // A banner with a blank target is dropped before tracking, so no click is recorded for it.
        if (banner.targetValue.isBlank()) {
            return
        }
        viewModel.trackBanner(banner, "click")
        // For a food_point banner, a null route from foodPointRoute shows a toast; a non-null
        // route is assigned to pendingRoute.
        when (banner.targetType) {
            "food_point" -> foodPointRoute(banner, resolveCurrentUserId())?.let { route ->
                pendingRoute.value = route
            } ?: Toast.makeText(this, "Витрина временно недоступна", Toast.LENGTH_SHORT).show()
            else -> {
                val uri = runCatching { Uri.parse(banner.targetValue) }.getOrNull() ?: return
                // Only a webview_url banner that passes isTrustedWebUri opens inside the app; an
                // untrusted webview_url goes on to the checks below like any other type.
                if (banner.targetType == "webview_url" && isTrustedWebUri(uri)) {
                    openWebViewScreen(uri.toString())
                    return
                }
                // Links that can't be shown in-app fall back to the external browser.
                if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrBlank()) {
                    // Targets such as "mailto:x" or a relative path with no host are dropped
                    // without any message.
                    return
                }
                openExternalUrl(uri)
            }
        }
    }
}
