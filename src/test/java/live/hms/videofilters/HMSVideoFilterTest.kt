/*
 * Drives HMSVideoFilter through the host's calls under Robolectric. Each test gets a fresh texture
 * helper and started plug-in from the field initialisers, and tearDown disposes the helper.
 * Setters and frames are handled on the helper's thread, so tests poll with await, or wait on the
 * listener's queue and latch, before reading results.
 */
package live.hms.videofilters

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
import live.hms.video.plugin.video.HMSVideoPluginType
import live.hms.video.sdk.HMSPluginResultListener
import live.hms.video.sdk.ProcessTimeVariables
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class HMSVideoFilterTest {
    private val helper = SurfaceTextureHelper.create("camera", null)
    private val plugin = startPlugin(helper)
    private val outputs = LinkedBlockingQueue<VideoFrame>()
    /**
     * Opened by the first timing report, however many frames follow.
     */
    private val timed = CountDownLatch(1)
    private val listener = object : HMSPluginResultListener {
        override fun onOutputResult(frame: VideoFrame) {
            outputs.add(frame)
        }

        override fun onTimeTaken(timeTaken: ProcessTimeVariables) {
            timed.countDown()
        }
    }

    @After
    fun tearDown() {
        helper.dispose()
    }

    /** Waits for the processing thread, which runs the plug-in's posted work in order. */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    private fun looks() = listOf(
        plugin.getBrightnessProgress(), plugin.getContrastProgress(), plugin.getSharpnessProgress(),
        plugin.getRednessProgress(), plugin.getSmoothnessProgress()
    )

    @Test
    fun registersAsTransformAndStopForgetsTheKindsInUse() {
        assertTrue(plugin.getName().endsWith("/hms-video-filter"))
        assertEquals(HMSVideoPluginType.TRANSFORM, plugin.getPluginType())
        assertTrue(plugin.isSupported())

        plugin.setBrightness(0.8f)
        plugin.setContrast(0.6f)
        await { plugin.hmsFilter?.filters?.size == 2 }
        val before = plugin.hmsFilter
        // After stop, the next setter builds a new filter holding only the kind set since then,
        // and brightness reads its 0.5 default again.
        plugin.stop()
        plugin.setSharpness(0.3f)
        await { plugin.hmsFilter !== before }
        assertEquals(listOf(GPUImageSharpenFilter::class.java), plugin.hmsFilter!!.filters.map { it.javaClass })
        assertEquals(0.5f, plugin.getBrightnessProgress())
    }

    @Test
    fun looksReadBackAsTruncatedPercentsAndUpdateTheLiveFilter() {
        // Before any setter, brightness, contrast and sharpness read 0.5, and redness and
        // smoothness read 0.
        assertEquals(listOf(0.5f, 0.5f, 0.5f, 0f, 0f), looks())

        plugin.setBrightness(0.1f)
        plugin.setContrast(0.2f)
        plugin.setSharpness(0.3f)
        // 0.555 reads back as 0.55, truncated to a whole percent.
        plugin.setRedness(0.555f)
        plugin.setSmoothness(0.6f)
        // Smoothness is set last, so once it shows, all five setters have run.
        await { plugin.getSmoothnessProgress() == 0.6f }
        assertEquals(listOf(0.1f, 0.2f, 0.3f, 0.55f, 0.6f), looks())
        assertEquals(5, plugin.hmsFilter!!.filters.size)

        val live = plugin.hmsFilter
        plugin.setRedness(0.25f)
        await { plugin.getRednessProgress() == 0.25f }
        // Changing a kind already in use updates the live filter rather than building a new one.
        assertSame(live, plugin.hmsFilter)
    }

    @Test
    fun framesComeBackFilteredAsI420() {
        plugin.setBrightness(0.7f)
        plugin.processVideoFrame(cameraFrame(32, 24, 1_000), listener, false)
        // The setter is posted after the first frame, so once it shows that frame is processed.
        plugin.setContrast(0.6f)
        await { plugin.getContrastProgress() == 0.6f }
        plugin.processVideoFrame(cameraFrame(32, 24, 2_000), listener, false)

        // The output carries the second frame's timestamp and rotation 180, though the input's
        // rotation is 0.
        val output = outputs.poll(10, TimeUnit.SECONDS)!!
        assertEquals(listOf(32, 24, 180), listOf(output.buffer.width, output.buffer.height, output.rotation))
        assertEquals(2_000L, output.timestampNs)
        assertTrue(output.buffer is VideoFrame.I420Buffer)
        assertTrue(timed.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun beautyFilterSetOnGpuImageFiltersTheStream() {
        // Bypasses the looks: the beauty filter goes straight onto the GPUImage instance.
        plugin.gpuImage!!.setFilter(plugin.beautyFilter)
        var timestampNs = 0L
        // Feeds a frame every 50 ms until one comes out, giving up after 200 frames.
        while (outputs.isEmpty() && timestampNs < 200) {
            plugin.processVideoFrame(cameraFrame(32, 24, ++timestampNs), listener, false)
            Thread.sleep(50)
        }
        assertNotNull(outputs.poll(10, TimeUnit.SECONDS))
        // The beauty filter saw the frame size, so onOutputSizeChanged set its texel step from
        // 32x24.
        assertEquals(listOf(32, 24), listOf(plugin.beautyFilter.outputWidth, plugin.beautyFilter.outputHeight))
    }
}
