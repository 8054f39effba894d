/*
 * Builds a push-delivery health report for courier offers. snapshot reads notification permission,
 * the offer channel, full-screen permission, this phone's push registration for the user, power
 * and background restrictions, and the last successful fallback poll. It turns each of these into
 * a titled item with a level and, where the user can fix it, a settings action. The worst item
 * level becomes the overall level and picks the summary. The UI can pass an item's action to
 * openSettings, which opens the matching system screen and falls back to the app details screen.
 */
package com.selnenix.vl

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.text.DateFormat
import java.util.Date

object CourierPushHealth {
    private const val PREFS_NAME = "courier_push_health"
    private const val PREF_LAST_FALLBACK_POLL_OK_MS = "last_fallback_poll_ok_ms"
    /**
     * How old, in milliseconds, the last successful fallback poll may be while online before the
     * fallback item drops to WARNING.
     */
    private const val FALLBACK_HEALTH_WINDOW_MS = 35_000L

    fun snapshot(context: Context, userId: Int, isOnline: Boolean): CourierPushHealthSnapshot {
        val appContext = context.applicationContext
        val appNotificationsOk = PushNotifications.canPostNotifications(appContext)
        val channelOk = PushNotifications.isCourierOfferChannelEnabled(appContext)
        val fullScreenOk = PushNotifications.canUseFullScreenIntent(appContext)
        val registration = PushTokenRegistrar.readHealthSnapshot(appContext, userId.toLong())
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val powerSaveOn = powerManager?.isPowerSaveMode == true
        val batteryOptimizationIgnored = powerManager?.isIgnoringBatteryOptimizations(appContext.packageName) == true
        // isBackgroundRestricted exists only from API 28, so older devices are treated as not
        // restricted.
        val backgroundRestricted = if (Build.VERSION.SDK_INT >= 28) {
            activityManager?.isBackgroundRestricted == true
        } else {
            false
        }

        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // This value is only read here. A stored 0 means no success was ever recorded, so while
        // online its age equals the whole current time and the check fails.
        val lastFallbackPollOkMs = prefs.getLong(PREF_LAST_FALLBACK_POLL_OK_MS, 0L)
        // While online, the fallback poll counts as working only if it succeeded recently.
        val fallbackFresh = !isOnline || System.currentTimeMillis() - lastFallbackPollOkMs <= FALLBACK_HEALTH_WINDOW_MS

        val items = mutableListOf<CourierPushHealthItem>()
        items += CourierPushHealthItem(
            title = "Уведомления приложения",
            detail = if (appNotificationsOk) "Разрешены" else "Отключены в настройках телефона",
            level = if (appNotificationsOk) CourierPushHealthLevel.READY else CourierPushHealthLevel.BLOCKED,
            action = if (appNotificationsOk) null else CourierPushHealthAction.APP_NOTIFICATIONS
        )
        items += CourierPushHealthItem(
            title = "Канал «Курьерские офферы»",
            detail = if (channelOk) "Включён" else "Отключён — офферы не будут показаны",
            level = if (channelOk) CourierPushHealthLevel.READY else CourierPushHealthLevel.BLOCKED,
            action = if (channelOk) null else CourierPushHealthAction.OFFER_CHANNEL
        )
        items += CourierPushHealthItem(
            title = "Push на этом телефоне",
            detail = when {
                !registration.registeredForUser -> "Телефон не зарегистрирован для текущего аккаунта"
                // A stored time of 0 or less is treated as unknown, so only the bare status is
                // shown.
                registration.lastRegisteredAtMs > 0L -> "Зарегистрирован ${formatTime(registration.lastRegisteredAtMs)}"
                else -> "Зарегистрирован"
            },
            level = if (registration.registeredForUser) CourierPushHealthLevel.READY else CourierPushHealthLevel.BLOCKED
        )
        // Order decides the case: power save on with optimizations ignored still gives BLOCKED,
        // ignored optimizations alone give READY, and anything else gives WARNING.
        val batteryLevel = when {
            backgroundRestricted || powerSaveOn -> CourierPushHealthLevel.BLOCKED
            batteryOptimizationIgnored -> CourierPushHealthLevel.READY
            else -> CourierPushHealthLevel.WARNING
        }
        items += CourierPushHealthItem(
            title = "Работа в фоне и батарея",
            detail = when {
                backgroundRestricted -> "Фоновая работа ограничена системой"
                powerSaveOn -> "На телефоне включено энергосбережение"
                batteryOptimizationIgnored -> "Без ограничений"
                else -> "Стандартная оптимизация — лучше разрешить работу без ограничений"
            },
            level = batteryLevel,
            action = if (batteryLevel == CourierPushHealthLevel.READY) null else CourierPushHealthAction.BATTERY
        )
        // The full-screen item is added only on API 34 and up. A refusal only warns, since a
        // normal notification is still shown.
        if (Build.VERSION.SDK_INT >= 34) {
            items += CourierPushHealthItem(
                title = "Показ оффера поверх экрана",
                detail = if (fullScreenOk) "Разрешён" else "Запрещён — останется обычное уведомление",
                level = if (fullScreenOk) CourierPushHealthLevel.READY else CourierPushHealthLevel.WARNING,
                action = if (fullScreenOk) null else CourierPushHealthAction.FULL_SCREEN
            )
        }
        // Offline, the fallback is reported READY, and only online with a stale poll gives
        // WARNING. Neither this item nor the registration item carries an action.
        items += CourierPushHealthItem(
            title = "Резервный канал",
            detail = when {
                !isOnline -> "Включится автоматически вместе с линией"
                fallbackFresh -> "Работает"
                else -> "Запускается или нет связи с сервером"
            },
            level = if (isOnline && !fallbackFresh) CourierPushHealthLevel.WARNING else CourierPushHealthLevel.READY
        )

        // The overall level is the worst item level, so one BLOCKED item outweighs any number of
        // warnings.
        val level = when {
            items.any { it.level == CourierPushHealthLevel.BLOCKED } -> CourierPushHealthLevel.BLOCKED
            items.any { it.level == CourierPushHealthLevel.WARNING } -> CourierPushHealthLevel.WARNING
            else -> CourierPushHealthLevel.READY
        }
        val summary = when (level) {
            CourierPushHealthLevel.READY -> if (isOnline) "Push и резервный канал работают" else "Push готов к получению офферов"
            CourierPushHealthLevel.WARNING -> "Есть рекомендации по настройке телефона"
            CourierPushHealthLevel.BLOCKED -> "Обнаружены настройки, мешающие доставке офферов"
        }
        // isReady is true for WARNING as well as READY, and only BLOCKED makes it false.
        return CourierPushHealthSnapshot(
            isReady = level != CourierPushHealthLevel.BLOCKED,
            summary = summary,
            level = level,
            items = items
        )
    }

    /**
     * Maps each action to its system settings screen. The OFFER_CHANNEL and FULL_SCREEN cases use
     * the app details screen on API levels below their dedicated screens.
     */
    fun openSettings(context: Context, action: CourierPushHealthAction) {
        val packageUri = Uri.parse("package:${context.packageName}")
        val intent = when (action) {
            CourierPushHealthAction.APP_NOTIFICATIONS -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            }
            CourierPushHealthAction.OFFER_CHANNEL -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, "courier_offer")
                }
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
            }
            CourierPushHealthAction.BATTERY -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            CourierPushHealthAction.FULL_SCREEN -> if (Build.VERSION.SDK_INT >= 34) {
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
            }
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ACTIVITY_NEW_TASK, added to every intent, lets this start from a non-activity
        // context. If the start throws, for example when no activity handles the intent, the app
        // details screen is tried instead. A failure there is kept in the discarded Result and not
        // rethrown.
        runCatching { context.startActivity(intent) }
            .recoverCatching {
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
    }

    /**
     * Formats in short date and time styles using the default locale and time zone.
     */
    private fun formatTime(timestampMs: Long): String {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(timestampMs))
    }
}
