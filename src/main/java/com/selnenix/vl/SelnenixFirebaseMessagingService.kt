/*
 * Receives Firebase Cloud Messaging traffic for the app: it forwards refreshed tokens to
 * PushTokenRegistrar and turns each data message into either a call to a dedicated ringing path or
 * an ordinary tap-to-open notification. onMessageReceived first parses the payload into text and
 * positive ids and reads the signed-in profile id. It then drops pushes that are meant for another
 * user or that arrive after logout. Courier offers, operator top-ups, errand offers and food
 * orders go to their dispatchers or ringing services and return early. Every other type falls
 * through to one long if/else chain that builds the target Intent, which is wrapped in a
 * PendingIntent and posted on the "default" channel.
 */
package com.selnenix.vl

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.LogoutNavigation
import com.selnenix.vl.courier.CourierJobEvents
import com.selnenix.vl.errands.ErrandIncomingOfferDispatcher
import java.nio.charset.Charset
import java.util.Locale
import kotlin.random.Random

class SelnenixFirebaseMessagingService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        // Done once per service instance; onMessageReceived repeats the call, so every notify
        // below runs after it on either path.
        PushNotifications.ensureDefaultChannel(this)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the event is logged, never the token itself; registration runs asynchronously so
        // this callback returns at once.
        Log.i(TAG, "FCM token refreshed")
        PushTokenRegistrar(applicationContext).registerTokenAsync(
            token = token,
            reason = "onNewToken"
        )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        PushNotifications.ensureDefaultChannel(this)

        val data = message.data
        // Resolution order is data "title", then the notification block's title, then the fixed
        // fallback, and only the winner is sanitized. Example: data title "  " with notification
        // title "Hi" gives "Hi".
        val title = sanitizePushText(data["title"].orEmpty().trim().ifBlank { message.notification?.title.orEmpty().trim() }.ifBlank { "Selnenix VL" })
        // Same fallback chain as the title, ending in a fixed Russian default body.
        val body = sanitizePushText(data["body"].orEmpty().trim().ifBlank { message.notification?.body.orEmpty().trim() }.ifBlank { "Новое уведомление" })
        // Lowercased with Locale.ROOT so every type comparison below is case-insensitive and does
        // not depend on the device locale.
        val type = data["type"].orEmpty().trim().lowercase(Locale.ROOT)
        // Each id below becomes null when it is missing, not numeric, zero or negative. Examples:
        // "12a", "0" and "-3" all give null.
        val rideId = data["ride_id"]?.trim()?.toLongOrNull()?.takeIf { it > 0L }
        val responseId = data["response_id"]?.trim()?.toLongOrNull()?.takeIf { it > 0L }
        // Int-typed ids also become null when the text is beyond Int range, while ride, response
        // and target user ids are parsed as Long.
        val listingId = data["listing_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val postId = data["post_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val commentId = data["comment_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val requestId = data["request_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val orderId = data["order_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val messageId = data["message_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val newsId = data["news_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val organizationId = data["organization_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val taskId = data["task_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val targetUserId = data["target_user_id"]?.trim()?.toLongOrNull()?.takeIf { it > 0L }
        // Any failure while reading the profile is treated as no signed-in user, and so is a
        // non-positive id, so currentUserId is either a positive id or null.
        val currentUserId = runCatching { AuthRepositoryImpl(applicationContext).currentProfile?.id }
            .getOrNull()
            ?.takeIf { it > 0L }
        // Robot pushes need a signed-in user whose id equals target_user_id. A missing target also
        // fails, because null never equals a non-null current id.
        val courierRobotForAnotherUser = type == "courier_robot_notification" &&
            (currentUserId == null || targetUserId != currentUserId)
        if (courierRobotForAnotherUser) {
            return
        }
        val userLoggedOut = LogoutNavigation.hasLoggedOut(this)
        // After logout only "app_update" passes, or a push for a signed-in user that is untargeted
        // or aimed at that user. Example: logout flag set, no profile, type "city_news" gives a
        // drop.
        val pushAllowedAfterLogout = type == "app_update" ||
            (currentUserId != null && (targetUserId == null || targetUserId == currentUserId))
        if (userLoggedOut && !pushAllowedAfterLogout) {
            return
        }
        val action = data["action"].orEmpty().trim().lowercase(Locale.ROOT)
        // Defaults to 60 when missing or unparseable and is clamped to 15..300. Examples: "5"
        // gives 15, "600" gives 300, "abc" gives 60.
        val offerTimeoutSeconds = (data["offer_timeout_seconds"]?.trim()?.toIntOrNull() ?: 60).coerceIn(15, 300)
        val offerExpiresAt = data["offer_expires_at"]?.trim()?.takeIf { it.isNotBlank() }
        val deliveryId = data["delivery_id"]?.trim()?.takeIf { it.isNotBlank() }
        val receiptToken = data["receipt_token"]?.trim()?.takeIf { it.isNotBlank() }

        // The "received" receipt is reported before any user check, so the server learns of
        // delivery even when the offer is then refused. Without a request_id this type skips the
        // block and reaches the generic notification path.
        if (type == "courier_request_new_offer" && requestId != null) {
            CourierPushReceiptReporter.report(
                context = this,
                deliveryId = deliveryId,
                receiptToken = receiptToken,
                stage = "received"
            )
            // Strict match: both ids must be present and equal. The error code puts 0 in place
            // of a missing id, for example "target_7_current_0".
            if (targetUserId == null || currentUserId == null || targetUserId != currentUserId) {
                android.util.Log.w(
                    TAG,
                    "Skip courier incoming offer push due to user mismatch: target=$targetUserId current=$currentUserId request=$requestId"
                )
                CourierPushReceiptReporter.report(
                    context = this,
                    deliveryId = deliveryId,
                    receiptToken = receiptToken,
                    stage = "user_mismatch",
                    errorCode = "target_${targetUserId ?: 0L}_current_${currentUserId ?: 0L}"
                )
                return
            }
            CourierPushReceiptReporter.report(
                context = this,
                deliveryId = deliveryId,
                receiptToken = receiptToken,
                stage = "user_matched"
            )
            // Every outcome of dispatch is reported as one final receipt. FAILED and EXPIRED map
            // to "ringing_failed" with different details, and any other result maps to
            // "ringing_started".
            val result = CourierIncomingOfferDispatcher.dispatch(
                context = this,
                requestId = requestId,
                timeoutSeconds = offerTimeoutSeconds,
                expiresAt = offerExpiresAt,
                title = title,
                body = body,
                deliveryId = deliveryId,
                receiptToken = receiptToken
            )
            if (result == CourierIncomingOfferDispatcher.Result.FAILED) {
                CourierPushReceiptReporter.report(
                    context = this,
                    deliveryId = deliveryId,
                    receiptToken = receiptToken,
                    stage = "ringing_failed",
                    errorCode = "foreground_service_start"
                )
            } else if (result == CourierIncomingOfferDispatcher.Result.EXPIRED) {
                CourierPushReceiptReporter.report(
                    context = this,
                    deliveryId = deliveryId,
                    receiptToken = receiptToken,
                    stage = "ringing_failed",
                    errorCode = "offer_already_expired"
                )
            } else {
                CourierPushReceiptReporter.report(
                    context = this,
                    deliveryId = deliveryId,
                    receiptToken = receiptToken,
                    stage = "ringing_started"
                )
            }
            // The courier offer never also posts a regular notification; the dispatcher owns its
            // user-facing alert.
            return
        }

        if (type == "operator_topup_incoming") {
            // Same strict rule as courier offers. Without a requestId nothing rings, but the
            // method still returns, so no fallback notification is shown.
            if (targetUserId == null || currentUserId == null || targetUserId != currentUserId) {
                android.util.Log.w(
                    TAG,
                    "Skip operator topup alert: target=$targetUserId current=$currentUserId request=$requestId"
                )
                return
            }
            if (requestId != null) {
                // Defaults to 30 seconds and is clamped to 5..90, so "200" gives 90.
                val ringSeconds = (data["ring_seconds"]?.trim()?.toIntOrNull() ?: 30).coerceIn(5, 90)
                // Vibration is off only for the exact text "0". A missing value, "false" or "no"
                // all leave it on.
                val vibrate = (data["vibrate"]?.trim() ?: "1") != "0"
                // Missing, unparseable, zero or negative attempt numbers all become 1.
                val attemptNo = data["attempt_no"]?.trim()?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                // Amounts default to 0 when missing or unparseable and are not range-checked.
                val amountRub = data["amount_rub"]?.trim()?.toIntOrNull() ?: 0
                val crystalsAmount = data["crystals_amount"]?.trim()?.toIntOrNull() ?: 0
                val city = data["city"]?.trim()?.takeIf { it.isNotBlank() }
                val bankName = data["bank_name"]?.trim()?.takeIf { it.isNotBlank() }
                val requisiteTitle = data["requisite_title"]?.trim()?.takeIf { it.isNotBlank() }
                val expiresAt = data["expires_at"]?.trim()?.takeIf { it.isNotBlank() }
                OperatorTopupIncomingDispatcher.dispatch(
                    context = this,
                    requestId = requestId,
                    ringSeconds = ringSeconds,
                    vibrate = vibrate,
                    expiresAt = expiresAt,
                    attemptNo = attemptNo,
                    amountRub = amountRub,
                    crystalsAmount = crystalsAmount,
                    serviceCity = city,
                    bankName = bankName,
                    requisiteTitle = requisiteTitle
                )
            }
            return
        }
        if (type == "operator_topup_resolved") {
            // No user check here, so a resolved event stops ringing for that request on any
            // account signed in on the device.
            if (requestId != null) {
                OperatorTopupIncomingDispatcher.stopForRequest(
                    context = this,
                    requestId = requestId
                )
            }
            return
        }
        if (type == "errand_new_offer") {
            // Without a valid errand_id the push is ignored entirely: no ringing and no
            // notification.
            val errandId = data["errand_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
            if (errandId != null) {
                // Strict user match, the same as the courier offer path.
                if (targetUserId == null || currentUserId == null || targetUserId != currentUserId) {
                    android.util.Log.w(
                        TAG,
                        "Skip errand offer push due to user mismatch: target=$targetUserId current=$currentUserId errand=$errandId"
                    )
                    return
                }
                ErrandIncomingOfferDispatcher.dispatch(
                    context = this,
                    errandId = errandId,
                    timeoutSeconds = offerTimeoutSeconds,
                    offerExpiresAt = offerExpiresAt,
                    pushTitle = title,
                    pushBody = body
                )
                return
            }
            return
        }
        if ((type == "food_order_resolved" || type == "food_order_snoozed") && orderId != null) {
            // Looser than the other checks: the stop runs when either id is missing and is skipped
            // only when both are present and differ.
            if (targetUserId == null || currentUserId == null || targetUserId == currentUserId) {
                // Stops the ringing service and cancels the notification id that the
                // food_order_new branch created for this order.
                stopFoodIncomingOrder(orderId)
                // The broadcast is suppressed while FoodIncomingOrderActivity reports a local
                // action for this order. setPackage keeps it inside this app.
                if (!FoodIncomingOrderActivity.isLocalActionInProgress(orderId)) {
                    sendBroadcast(
                        Intent("com.selnenix.vl.FOOD_ORDER_STATE_CHANGED")
                            .setPackage(packageName)
                            .putExtra("food_order_id", orderId)
                    )
                }
            }
            return
        }
        if (type == "food_order_new" && orderId != null && organizationId != null) {
            // Strict user match. Both the order id and the organization id must be positive for
            // this branch to apply at all.
            if (targetUserId == null || currentUserId == null || targetUserId != currentUserId) {
                android.util.Log.w(
                    TAG,
                    "Skip food order push due to user mismatch: target=$targetUserId current=$currentUserId order=$orderId"
                )
                return
            }
            // Example: order 42 gives notification id 90042, the same value stopFoodIncomingOrder
            // cancels later.
            val notificationId = FOOD_NOTIFICATION_BASE + orderId
            val ringingIntent = Intent(this, FoodNewOrderRingingService::class.java).apply {
                this.action = "food_order_ringing_start"
                putExtra("food_order_id", orderId)
                putExtra("food_order_organization_id", organizationId)
                // Safe to unwrap here because the check above returned when currentUserId was
                // null.
                putExtra("food_order_user_id", currentUserId.toInt())
                putExtra("food_order_notification_id", notificationId)
                putExtra("food_order_title", title)
                putExtra("food_order_body", body)
            }
            // Foreground-service starts can throw, for example under background start limits on
            // newer Android. The failure is logged and the activity launch below still runs.
            runCatching {
                ContextCompat.startForegroundService(this, ringingIntent)
            }.onFailure { error ->
                android.util.Log.w(TAG, "Failed to start food order ringing service: ${error.message}")
            }
            // The full-screen activity is started directly only when the process is already in the
            // foreground. Otherwise the ringing service alone alerts the user.
            if (isAppInForeground()) {
                startActivity(
                    Intent(this, FoodIncomingOrderActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("food_user_id", currentUserId.toInt())
                        putExtra("food_organization_id", organizationId)
                        putExtra("food_order_id", orderId)
                        putExtra("food_order_notification_id", notificationId)
                    }
                )
            }
            return
        }

        // Checked only after the special paths, because those alert through their own services and
        // activities rather than through this notification.
        if (!PushNotifications.canPostNotifications(this)) {
            android.util.Log.w(TAG, "Notification skipped: POST_NOTIFICATIONS not granted")
            return
        }

        val intent = if (type in PUBLIC_DELIVERY_PUSH_TYPES) {
            // The return inside this branch exits onMessageReceived itself, so a public delivery
            // push without a valid code posts nothing.
            val publicCode = data["public_code"] ?: return
            if (!SMART_ORDER_CODE.matches(publicCode)) return
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("type", type)
                putExtra("public_code", publicCode)
            }
        } else if (type.startsWith("errand_")) {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", "errands")
                // A blank role falls back to "courier" for "errand_published" and "customer" for
                // every other errand type. Example: "errand_accepted" with no role gives courier
                // mode false.
                val role = data["role"].orEmpty().trim().lowercase(Locale.ROOT)
                putExtra("nav_courier_mode", role.ifBlank {
                    if (type == "errand_published") "courier" else "customer"
                } == "courier")
                data["errand_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
                    ?.let { putExtra("nav_errand_id", it) }
                (currentUserId ?: targetUserId)
                    ?.takeIf { it in 1..Int.MAX_VALUE }
                    ?.let { putExtra("nav_user_id", it.toInt()) }
            }
        } else if (type == "support_chat_message") {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", "support")
            }
        } else if ((type == "carpool_promo" || type == "carpool_response_incoming" || type == "carpool_response_decision" || type == "carpool_response_completed_rate_driver") && rideId != null) {
            Intent(this, CarpoolActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("extra_open_ride_id", rideId)
                if (responseId != null) {
                    putExtra("extra_open_response_id", responseId)
                }
                if (action.isNotBlank()) {
                    putExtra("extra_open_action", action)
                }
                putExtra(
                    "extra_open_source",
                    when (type) {
                        "carpool_response_completed_rate_driver" -> "push_carpool_response_completed_rate_driver"
                        "carpool_response_incoming" -> "push_carpool_response"
                        "carpool_response_decision" -> "push_carpool_response_decision"
                        else -> "push_carpool_promo"
                    }
                )
            }
        } else if (type.startsWith("directory_listing_") && listingId != null) {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", "directory")
                putExtra("nav_listing_id", listingId)
            }
        } else if (type == "directory_moderation") {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", "directory")
                // Moderation pushes open the directory even without a listing; 0 is passed when
                // listing_id is absent.
                putExtra("nav_moderation_listing_id", listingId ?: 0)
            }
        } else if (type == "community_post_published" && postId != null) {
            Intent(this, CommunityComposeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("extra_open_post_id", postId)
            }
        } else if ((type == "community_moderation_post_submitted" || type == "community_post_new_comment") && postId != null) {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("type", type)
                putExtra("post_id", postId)
                if (commentId != null) {
                    putExtra("comment_id", commentId)
                }
            }
        } else if (type == "city_news" && newsId != null) {
            Intent(this, NewsDetailActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("extra_news_id", newsId)
            }
        } else if (type == "courier_news" && newsId != null) {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", "courier_cabinet")
                putExtra("nav_news_id", newsId)
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let { putExtra("nav_user_id", it.toInt()) }
            }
        } else if (type == "technical_point_news" && newsId != null && organizationId != null) {
            Intent(this, FoodSellerNewsDetailActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("food_seller_news_id", newsId)
                putExtra("food_organization_id", organizationId)
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let { putExtra("food_user_id", it.toInt()) }
            }
        } else if (type == "food_order_new" && orderId != null && organizationId != null) {
            Intent(this, FoodSellerOrderDetailActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("food_organization_id", organizationId)
                putExtra("food_seller_order_id", orderId)
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let { putExtra("food_user_id", it.toInt()) }
            }
        } else if (organizationId != null && (type.startsWith("seller_") || type.startsWith("food_seller_") || type.startsWith("order.") || type.startsWith("product.") || type.startsWith("access."))) {
            Intent(this, FoodSellerNotificationsActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("food_organization_id", organizationId)
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let { putExtra("food_user_id", it.toInt()) }
            }
        } else if (type == "food_order_updated" && orderId != null) {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", "food_customer")
                putExtra("nav_order_id", orderId)
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let { putExtra("nav_user_id", it.toInt()) }
            }
        } else if (type == "courier_city_chat") {
            Intent(this, CourierCityChatActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let {
                    putExtra("courier_city_chat_user_id", it.toInt())
                }
            }
        } else if (type == "courier_task" && taskId != null) {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", "courier_cabinet")
                putExtra("nav_task_id", taskId)
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let { putExtra("nav_user_id", it.toInt()) }
            }
        } else if (type in setOf("courier_delivery_link_opened", "courier_robot_notification") && requestId != null) {
            // Fired as soon as the push arrives, whether or not the user ever taps the
            // notification.
            CourierJobEvents.requestRefresh(requestId)
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", "courier_cabinet")
                putExtra("nav_open_job", true)
                putExtra("nav_request_id", requestId)
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let { putExtra("nav_user_id", it.toInt()) }
            }
        } else if (type == "courier_urgent_offline_invite" || type == "courier_work_mode_changed" || type == "courier_request_volunteer_not_selected") {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", "courier_cabinet")
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let { putExtra("nav_user_id", it.toInt()) }
            }
        } else if (type == "courier_request_volunteer" || type == "courier_photo_check_submitted") {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", "courier_dispatch")
                if (type == "courier_request_volunteer" && requestId != null) {
                    putExtra("nav_request_id", requestId)
                }
                data["check_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 && type == "courier_photo_check_submitted" }?.let {
                    putExtra("nav_photo_check_id", it)
                }
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let { putExtra("nav_user_id", it.toInt()) }
            }
        } else if (type.startsWith("courier_photo_check_")) {
            // Only the required and rejected variants ask MainActivity to open photo control;
            // other photo-check types just open the courier cabinet.
            val openPhotoControl = type == "courier_photo_check_required" || type == "courier_photo_check_rejected"
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", "courier_cabinet")
                if (openPhotoControl) putExtra("nav_open_photo_control", true)
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let { putExtra("nav_user_id", it.toInt()) }
            }
        } else if (type == "courier_profile_approved" || type == "courier_profile_needs_fix" || type == "courier_profile_rejected") {
            // Approval opens the cabinet, while "needs fix" and "rejected" both open verification.
            val target = if (type == "courier_profile_approved") "courier_cabinet" else "courier_verification"
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("nav_target", target)
                (currentUserId ?: targetUserId)?.takeIf { it in 1..Int.MAX_VALUE }?.let { putExtra("nav_user_id", it.toInt()) }
            }
        } else if (type == "carpool_driver_verification_approved") {
            Intent(this, CarpoolActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        } else if (type == "carpool_driver_verification_needs_fix" || type == "carpool_driver_verification_rejected") {
            Intent(this, CarpoolActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("extra_open_destination", "verification")
            }
        } else if (type == "operator_topup_claim" && requestId != null) {
            Intent(this, OperatorTopupModerationActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("operator_topup_request_id", requestId)
            }
        } else if (type == "balance_topup_credited" || type == "balance_topup_rejected") {
            Intent(this, BalanceHistoryActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        } else {
            // Catch-all: MainActivity receives the raw type plus whichever parsed ids are present,
            // and decides navigation itself.
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("type", type)
                if (listingId != null) {
                    putExtra("listing_id", listingId)
                }
                if (postId != null) {
                    putExtra("post_id", postId)
                }
                if (commentId != null) {
                    putExtra("comment_id", commentId)
                }
                if (requestId != null) {
                    putExtra("request_id", requestId)
                }
                if (orderId != null) {
                    putExtra("order_id", orderId)
                }
                if (organizationId != null) {
                    putExtra("organization_id", organizationId)
                }
                if (messageId != null) {
                    putExtra("message_id", messageId)
                }
            }
        }

        // Public delivery pushes get a stable id so repeated updates replace the same notification
        val notificationId = data["public_code"]
            ?.takeIf { type in PUBLIC_DELIVERY_PUSH_TYPES }
            ?.let { publicCode -> (data["notification_key"] ?: "$type/$publicCode").hashCode() }
        // FLAG_IMMUTABLE is required to create PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent with this push's
        // extras.
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // PendingIntent identity compares the request code and the intent but not its extras. A
        // distinct code, the public-delivery hash or the news id, keeps that notification's extras
        // apart, while all other pushes get a random code of their own.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId ?: if (type == "city_news" && newsId != null) newsId else Random.nextInt(),
            intent,
            pendingIntentFlags
        )

        // BigTextStyle lets long bodies expand beyond one line. Auto-cancel removes the
        // notification once it is tapped.
        val notification = NotificationCompat.Builder(this, "default")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .build()

        try {
            // Without a public-delivery id, a random id is used, so ordinary pushes stack instead
            // of replacing each other.
            NotificationManagerCompat.from(this).notify(
                notificationId ?: Random.nextInt(),
                notification
            )
        } catch (_: SecurityException) {
            // Permission can be revoked between the earlier check and this call, so the
            // SecurityException is caught here rather than crashing the service.
            android.util.Log.w(TAG, "Notification permission is not granted")
        }
    }

    private fun isAppInForeground(): Boolean {
        // A missing service or a null process list counts as "not foreground", so the caller then
        // skips the direct activity launch.
        val activityManager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val processes = activityManager.runningAppProcesses ?: return false
        // Matches only the process whose name equals the package, meaning the main process, and
        // requires exactly IMPORTANCE_FOREGROUND. A visible but non-foreground state therefore
        // returns false.
        val process = processes.firstOrNull { it.processName == packageName }
        return process != null &&
            process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    private fun stopFoodIncomingOrder(orderId: Int) {
        // Each step has its own runCatching, so a failed service start still lets the notification
        // cancel run.
        runCatching {
            val stopIntent = Intent(this, FoodNewOrderRingingService::class.java).apply {
                action = "food_order_ringing_stop"
                putExtra("food_order_id", orderId)
            }
            // A plain startService call, not a foreground start, carries the stop action. It can
            // throw when the app is in the background, and the wrapper swallows that.
            startService(stopIntent)
        }
        runCatching {
            // Uses the same base-plus-order id the food_order_new branch assigns, so these two
            // places must keep the same formula.
            NotificationManagerCompat.from(this).cancel(FOOD_NOTIFICATION_BASE + orderId)
        }
    }

    // Repairs UTF-8 text that was mis-decoded as windows-1251, keeping whichever variant has more Cyrillic
    private fun sanitizePushText(value: String): String {
        val normalized = value.trim()
        // Fast path: only text with at least two consecutive pattern matches is re-decoded, and
        // everything else comes back just trimmed.
        if (normalized.isBlank() || !MOJIBAKE_PATTERN.containsMatchIn(normalized)) {
            return normalized
        }
        // Encodes the characters back to windows-1251 bytes and reads those bytes as UTF-8. A
        // thrown error becomes an empty string and falls back to the original.
        val repaired = runCatching {
            normalized.toByteArray(WINDOWS_1251).toString(Charsets.UTF_8).trim()
        }.getOrNull().orEmpty()
        if (repaired.isBlank()) return normalized
        // Ties go to the repaired text. If re-decoding loses Cyrillic letters, the input was
        // probably not mis-decoded and is kept.
        return if (countCyrillic(repaired) >= countCyrillic(normalized)) repaired else normalized
    }

    private fun countCyrillic(value: String): Int {
        // Counts characters in the Cyrillic (U+0400–U+04FF) and Cyrillic Supplement
        // (U+0500–U+052F) blocks.
        return value.count { it.code in 0x0400..0x04FF || it.code in 0x0500..0x052F }
    }

    companion object {
        /**
         * Offset added to the order id to form each food order's notification id, shared by the
         * ringing start and the cancel.
         */
        private const val FOOD_NOTIFICATION_BASE = 90_000
        private const val TAG = "SelnenixFcmService"
        private val WINDOWS_1251: Charset = Charset.forName("windows-1251")
        /**
         * Matches two or more back-to-back pairs, each made of one of the four listed lead
         * characters followed by any single character.
         */
        private val MOJIBAKE_PATTERN = Regex("(?:Р.|С.|Ð.|Ñ.){2,}")
    }
}
