/*
 * Builds an 8x2 I420 buffer by hand, padded Y rows included, converts it with YuvFrame and checks
 * the second row against four expected colours, channel by channel.
 */
package live.hms.videofilters

import android.graphics.Color
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class YuvFrameTest {
    @Test
    fun convertsI420PlanesWithStridesToArgb() {
        // Four 2x2 blocks in BT.601 video range: white, black, red, blue; the Y rows are padded.
        val yuv = listOf(intArrayOf(235, 128, 128), intArrayOf(16, 128, 128), intArrayOf(81, 90, 240), intArrayOf(41, 240, 110))
        // Stride 12 for width 8 leaves 4 unused bytes per Y row, so reading by width alone would
        // pick the wrong bytes in row 1.
        val strideY = 12
        val dataY = ByteBuffer.allocateDirect(strideY * 2)
        // 8x2 pixels need 4x1 chroma samples, one per block.
        val dataU = ByteBuffer.allocateDirect(4)
        val dataV = ByteBuffer.allocateDirect(4)
        yuv.forEachIndexed { block, (y, u, v) ->
            for (row in 0..1) for (col in 0..1) dataY.put(row * strideY + block * 2 + col, y.toByte())
            dataU.put(block, u.toByte())
            dataV.put(block, v.toByte())
        }
        val buffer = JavaI420Buffer.wrap(8, 2, dataY, strideY, dataU, 4, dataV, 4, null)

        val bitmap = YuvFrame(VideoFrame(buffer, 0, 1L), 0, 1L).getBitmap()

        assertEquals(listOf(8, 2), listOf(bitmap.width, bitmap.height))
        val expected = listOf(Color.WHITE, Color.BLACK, Color.RED, Color.BLUE)
        for (x in 0 until 8) {
            val actual = bitmap.getPixel(x, 1)
            val wanted = expected[x / 2]
            for (shift in listOf(16, 8, 0)) {
                // Each channel may be off by 3: the red block gives about (254, 0, 0), with
                // green's -0.5 truncating to 0.
                assertTrue("pixel $x", Math.abs((actual shr shift and 0xFF) - (wanted shr shift and 0xFF)) <= 3)
            }
        }
    }
}
