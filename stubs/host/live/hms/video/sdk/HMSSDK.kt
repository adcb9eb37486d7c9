// Stand-in for the host SDK that loads this plug-in: only what the plug-in calls.
package live.hms.video.sdk

import android.content.Context
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

/** The host's entry point; the host's code hands in the local peer once it has joined. */
class HMSSDK(private val context: Context, val localPeer: HMSLocalPeer? = null) {
    fun getApplicationContext(): Context = context.applicationContext
}

class HMSLocalPeer(val videoTrack: HMSLocalVideoTrack?)

/** The camera track, with the helper whose thread owns the GL context frames are drawn in. */
class HMSLocalVideoTrack(val textureHelper: SurfaceTextureHelper?)

/** Receives the plug-in's output frames and timings. */
interface HMSPluginResultListener {
    fun onOutputResult(frame: VideoFrame)
    fun onTimeTaken(timeTaken: ProcessTimeVariables)
}

/** The host's timing record; the plug-in fills it in and the host reads it back. */
object ProcessTimeVariables {
    private var timeTakenWithoutML = 0L

    fun setTimeTakenWithoutML(value: Long) {
        timeTakenWithoutML = value
    }

    fun getTimeTakenWithoutML() = timeTakenWithoutML
}
