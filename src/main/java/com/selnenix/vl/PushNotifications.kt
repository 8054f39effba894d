/*
 * Creates four notification channels on Android 8.0 and later, and reports whether the app may
 * post notifications, whether each high-importance channel is on, and whether full-screen intents
 * are allowed. One channel is created at default importance. The other three use high importance,
 * public lock-screen visibility, vibration and a sound with ringtone usage. The channel checks
 * look channels up by the same ID constants, and they return false for a channel that does not
 * exist yet, so ensureDefaultChannel must run before their answers mean anything.
 */
package com.selnenix.vl

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PushNotifications {
    const val DEFAULT_CHANNEL_ID = "default"
    const val DEFAULT_CHANNEL_NAME = "Основные уведомления"
    const val DEFAULT_CHANNEL_DESCRIPTION = "Уведомления приложения Selnenix VL"

    const val COURIER_OFFER_CHANNEL_ID = "courier_offer"
    const val COURIER_OFFER_CHANNEL_NAME = "Курьерские офферы"
    const val COURIER_OFFER_CHANNEL_DESCRIPTION = "Срочные предложения по доставке"
    /**
     * The suffix is part of the channel ID; the system treats a different ID as a separate channel
     * rather than an update of this one.
     */
    const val FOOD_ORDER_CHANNEL_ID = "food_incoming_order_v1"
    const val FOOD_ORDER_CHANNEL_NAME = "Новые заказы витрины"
    const val FOOD_ORDER_CHANNEL_DESCRIPTION = "Срочные входящие заказы Food"
    const val OPERATOR_TOPUP_CHANNEL_ID = "operator_topup_incoming_v1"
    const val OPERATOR_TOPUP_CHANNEL_NAME = "Пополнения через оператора"
    const val OPERATOR_TOPUP_CHANNEL_DESCRIPTION = "Срочные заявки на пополнение баланса"

    fun ensureDefaultChannel(context: Context) {
        // Channels exist only from API 26; on older versions there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        // A channel that already exists is fetched and passed back as is, so the apply block
        // configures it only on first creation; re-registering an existing ID keeps the user's
        // importance, sound and vibration choices.
        val defaultChannel = manager.getNotificationChannel(DEFAULT_CHANNEL_ID) ?: NotificationChannel(
            DEFAULT_CHANNEL_ID,
            DEFAULT_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = DEFAULT_CHANNEL_DESCRIPTION
        }
        manager.createNotificationChannel(defaultChannel)

        val courierOfferChannel = manager.getNotificationChannel(COURIER_OFFER_CHANNEL_ID) ?: NotificationChannel(
            COURIER_OFFER_CHANNEL_ID,
            COURIER_OFFER_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = COURIER_OFFER_CHANNEL_DESCRIPTION
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            // Android reads alternating off/on durations in ms: no delay, 260 on, 120 off, 260 on,
            // played once.
            vibrationPattern = longArrayOf(0L, 260L, 120L, 260L)
            // Courier offers use the default notification sound, while the food and top-up
            // channels use the default ringtone; all three tag the sound with ringtone usage.
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        manager.createNotificationChannel(courierOfferChannel)

        val foodOrderChannel = manager.getNotificationChannel(FOOD_ORDER_CHANNEL_ID) ?: NotificationChannel(
            FOOD_ORDER_CHANNEL_ID,
            FOOD_ORDER_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = FOOD_ORDER_CHANNEL_DESCRIPTION
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            vibrationPattern = longArrayOf(0L, 400L, 250L, 400L)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        manager.createNotificationChannel(foodOrderChannel)

        val operatorTopupChannel = manager.getNotificationChannel(OPERATOR_TOPUP_CHANNEL_ID) ?: NotificationChannel(
            OPERATOR_TOPUP_CHANNEL_ID,
            OPERATOR_TOPUP_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = OPERATOR_TOPUP_CHANNEL_DESCRIPTION
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            // Three 500 ms pulses with 220 ms gaps, against two pulses on the other urgent
            // channels.
            vibrationPattern = longArrayOf(0L, 500L, 220L, 500L, 220L, 500L)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        manager.createNotificationChannel(operatorTopupChannel)
    }

    fun canPostNotifications(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions count
        // as granted and only the app-level switch below decides.
        val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        // Catches the user turning off all of the app's notifications in system settings, which
        // can happen even with the permission granted.
        val androidNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        return permissionGranted && androidNotificationsEnabled
    }

    fun isCourierOfferChannelEnabled(context: Context): Boolean {
        // Before API 26 there are no per-channel switches, so the channel counts as on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        // A channel not yet created by ensureDefaultChannel, or one that was deleted, reads as
        // disabled.
        val channel = manager.getNotificationChannel(COURIER_OFFER_CHANNEL_ID) ?: return false
        // Any importance above NONE, including LOW or MIN set by the user, counts as enabled; only
        // a blocked channel returns false.
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun isFoodOrderChannelEnabled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        val channel = manager.getNotificationChannel(FOOD_ORDER_CHANNEL_ID) ?: return false
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun isOperatorTopupChannelEnabled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        val channel = manager.getNotificationChannel(OPERATOR_TOPUP_CHANNEL_ID) ?: return false
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun canUseFullScreenIntent(context: Context): Boolean {
        // The full-screen intent check exists only from API 34; earlier versions report true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        return manager.canUseFullScreenIntent()
    }
}
