/*
 * Holds at most one sound at a time. Both play methods stop whatever is playing first, and stop
 * releases both players and clears them so they can be built again.
 */
package helpers

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator

/** Plays the device's ringtone for an incoming call, or the ring tone that a caller hears. */
class RingtonePlayer(private val context: Context) {
    private var ringtone: MediaPlayer? = null
    private var ringback: ToneGenerator? = null

    fun play() {
        stop()
        // A device without a ringtone stays silent.
        ringtone = runCatching {
            MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
                setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                isLooping = true
                // Any exception in this setup, including from the synchronous prepare, leaves
                // ringtone null.
                prepare()
                start()
            }
        }.getOrNull()
    }

    fun playRingback() {
        stop()
        ringback = ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME).apply {
            // Started without a duration, the tone keeps playing until stop releases the
            // generator.
            startTone(ToneGenerator.TONE_SUP_RINGTONE)
        }
    }

    fun stop() {
        ringtone?.release()
        ringback?.release()
        ringtone = null
        ringback = null
    }
}
