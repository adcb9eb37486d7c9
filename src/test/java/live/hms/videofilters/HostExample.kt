/*
 * Also holds helpers the other tests share: startPlugin gives every plug-in test a ready plug-in,
 * and cameraFrame makes the synthetic input frames. run waits for outputs with a latch, prints
 * them, then stops the plug-in before disposing its helper.
 */
package live.hms.videofilters

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import live.hms.video.sdk.HMSLocalPeer
import live.hms.video.sdk.HMSLocalVideoTrack
import live.hms.video.sdk.HMSPluginResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.ProcessTimeVariables
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import stubs.gpu.Gles2Device

/**
 * Plays the host's part on the GPU stand-in: builds the plug-in on a local video track, sets the
 * five looks, feeds it a few camera frames and prints what comes back.
 * Run with `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val helper = SurfaceTextureHelper.create("camera", null)
        val plugin = startPlugin(helper)
        println("name=${plugin.getName()} type=${plugin.getPluginType()} supported=${plugin.isSupported()}")
        plugin.setBrightness(0.6f)
        plugin.setContrast(0.55f)
        plugin.setSharpness(0.7f)
        plugin.setRedness(0.2f)
        plugin.setSmoothness(0.3f)

        // Five frames go in; the latch waits for three outputs.
        val outputs = CountDownLatch(3)
        val listener = object : HMSPluginResultListener {
            override fun onOutputResult(frame: VideoFrame) {
                println("output frame ${frame.buffer.width}x${frame.buffer.height} rotation=${frame.rotation} timestampNs=${frame.timestampNs}")
                // Each output frame is released here once printed.
                frame.release()
                outputs.countDown()
            }

            override fun onTimeTaken(timeTaken: ProcessTimeVariables) {
                println("time taken ${timeTaken.getTimeTakenWithoutML()} ms")
            }
        }
        // A camera at 10 frames a second; the first frame emits nothing, as the output is the
        // last processed bitmap.
        for (timestampNs in 1L..5L) {
            plugin.processVideoFrame(cameraFrame(64, 48, timestampNs * 100_000_000), listener, false)
            Thread.sleep(100)
        }
        // The await result is ignored, so the final looks print even if fewer outputs arrived.
        outputs.await(10, TimeUnit.SECONDS)
        println(
            "brightness=${plugin.getBrightnessProgress()} contrast=${plugin.getContrastProgress()} " +
                "sharpness=${plugin.getSharpnessProgress()} redness=${plugin.getRednessProgress()} " +
                "smoothness=${plugin.getSmoothnessProgress()}"
        )
        plugin.stop()
        helper.dispose()
    }
}

/** Builds the plug-in as the host does, on a local video track whose helper is [helper], and inits it. */
fun startPlugin(helper: SurfaceTextureHelper): HMSVideoFilter {
    // Done before the plug-in is built, since GPUImage checks the device's GL ES version.
    Gles2Device.report()
    // The SDK reaches the helper through the local peer, then its video track.
    val hmsSdk = HMSSDK(RuntimeEnvironment.getApplication(), HMSLocalPeer(HMSLocalVideoTrack(helper)))
    // init is a suspend function, so it runs blocking here and the plug-in comes back ready.
    return HMSVideoFilter(hmsSdk).also { runBlocking { it.init() } }
}

/** An I420 camera frame holding a grey ramp from left to right. */
fun cameraFrame(width: Int, height: Int, timestampNs: Long): VideoFrame {
    val buffer = JavaI420Buffer.allocate(width, height)
    for (row in 0 until height) {
        for (col in 0 until width) {
            // Y rises from 16 at the left; for width 32 the last column gets 16 + 31 * 219 / 32 =
            // 16 + 212 = 228, using integer division.
            buffer.dataY.put(row * buffer.strideY + col, (16 + col * 219 / width).toByte())
        }
    }
    // Relative puts fill each plane from its position to its limit; U and V at 128 carry no
    // colour, so the frame is grey.
    for (plane in listOf(buffer.dataU, buffer.dataV)) {
        while (plane.hasRemaining()) plane.put(128.toByte())
    }
    return VideoFrame(buffer, 0, timestampNs)
}
