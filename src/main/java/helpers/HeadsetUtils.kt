/*
 * Checks the current audio outputs for wired or USB headsets, or for Bluetooth SCO; a null manager
 * or no matching device gives false.
 */
package helpers

import android.media.AudioDeviceInfo
import android.media.AudioManager

object HeadsetUtils {
    fun isHeadsetPlugged(audioManager: AudioManager?) = hasOutput(
        audioManager, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET
    )

    fun isBluetoothHeadsetConnected(audioManager: AudioManager?) = hasOutput(audioManager, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)

    private fun hasOutput(audioManager: AudioManager?, vararg types: Int) =
        audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any { it.type in types } == true
}
