/*
 * getBitmap fetches the I420 planes, converts each pixel into a packed ARGB int, releases the I420
 * buffer even on failure, then wraps the ints in a bitmap.
 */
package live.hms.videofilters

import android.graphics.Bitmap
import android.graphics.Matrix
import org.webrtc.VideoFrame

/**
 * One camera frame as an ARGB_8888 bitmap: the I420 planes are converted with BT.601 video-range
 * coefficients, and the bitmap is turned by [rotationDegrees] where that is not 0.
 */
class YuvFrame(private val frame: VideoFrame, private val rotationDegrees: Int, val timestampNs: Long) {

    fun getBitmap(): Bitmap {
        val i420 = frame.buffer.toI420()!!
        val width = i420.width
        val height = i420.height
        val pixels = IntArray(width * height)
        try {
            for (row in 0 until height) {
                for (col in 0 until width) {
                    // Bytes are masked to 0..255 before use; Y's 16..235 range is stretched, so
                    // Y=235 gives 1.164 * 219 ≈ 254.9.
                    val y = 1.164f * ((i420.dataY.get(row * i420.strideY + col).toInt() and 0xFF) - 16)
                    // Chroma is half-size both ways, so one U and one V sample serve each 2x2
                    // block of pixels.
                    val u = (i420.dataU.get((row / 2) * i420.strideU + col / 2).toInt() and 0xFF) - 128
                    val v = (i420.dataV.get((row / 2) * i420.strideV + col / 2).toInt() and 0xFF) - 128
                    val r = clamp(y + 1.596f * v)
                    val g = clamp(y - 0.392f * u - 0.813f * v)
                    val b = clamp(y + 2.017f * u)
                    pixels[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
        } finally {
            i420.release()
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        if (rotationDegrees == 0) {
            return bitmap
        }
        val rotation = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        // For 90 or 270 degrees the result is height by width.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, rotation, true)
    }

    /**
     * Truncates first, so 254.9 gives 254 and -0.9 gives 0.
     */
    private fun clamp(value: Float) = value.toInt().coerceIn(0, 255)
}
