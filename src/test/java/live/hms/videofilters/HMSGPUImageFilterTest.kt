/*
 * Checks that HMSGPUImageFilter builds one GPUImage filter per map entry in insertion order,
 * defaults the looks it was not given, and lets setters change progress without adding filters.
 */
package live.hms.videofilters

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HMSGPUImageFilterTest {
    @Test
    fun holdsOneFilterPerKindInMapOrderAndSettersUpdateProgress() {
        val filter = HMSGPUImageFilter(linkedMapOf(VideoFilter.REDNESS to 20, VideoFilter.CONTRAST to 70))

        assertEquals(listOf(GPUImageRGBFilter::class.java, GPUImageContrastFilter::class.java), filter.filters.map { it.javaClass })
        // Kinds absent from the map read 50 for brightness and sharpness and 0 for smoothness.
        assertEquals(listOf(20, 70, 50, 50, 0), listOf(filter.redness, filter.contrastProgress, filter.brightnessProgress, filter.sharpnessProgress, filter.smoothness))
        // 70 on a 0..2 range gives 1.4, that is 0.7 of the span.
        assertEquals(1.4f, HMSGPUImageFilter.range(70, 0f, 2f), 1e-6f)

        filter.setContrast(30)
        filter.setSharpness(80)
        assertEquals(listOf(30, 80), listOf(filter.contrastProgress, filter.sharpnessProgress))
        assertEquals(2, filter.filters.size)
    }
}
