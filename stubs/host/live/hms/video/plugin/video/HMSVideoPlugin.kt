// Stand-in for the host SDK that loads this plug-in: only what the plug-in calls.
package live.hms.video.plugin.video

import live.hms.video.sdk.HMSPluginResultListener
import org.webrtc.VideoFrame

/** What the host calls on a video plug-in. */
interface HMSVideoPlugin {
    suspend fun init()
    fun getPluginType(): HMSVideoPluginType
    fun processVideoFrame(input: VideoFrame, outputListener: HMSPluginResultListener?, skipProcessing: Boolean?)
    fun stop()
    fun getName(): String
    fun isSupported(): Boolean
    /** The host's default takes no key. */
    fun setKey(key: String) {}
}

enum class HMSVideoPluginType {
    TRANSFORM
}
