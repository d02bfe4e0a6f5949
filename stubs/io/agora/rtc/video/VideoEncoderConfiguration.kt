// Stand-in for the RTC engine's video encoder settings (io.agora.rtc.video): plain values that the
// engine stand-in keeps.
package io.agora.rtc.video

class VideoEncoderConfiguration(
    val dimensions: VideoDimensions,
    val frameRate: FRAME_RATE,
    val bitrate: Int,
    val orientationMode: ORIENTATION_MODE
) {
    class VideoDimensions(val width: Int, val height: Int)

    /**
     * Only this rate exists here; Agora's enum has further frame rates.
     */
    enum class FRAME_RATE { FRAME_RATE_FPS_15 }

    enum class ORIENTATION_MODE { ORIENTATION_MODE_FIXED_PORTRAIT }

    companion object {
        const val STANDARD_BITRATE = 0
    }
}
