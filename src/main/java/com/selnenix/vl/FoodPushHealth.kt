/*
 * Turns the device's notification, channel, push-registration, battery and full-screen settings
 * into a list of graded items with an overall level, and opens the settings screen for any item
 * that offers a fix. snapshot reads each state once, builds one item per check, then derives the
 * overall level from the worst item. openSettings maps an item's action to a settings intent and
 * falls back to the app details screen when that intent cannot be built or started. The two
 * methods share no state, so they can be called in any order.
 */
package com.selnenix.vl

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object FoodPushHealth {
    /**
     * userId arrives as Int and is widened to Long for the registrar lookup. The battery item is
     * added on every version, while the full-screen item is added only on Android 14 and later, so
     * the list holds four or five items.
     */
    fun snapshot(context: Context, userId: Int): FoodPushHealthSnapshot {
        val appContext = context.applicationContext
        val notificationsAllowed = PushNotifications.canPostNotifications(appContext)
        val channelAllowed = PushNotifications.isFoodOrderChannelEnabled(appContext)
        val fullScreenAllowed = PushNotifications.canUseFullScreenIntent(appContext)
        val registration = PushTokenRegistrar.readHealthSnapshot(appContext, userId.toLong())
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // isBackgroundRestricted exists only from Android 9, so older versions count as not
        // restricted. A null service also reads as false through the == true checks, for both
        // managers.
        val backgroundRestricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            activityManager?.isBackgroundRestricted == true
        val powerSave = powerManager?.isPowerSaveMode == true
        val batteryUnrestricted = powerManager?.isIgnoringBatteryOptimizations(appContext.packageName) == true

        val items = buildList {
            add(
                FoodPushHealthItem(
                    title = "Уведомления приложения",
                    detail = if (notificationsAllowed) "Разрешены" else "Отключены",
                    level = if (notificationsAllowed) FoodPushHealthLevel.READY else FoodPushHealthLevel.BLOCKED,
                    action = if (!notificationsAllowed) {
                        FoodPushHealthAction.APP_NOTIFICATIONS
                    } else {
                        null
                    }
                )
            )
            add(
                FoodPushHealthItem(
                    title = "Канал «Новые заказы витрины»",
                    detail = if (channelAllowed) "Включён" else "Отключён",
                    level = if (channelAllowed) FoodPushHealthLevel.READY else FoodPushHealthLevel.BLOCKED,
                    action = if (!channelAllowed) {
                        FoodPushHealthAction.FOOD_CHANNEL
                    } else {
                        null
                    }
                )
            )
            // This item carries no action, since there is no settings screen that registers the
            // phone.
            add(
                FoodPushHealthItem(
                    title = "Push на этом телефоне",
                    detail = if (registration.registeredForUser) {
                        "Телефон зарегистрирован"
                    } else {
                        "Телефон не зарегистрирован для аккаунта"
                    },
                    level = if (registration.registeredForUser) FoodPushHealthLevel.READY else FoodPushHealthLevel.BLOCKED
                )
            )
            add(
                FoodPushHealthItem(
                    title = "Работа в фоне и батарея",
                    detail = when {
                        backgroundRestricted -> "Фоновая работа ограничена"
                        powerSave -> "Включено энергосбережение"
                        batteryUnrestricted -> "Без ограничений"
                        else -> "Рекомендуется разрешить работу без ограничений"
                    },
                    level = when {
                        backgroundRestricted || powerSave -> FoodPushHealthLevel.BLOCKED
                        batteryUnrestricted -> FoodPushHealthLevel.READY
                        else -> FoodPushHealthLevel.WARNING
                    },
                    // Offered whenever the battery state is not fully ready
                    action = if (backgroundRestricted || powerSave || !batteryUnrestricted) {
                        FoodPushHealthAction.BATTERY
                    } else {
                        null
                    }
                )
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                add(
                    FoodPushHealthItem(
                        title = "Показ заказа поверх экрана",
                        detail = if (fullScreenAllowed) "Разрешён" else "Запрещён — останется уведомление",
                        level = if (fullScreenAllowed) FoodPushHealthLevel.READY else FoodPushHealthLevel.WARNING,
                        action = if (!fullScreenAllowed) FoodPushHealthAction.FULL_SCREEN else null
                    )
                )
            }
        }
        // The worst item wins. A single BLOCKED item makes the whole snapshot BLOCKED even if the
        // rest are READY, and WARNING is reached only when nothing is blocked.
        val level = when {
            items.any { it.level == FoodPushHealthLevel.BLOCKED } -> FoodPushHealthLevel.BLOCKED
            items.any { it.level == FoodPushHealthLevel.WARNING } -> FoodPushHealthLevel.WARNING
            else -> FoodPushHealthLevel.READY
        }
        val summary = when (level) {
            FoodPushHealthLevel.READY -> "Телефон готов принимать заказы"
            FoodPushHealthLevel.WARNING -> "Есть рекомендации по настройке"
            FoodPushHealthLevel.BLOCKED -> "Настройки мешают получать заказы"
        }
        // isReady is true for WARNING as well as READY, so recommendations alone do not mark the
        // phone as unready.
        return FoodPushHealthSnapshot(
            isReady = level != FoodPushHealthLevel.BLOCKED,
            summary = summary,
            level = level,
            items = items
        )
    }

    fun openSettings(context: Context, action: FoodPushHealthAction) {
        // Built up front because two branches reuse it and the failure handler launches it when
        // the chosen intent throws.
        val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
        }
        val intent = when (action) {
            FoodPushHealthAction.APP_NOTIFICATIONS -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            }

            FoodPushHealthAction.FOOD_CHANNEL -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    // The channel id is a literal. It has to match the id of the incoming-order
                    // channel for this screen to target that channel.
                    putExtra(Settings.EXTRA_CHANNEL_ID, "food_incoming_order_v1")
                }
            } else {
                fallback
            }

            // Opens the system-wide battery optimization list rather than a page for this package,
            // so the user has to find the app there.
            FoodPushHealthAction.BATTERY -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            // Below Android 14 this falls back to app details, though snapshot never offers this
            // action on those versions.
            FoodPushHealthAction.FULL_SCREEN -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent(
                    "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                    Uri.parse("package:${context.packageName}")
                )
            } else {
                fallback
            }
        }
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added whatever context is passed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the intent has no handler or fails to start, the app details screen is tried once. A
        // second failure is swallowed, so the caller gets no signal that nothing opened.
        runCatching { context.startActivity(intent) }
            .onFailure {
                runCatching { context.startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
    }
}
