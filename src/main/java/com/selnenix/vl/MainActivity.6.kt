/*
 * Turns an opened push-notification intent into navigation: either a route stored in Compose state
 * or a directly started activity. handlePushNavigationIntent reads the notification type from the
 * plain extra or its "gcm.notification."-prefixed twin, normalizes it, and parses every id the
 * branches might need up front. A single when then picks the first matching branch. Most branches
 * finish the same way: navigate, record a "deeplink_opened" event, and remove the extras they
 * used. Because of that removal, running the method again on the same intent finds a blank type
 * and stops early. Public delivery codes are the one asynchronous case: they are resolved on the
 * IO dispatcher, and the result is applied only if the signed-in user has not changed.
 */
package com.selnenix.vl

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.selnenix.vl.courier.CourierJobEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts push-driven navigation. Some targets are expressed as an AppRoute in pendingRoute for
 * composed UI to act on, and others are launched immediately as separate activities.
 */
class MainActivity : AppCompatActivity() {

    /** Экран из push-уведомления. */
    internal val pendingRoute: MutableState<AppRoute?> = mutableStateOf(null)

    /**
     * Dispatches one intent to at most one destination. Every branch ends in return, and the when
     * is the last statement, so the method does nothing after the first branch that matches.
     */
    private fun handlePushNavigationIntent(sourceIntent: Intent?) {
        // A null intent or an intent without extras means there is nothing to route, so both cases
        // return without side effects.
        val intent = sourceIntent ?: return
        val extras = intent.extras ?: return
        // Prefers the plain "type" key and falls back to the prefixed key, then to an empty
        // string, before trimming and lowercasing. For example, " Courier_Task " becomes
        // "courier_task" and matches the courier_task branch.
        val type = (extras.getString("type")
            ?: extras.getString("gcm.notification.type")
            ?: "").trim().lowercase()
        // A missing type, or one already cleared by an earlier pass over the same intent, ends
        // handling here.
        if (type.isBlank()) return
        // app_update is handled before any id parsing, and only its type extra is cleared before
        // the update flow opens.
        if (type == "app_update") {
            clearPushIntentExtras(intent, "type")
            openUpdateFlowFromPush()
            return
        }
        // All ids are parsed eagerly whatever the type. Each branch then requires only the ones it
        // needs with != null checks, and a branch whose id is missing falls through to later
        // conditions.
        val rideId = parsePushRideId(extras)
        val responseId = parsePushResponseId(extras)
        val directoryListingId = parsePushListingId(extras)
        val communityPostId = parsePushPostId(extras)
        val communityCommentId = parsePushCommentId(extras)
        val courierRequestId = parsePushRequestId(extras)
        val foodOrderPushId = parsePushFoodOrderId(extras)
        val foodOrgPushId = parsePushOrganizationId(extras)
        val courierChatMessageId = parsePushMessageId(extras)
        val courierNewsId = parsePushCourierNewsId(extras)
        val courierTaskId = parsePushCourierTaskId(extras)
        val courierOfferTimeoutSeconds = parsePushOfferTimeoutSeconds(extras)
        val courierOfferExpiresAt = parsePushOfferExpiresAt(extras)
        // Captured once so that every route built below carries the same user id. The asynchronous
        // delivery path compares against this snapshot after its request returns.
        val currentUserId = resolveCurrentUserId()
        val publicPushType = type

        // Every type except the public delivery ones records "push_opened" before branch
        // selection, including types that later end in the fallback branch.
        if (publicPushType !in PUBLIC_DELIVERY_PUSH_TYPES) {
            trackCommunityPushEventAsync(
                eventType = "push_opened",
                pushType = publicPushType,
                postId = communityPostId,
                commentId = communityCommentId,
                source = "main_intent",
            )
        }

        when {
            // Публичные типы доставки: заявка ищется по коду смарт-заказа.
            publicPushType in PUBLIC_DELIVERY_PUSH_TYPES -> {
                // Reads the public code from the plain key first, then from the prefixed key.
                val publicCode = extras.getString("public_code")
                    ?: extras.getString("gcm.notification.public_code")
                // The extras are cleared before the code is validated, so a push that fails the
                // checks below is still consumed and will not be retried on this intent.
                clearPushIntentExtras(intent, "type", "public_code", "smart_order_event")
                // Requires a positive user id and a code that fully matches SMART_ORDER_CODE. If
                // either check fails the branch ends without navigation. Since the when has
                // already matched, no later branch or the fallback runs.
                if (currentUserId > 0 && publicCode != null && SMART_ORDER_CODE.matches(publicCode)) {
                    // Only smart_order_number opens the courier side. The other public delivery
                    // types open the customer courier-call screen.
                    val courier = publicPushType == "smart_order_number"
                    // Runs in lifecycleScope, so the lookup is cancelled with the activity's
                    // lifecycle. The network call itself is moved to Dispatchers.IO, while the
                    // route assignment and toast below run back on the launching context.
                    lifecycleScope.launch {
                        val requestId = try {
                            withContext(Dispatchers.IO) {
                                requestPushTarget(
                                    courier,
                                    publicPushType,
                                    currentUserId,
                                    publicCode,
                                )
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that lifecycle teardown stops the
                            // coroutine instead of being treated as a failed lookup.
                            throw e
                        } catch (e: Exception) {
                            // Any other failure is reduced to null, so an exception and a lookup
                            // that finds no request lead to the same toast.
                            null
                        }
                        // Пользователь мог смениться, пока шёл запрос.
                        if (resolveCurrentUserId() != currentUserId) return@launch
                        // A null request id, from either the lookup or a caught exception, only
                        // shows a short toast and leaves pendingRoute unchanged.
                        if (requestId == null) {
                            Toast.makeText(
                                this@MainActivity,
                                "Доставка недоступна. Проверьте соединение и актуальный статус.",
                                Toast.LENGTH_SHORT,
                            ).show()
                        } else {
                            if (courier) {
                                // Opens the courier cabinet with the request task overlay, hinted
                                // at the resolved request id.
                                pendingRoute.value = AppRoute.CourierCabinet(
                                    userId = currentUserId,
                                    showCourierRequestTaskOverlay = true,
                                    requestIdHint = requestId,
                                )
                                // Asks for courier job data for this request to be refreshed
                                // alongside the navigation.
                                CourierJobEvents.requestRefresh(requestId)
                            } else {
                                pendingRoute.value = AppRoute.CourierCall(
                                    userId = currentUserId,
                                    requestIdHint = requestId,
                                )
                            }
                        }
                    }
                    // Returns right after launching, so the route is assigned later, when the
                    // coroutine resumes, not during this call.
                    return
                }
            }
            // Matches any type with this prefix, but only with a listing id. A prefixed type
            // without an id passes through the later conditions and usually reaches the fallback.
            publicPushType.startsWith("directory_listing_") && directoryListingId != null -> {
                pendingRoute.value = AppRoute.Directory(openListingId = directoryListingId)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_directory_detail",
                )
                // Both the plain and the prefixed copies of each consumed key are removed, because
                // the parsers above may have read either one.
                intent.removeExtra("type")
                intent.removeExtra("listing_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.listing_id")
                return
            }
            // Opens directory moderation even without a listing id. In that case the focus id
            // becomes 0.
            publicPushType == "directory_moderation" -> {
                pendingRoute.value = AppRoute.Directory(
                    moderationFocusListingId = directoryListingId ?: 0,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_directory_moderation",
                )
                intent.removeExtra("type")
                intent.removeExtra("listing_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.listing_id")
                return
            }
            publicPushType == "community_moderation_post_submitted" && communityPostId != null -> {
                // Community moderation is a separate activity started directly, not a route in
                // pendingRoute.
                val moderationIntent = Intent(this, CommunityModerationActivity::class.java).apply {
                    putExtra("community_moderation_post_id", communityPostId)
                }
                startActivity(moderationIntent)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    postId = communityPostId,
                    source = "main_community_moderation",
                )
                intent.removeExtra("type")
                intent.removeExtra("post_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.post_id")
                return
            }
            publicPushType == "community_post_new_comment" && communityPostId != null -> {
                // Post text and author are passed as empty strings, so the comments screen gets
                // only ids from the push. The focus comment extra is added only when the push
                // carried one.
                val openComments = Intent(this, CommunityPostCommentsComposeActivity::class.java).apply {
                    putExtra("community_post_id", communityPostId)
                    putExtra("community_post_text", "")
                    putExtra("community_post_author", "")
                    if (communityCommentId != null) {
                        putExtra("community_focus_comment_id", communityCommentId)
                    }
                }
                startActivity(openComments)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    postId = communityPostId,
                    commentId = communityCommentId,
                    source = "main_community_comments",
                )
                intent.removeExtra("type")
                intent.removeExtra("post_id")
                intent.removeExtra("comment_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.post_id")
                intent.removeExtra("gcm.notification.comment_id")
                return
            }
            publicPushType == "community_post_published" && communityPostId != null -> {
                startActivity(
                    Intent(this, CommunityComposeActivity::class.java).apply {
                        putExtra("extra_open_post_id", communityPostId)
                    },
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    postId = communityPostId,
                    source = "main_community_feed",
                )
                intent.removeExtra("type")
                intent.removeExtra("post_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.post_id")
                return
            }
            // These four courier profile and invite types need no id. They open the cabinet with
            // default options for the current user.
            publicPushType == "courier_urgent_offline_invite" ||
                publicPushType == "courier_profile_approved" ||
                publicPushType == "courier_profile_blocked" ||
                publicPushType == "courier_profile_suspended" -> {
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_cabinet",
                )
                intent.removeExtra("type")
                intent.removeExtra("gcm.notification.type")
                return
            }
            // City news reuses the value parsed by parsePushCourierNewsId and opens a standalone
            // news screen. Unlike most branches, it records no deeplink event.
            publicPushType == "city_news" && courierNewsId != null -> {
                val newsIntent = Intent(this, NewsDetailActivity::class.java).apply {
                    putExtra("extra_news_id", courierNewsId)
                }
                startActivity(newsIntent)
                intent.removeExtra("type")
                intent.removeExtra("news_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.news_id")
                return
            }
            // Courier news stays inside the cabinet route, passing the news id as a hint rather
            // than opening the news screen.
            publicPushType == "courier_news" && courierNewsId != null -> {
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                    newsIdHint = courierNewsId,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_news",
                )
                intent.removeExtra("type")
                intent.removeExtra("news_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.news_id")
                return
            }
            // Requires both a news id and an organization id. If either is missing, this type
            // falls through to the fallback.
            publicPushType == "technical_point_news" && courierNewsId != null && foodOrgPushId != null -> {
                val newsIntent = Intent(this, FoodSellerNewsDetailActivity::class.java).apply {
                    putExtra("food_user_id", currentUserId)
                    putExtra("food_organization_id", foodOrgPushId)
                    putExtra("food_seller_news_id", courierNewsId)
                }
                startActivity(newsIntent)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_technical_point_news",
                )
                intent.removeExtra("type")
                intent.removeExtra("news_id")
                intent.removeExtra("organization_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.news_id")
                intent.removeExtra("gcm.notification.organization_id")
                return
            }
            publicPushType == "courier_photo_check_required" ||
                publicPushType == "courier_photo_check_rejected" -> {
                // Both "required" and "rejected" photo-check pushes open the cabinet with the
                // photo-check sheet already shown.
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                    openPhotoCheckSheet = true,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_photo_check",
                )
                intent.removeExtra("type")
                intent.removeExtra("gcm.notification.type")
                return
            }
            publicPushType == "courier_photo_check_shift_closed" ||
                publicPushType == "courier_photo_check_approved" ||
                publicPushType == "courier_photo_check_overdue" -> {
                // The remaining photo-check outcomes open the cabinet without the sheet, even
                // though they record the same event source as the branch above.
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_photo_check",
                )
                intent.removeExtra("type")
                intent.removeExtra("gcm.notification.type")
                return
            }
            publicPushType == "courier_task" && courierTaskId != null -> {
                // Opens the cabinet with the task from the push selected through openTaskId.
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                    openTaskId = courierTaskId,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_task",
                )
                intent.removeExtra("type")
                intent.removeExtra("task_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.task_id")
                return
            }
            // Both types require a request id and lead to the same cabinet overlay. Only the robot
            // notification also checks who the push is addressed to.
            publicPushType in setOf(
                "courier_robot_notification",
                "courier_delivery_link_opened",
            ) && courierRequestId != null -> {
                // Уведомление робота открывается только у адресата.
                if (publicPushType == "courier_robot_notification") {
                    // A missing or non-numeric target becomes null, which never equals an Int user
                    // id. Such a push is therefore dropped too.
                    val targetUserId = extras.getString("target_user_id")?.toIntOrNull()
                    // For example, target "42" with current user 7 returns here without
                    // navigation, after removing only the plain type and request_id extras.
                    if (targetUserId != currentUserId) {
                        intent.removeExtra("type")
                        intent.removeExtra("request_id")
                        return
                    }
                }
                // Same cabinet overlay and refresh as the courier public delivery path, but the
                // request id comes straight from the push, and no deeplink event is recorded.
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                    showCourierRequestTaskOverlay = true,
                    requestIdHint = courierRequestId,
                )
                CourierJobEvents.requestRefresh(courierRequestId)
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                return
            }
            publicPushType == "courier_request_new_offer" && courierRequestId != null -> {
                // The incoming-offer screen always receives the request id. The timeout and expiry
                // extras are added only when present, with a blank expiry treated as absent.
                val offerIntent = Intent(this, CourierIncomingOfferActivity::class.java).apply {
                    putExtra("courier_request_id", courierRequestId)
                    if (courierOfferTimeoutSeconds != null) {
                        putExtra("courier_offer_timeout_seconds", courierOfferTimeoutSeconds)
                    }
                    if (!courierOfferExpiresAt.isNullOrBlank()) {
                        putExtra("courier_offer_expires_at", courierOfferExpiresAt)
                    }
                }
                startActivity(offerIntent)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_offer",
                )
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("offer_timeout_seconds")
                intent.removeExtra("offer_expires_at")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                intent.removeExtra("gcm.notification.offer_timeout_seconds")
                intent.removeExtra("gcm.notification.offer_expires_at")
                return
            }
            // Any errand_-prefixed type matches, with or without ids. The tab comes from
            // parsePushErrandCourierMode, which receives the type, and the request hint from
            // parsePushErrandId. No deeplink event is recorded.
            publicPushType.startsWith("errand_") -> {
                val errId = parsePushErrandCourierMode(
                    extras,
                    publicPushType,
                )
                pendingRoute.value = AppRoute.Errands(
                    userId = currentUserId,
                    openTab = errId,
                    requestIdHint = parsePushErrandId(extras),
                )
                intent.removeExtra("type")
                intent.removeExtra("errand_id")
                intent.removeExtra("role")
                intent.removeExtra("gcm.notification.role")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.errand_id")
                return
            }
            (publicPushType == "courier_request_accepted" ||
                publicPushType == "courier_request_delivered" ||
                publicPushType == "courier_request_canceled") && courierRequestId != null -> {
                // All three request outcomes open the customer courier-call screen. Only a
                // cancellation also asks that screen to open its cancel confirmation.
                pendingRoute.value = AppRoute.CourierCall(
                    userId = currentUserId,
                    requestIdHint = courierRequestId,
                    openCancelConfirmation = publicPushType == "courier_request_canceled",
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_request",
                )
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                return
            }
            (publicPushType == "courier_storefront_request_accepted" ||
                publicPushType == "courier_storefront_request_to_pickup" ||
                publicPushType == "courier_storefront_request_delivered"
                ) && courierRequestId != null && foodOrgPushId != null -> {
                // The organization name is looked up in the current UI state's storefront choices
                // by organization id, and becomes an empty string if no choice matches.
                val orgName = viewModel.uiState.value.storefrontChoices
                    .firstOrNull { it.organizationId == foodOrgPushId }
                    ?.organizationName
                    .orEmpty()
                // Storefront delivery updates open the seller deliveries screen focused on the
                // request, so both the request id and the organization id are required.
                val brokerIntent = Intent(this, FoodSellerDeliveriesActivity::class.java).apply {
                    putExtra("food_user_id", currentUserId)
                    putExtra("food_organization_id", foodOrgPushId)
                    putExtra("food_organization_name", orgName)
                    putExtra("food_seller_deliveries_open_request_id", courierRequestId)
                }
                startActivity(brokerIntent)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_storefront_courier_request",
                )
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("organization_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                intent.removeExtra("gcm.notification.organization_id")
                return
            }
            // A new food order goes to the seller's order detail and needs both ids. The
            // organization name is resolved the same way as in the storefront branch.
            publicPushType == "food_order_new" && foodOrderPushId != null && foodOrgPushId != null -> {
                val orgName = viewModel.uiState.value.storefrontChoices
                    .firstOrNull { it.organizationId == foodOrgPushId }
                    ?.organizationName
                    .orEmpty()
                startActivity(
                    Intent(this, FoodSellerOrderDetailActivity::class.java).apply {
                        putExtra("food_user_id", currentUserId)
                        putExtra("food_organization_id", foodOrgPushId)
                        putExtra("food_organization_name", orgName)
                        putExtra("food_seller_order_id", foodOrderPushId)
                    },
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_food_order_new",
                )
                intent.removeExtra("type")
                intent.removeExtra("order_id")
                intent.removeExtra("organization_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.order_id")
                intent.removeExtra("gcm.notification.organization_id")
                return
            }
            publicPushType == "food_order_updated" && foodOrderPushId != null -> {
                // Order updates are meant for the customer side, so they use a route instead of a
                // seller activity.
                pendingRoute.value = AppRoute.FoodCustomer(
                    userId = currentUserId,
                    openFoodOrderId = foodOrderPushId,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_food_order_updated",
                )
                // The order id may have arrived under "order_id" or "food_order_id", so both keys
                // are removed in plain and prefixed form.
                intent.removeExtra("type")
                intent.removeExtra("order_id")
                intent.removeExtra("food_order_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.order_id")
                intent.removeExtra("gcm.notification.food_order_id")
                return
            }
            publicPushType == "courier_chat_message" && courierRequestId != null -> {
                startActivity(
                    Intent(this, CourierRequestChatActivity::class.java).apply {
                        putExtra("courier_chat_user_id", currentUserId)
                        putExtra("courier_chat_request_id", courierRequestId)
                        // A missing message id is passed as 0 instead of leaving the extra out, so
                        // the chat always receives a focus value.
                        putExtra("courier_chat_focus_message_id", courierChatMessageId ?: 0)
                    },
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_chat",
                )
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("message_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                intent.removeExtra("gcm.notification.message_id")
                return
            }
            // Same chat screen as above, marked with the "storefront" chat kind. The two branches
            // differ only in that extra and the event source.
            publicPushType == "courier_storefront_chat_message" && courierRequestId != null -> {
                startActivity(
                    Intent(this, CourierRequestChatActivity::class.java).apply {
                        putExtra("courier_chat_user_id", currentUserId)
                        putExtra("courier_chat_request_id", courierRequestId)
                        putExtra("courier_chat_focus_message_id", courierChatMessageId ?: 0)
                        putExtra("courier_chat_kind", "storefront")
                    },
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_storefront_chat",
                )
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("message_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                intent.removeExtra("gcm.notification.message_id")
                return
            }
            // Four carpool types share one activity, and all of them require a ride id. The
            // extra_open_source value records which push led there.
            publicPushType == "carpool_promo" ||
                publicPushType == "carpool_response_incoming" ||
                publicPushType == "carpool_response_decision" ||
                publicPushType == "carpool_response_completed_rate_driver" -> {
                val carpoolIntent = Intent(this, CarpoolActivity::class.java)
                when (publicPushType) {
                    "carpool_response_decision", "carpool_response_completed_rate_driver" -> {
                        // Without a ride id the method returns before starting the activity or
                        // clearing extras.
                        if (rideId == null) return
                        carpoolIntent.putExtra("extra_open_ride_id", rideId)
                        carpoolIntent.putExtra(
                            "extra_open_source",
                            if (publicPushType == "carpool_response_completed_rate_driver") {
                                "push_carpool_response_completed_rate_driver_main"
                            } else {
                                "push_carpool_response_decision_main"
                            },
                        )
                    }
                    else -> {
                        if (rideId == null) return
                        carpoolIntent.putExtra("extra_open_ride_id", rideId)
                        // For example, carpool_response_incoming gives
                        // "push_carpool_response_main", and carpool_promo gives
                        // "push_carpool_promo_main".
                        carpoolIntent.putExtra(
                            "extra_open_source",
                            if (publicPushType == "carpool_response_incoming") "push_carpool_response_main"
                            else "push_carpool_promo_main",
                        )
                    }
                }
                // The response id is optional and is forwarded only when the push carried one.
                if (responseId != null) {
                    carpoolIntent.putExtra("extra_open_response_id", responseId)
                }
                // The action is normalized the same way as the type, and is forwarded only when it
                // is not blank.
                val action = (extras.getString("action")
                    ?: extras.getString("gcm.notification.action")
                    ?: "")
                    .trim()
                    .lowercase()
                if (action.isNotBlank()) {
                    carpoolIntent.putExtra("extra_open_action", action)
                }
                startActivity(carpoolIntent)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_carpool",
                )
                intent.removeExtra("type")
                intent.removeExtra("ride_id")
                intent.removeExtra("response_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.ride_id")
                intent.removeExtra("gcm.notification.response_id")
                intent.removeExtra("action")
                intent.removeExtra("gcm.notification.action")
                return
            }
            else -> {
                // Reached by unknown types and by known types whose required ids were missing. The
                // type and ids are recorded as "deeplink_fallback", and the extras are left in
                // place. Public delivery types never get here, because their branch matches even
                // when validation fails.
                trackCommunityPushEventAsync(
                    eventType = "deeplink_fallback",
                    pushType = publicPushType,
                    postId = communityPostId,
                    commentId = communityCommentId,
                    source = "main_unknown_type",
                )
                return
            }
        }
    }
}
