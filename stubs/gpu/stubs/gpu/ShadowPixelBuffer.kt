// Stand-in for the GPU: GPUImage's off-screen EGL surface, which needs a device's EGL. It drives the
// renderer's surface callbacks as the real one does and hands back a blank bitmap of the right size.
package stubs.gpu

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "jp.co.cyberagent.android.gpuimage.PixelBuffer", isInAndroidSdk = false)
class ShadowPixelBuffer {
    private var width = 0
    private var height = 0
    private var renderer: GLSurfaceView.Renderer? = null

    @Implementation
    fun __constructor__(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    @Implementation
    fun setRenderer(renderer: GLSurfaceView.Renderer) {
        this.renderer = renderer
        // Null GL and config here; no EGL context exists.
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, width, height)
    }

    @Implementation
    fun getBitmap(): Bitmap {
        renderer?.onDrawFrame(null)
        // Always blank, whereas GPUImage's PixelBuffer reads back the rendered pixels.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }

    @Implementation
    fun destroy() {
        renderer = null
    }
}
