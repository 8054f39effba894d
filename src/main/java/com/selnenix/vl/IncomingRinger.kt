package com.selnenix.vl

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * The looping ringtone (the notification sound where no ringtone is set) and the repeating
 * vibration that the incoming food order, errand offer and operator top-up services play until
 * stopped. A player that can't start leaves only the vibration.
 */
internal class IncomingRinger(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    fun start(vibrate: Boolean = true) {
        stop()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (uri != null) MediaPlayer().let { player -> runCatching {
            mediaPlayer = player.apply {
                setDataSource(context.applicationContext, uri)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                isLooping = true
                prepare()
                start()
            }
        }.onFailure { player.release() } }
        if (vibrate) {
            vibrator = (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.takeIf { it.hasVibrator() }
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 250, 400), 0))
        }
    }

    fun stop() {
        runCatching { vibrator?.cancel() }
        vibrator = null
        runCatching { mediaPlayer?.stop(); mediaPlayer?.release() }
        mediaPlayer = null
    }
}
