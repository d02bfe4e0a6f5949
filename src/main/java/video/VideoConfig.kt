/*
 * Fixed encoder settings for video calls: 640 by 360 at 15 frames per second.
 */
package video

import io.agora.rtc.video.VideoEncoderConfiguration

object VideoConfig {
    val videoDimensions = VideoEncoderConfiguration.VideoDimensions(640, 360)
    val frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15
}
