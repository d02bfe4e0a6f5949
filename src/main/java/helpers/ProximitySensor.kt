/*
 * Wraps the proximity sensor and a proximity screen-off wake lock. start and stop register and
 * unregister for sensor readings, which become near or far calls on the listener. turnOn and
 * release hold and drop the wake lock, and both check isHeld, so repeated calls neither stack
 * acquisitions nor release an unheld lock.
 */
package helpers

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager

/** Reports the proximity sensor while started; [turnOn] keeps the screen off while something is near. */
class ProximitySensor(context: Context, private val listener: Listener) : SensorEventListener {
    interface Listener {
        fun onProximityNear()
        fun onProximityFar()
    }

    private val sensorManager = context.getSystemService(SensorManager::class.java)!!
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val wakeLock = context.getSystemService(PowerManager::class.java)!!
        .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "fireapp:proximity")

    fun start() {
        // On a device without the sensor, start does nothing and no readings arrive.
        sensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    fun stop() = sensorManager.unregisterListener(this)

    fun turnOn() {
        if (!wakeLock.isHeld) wakeLock.acquire()
    }

    fun release() {
        if (wakeLock.isHeld) wakeLock.release()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // A reading below the maximum range counts as near, and the maximum itself as far.
        if (event.values[0] < event.sensor.maximumRange) listener.onProximityNear() else listener.onProximityFar()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
