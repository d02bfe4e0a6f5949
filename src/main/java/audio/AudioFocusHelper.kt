/*
 * Wraps audio focus: requestAudioFocus builds, submits and returns a request for a legacy stream
 * and gain, and that same request is later handed to abandonAudioFocus.
 */
package audio

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

object AudioFocusHelper {
    fun requestAudioFocus(
        audioManager: AudioManager, listener: AudioManager.OnAudioFocusChangeListener, stream: Int, focusGain: Int
    ): AudioFocusRequest = AudioFocusRequest.Builder(focusGain)
        .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(stream).build())
        .setOnAudioFocusChangeListener(listener)
        .build()
        .also { audioManager.requestAudioFocus(it) }

    fun abandonAudioFocus(audioManager: AudioManager, listener: AudioManager.OnAudioFocusChangeListener, request: AudioFocusRequest?) {
        // With a null request nothing was ever requested, so nothing is abandoned.
        request?.let { audioManager.abandonAudioFocusRequest(it) }
    }
}
