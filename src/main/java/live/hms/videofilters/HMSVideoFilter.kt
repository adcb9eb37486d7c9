/*
 * Filters camera frames with adjustable sharpness, brightness, contrast, redness and smoothness,
 * acting as a transform video plugin. Each incoming frame becomes a bitmap on the caller's thread.
 * A background handler filters it through GPUImage. The latest filtered bitmap is then uploaded
 * into a shared GL texture on the surface texture helper's thread, converted to I420 and passed to
 * the result listener. Because filtering is asynchronous, the frame emitted can carry an earlier
 * frame's filtered image. init must run first, since it creates the handler and GPUImage that the
 * setters and frame processing post to.
 */
package live.hms.videofilters

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.HandlerThread
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.plugin.video.HMSVideoPluginType
import live.hms.video.sdk.HMSPluginResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.ProcessTimeVariables
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter

class HMSVideoFilter(private val hmsSdk: HMSSDK) : HMSVideoPlugin {

    private var yuvFrame: YuvFrame? = null
    private val yuvConverter = YuvConverter()
    private var inputBuffer: VideoFrame.TextureBuffer? = null
    private var surfTextureHelper: SurfaceTextureHelper? = null
    private var inputWidth: Int = 0
    private var inputHeight: Int = 0
    private var originalWidth = 0
    private var originalHeight = 0
    private var originalFps = 0
    @Volatile private var inputFrameBitmap: Bitmap? = null
    @Volatile private var processedOutputBitmap: Bitmap? = null

    private var processHandler: Handler? = null

    private var name: String = "@100mslive/hms-video-filter"

    var gpuImage : GPUImage? = null
        private set

    val sharpenFilter: GPUImageSharpenFilter by lazy {
        GPUImageSharpenFilter()
    }

    val beautyFilter: GPUImageBeautyFilter by lazy {
        GPUImageBeautyFilter()
    }

    /**
     * Writes one texture name into the companion textures array, which all instances share, so
     * every instance uploads into textures[0].
     */
    init {
        // generate input texture ID.
        GLES20.glGenTextures(
            1,
            textures,
            0
        )
    }

    var hmsFilter: HMSGPUImageFilter? = null
    /**
     * Maps each filter kind in use to its last progress (0–100). It is locked because setters,
     * init and stop touch it from different threads.
     */
    val currentUsedFilters: MutableMap<VideoFilter, Int> = mutableMapOf()

    private fun getAndStartHandlerThread(name: String, priority: Int) : HandlerThread {
        return HandlerThread(name, priority).also { it.start() }
    }

    override suspend fun init() {
        // Ends the previous processing thread's looper after its queued tasks, so repeated init
        // calls keep a single processing thread.
        processHandler?.looper?.quitSafely()
        processHandler = Handler(getAndStartHandlerThread("android-filter", Thread.MIN_PRIORITY).looper)
        gpuImage = GPUImage(hmsSdk.getApplicationContext())
        synchronized(currentUsedFilters) { currentUsedFilters.clear() }
    }

    fun setSharpness(value : Float) {
        val progress = mapToPercentage(value)
        // Posting to the processing handler orders filter updates with frame filtering on one
        // thread, so a filter is never swapped mid-render.
        processHandler?.post {
            setupVideoFilterIfRequired(VideoFilter.SHARPNESS, progress)
            hmsFilter?.setSharpness(progress)
        }
    }

    fun setBrightness(value : Float) {
        val progress = mapToPercentage(value)
        processHandler?.post {
            setupVideoFilterIfRequired(VideoFilter.BRIGHTNESS, progress)
            hmsFilter?.setBrightness(progress)
        }
    }

    fun setContrast(value : Float) {
        val progress = mapToPercentage(value)
        processHandler?.post {
            setupVideoFilterIfRequired(VideoFilter.CONTRAST, progress)
            hmsFilter?.setContrast(progress)
        }
    }

    fun setRedness(value : Float) {
        val progress = mapToPercentage(value)
        processHandler?.post {
            setupVideoFilterIfRequired(VideoFilter.REDNESS, progress)
            hmsFilter?.setRedness(progress)
        }
    }

    fun setSmoothness(value : Float) {
        val progress = mapToPercentage(value)
        processHandler?.post {
            setupVideoFilterIfRequired(VideoFilter.SMOOTHHNESS, progress)
            hmsFilter?.setSmoothness(progress)
        }
    }

    fun getContrastProgress() : Float {
        // Before any setter has created hmsFilter, contrast, brightness and sharpness report 50,
        // giving 0.5; redness and smoothness report 0.
        return reduceToFloat(hmsFilter?.contrastProgress ?:50)
    }

    fun getBrightnessProgress() : Float {
        return reduceToFloat(hmsFilter?.brightnessProgress ?: 50)
    }

    fun getSharpnessProgress() : Float {
        return reduceToFloat(hmsFilter?.sharpnessProgress ?: 50)
    }

    fun getRednessProgress() : Float {
        return reduceToFloat(hmsFilter?.redness ?: 0)
    }

    fun getSmoothnessProgress() : Float {
        return reduceToFloat(hmsFilter?.smoothness ?: 0)
    }

    /**
     * Converts a fraction to an integer percentage by truncation, e.g. 0.356 becomes 35.6 and then
     * 35.
     */
    private fun mapToPercentage(percent: Float) = (percent * 100f).toInt()
    private fun reduceToFloat(percent: Int) = percent / 100f

    private fun setupVideoFilterIfRequired(videoFilter : VideoFilter, progress : Int) {
        synchronized(currentUsedFilters) {
            // Only the first use of a filter kind builds a new HMSGPUImageFilter from the whole
            // map and installs it on gpuImage. Later calls just update the stored progress.
            if (!currentUsedFilters.containsKey(videoFilter)) {
                currentUsedFilters[videoFilter] = progress
                hmsFilter = HMSGPUImageFilter(currentUsedFilters)
                gpuImage?.setFilter(hmsFilter!!)
            } else {
                currentUsedFilters[videoFilter] = progress
            }
        }
    }

    override fun getPluginType(): HMSVideoPluginType {
        return HMSVideoPluginType.TRANSFORM
    }

    override fun processVideoFrame(
        input: VideoFrame,
        outputListener: HMSPluginResultListener?,
        skipProcessing: Boolean?
    ) {
        // Timing starts before bitmap conversion and includes queueing on both handlers, so the
        // reported time covers the whole path.
        val startTime = System.currentTimeMillis()
        if (surfTextureHelper == null) {
            surfTextureHelper = hmsSdk.localPeer?.videoTrack?.textureHelper
        }

        // Rebuilt per frame; its bitmap is published through the volatile field for the processing
        // thread.
        yuvFrame = YuvFrame(input, 0, input.timestampNs)
        inputFrameBitmap = yuvFrame!!.getBitmap()

        this.initialize(inputFrameBitmap!!.width, inputFrameBitmap!!.height)

        // Apply the filters to the frame bitmap on the processing thread
        processHandler?.post {
            // When skipping, processedOutputBitmap keeps its previous value, so the last filtered
            // image is emitted again.
            if (!skipProcessing!!) {
                inputFrameBitmap?.let {
                    // Skips bitmaps that have been recycled by the time the queued task runs.
                    if (it.isRecycled.not()) {
                        processedOutputBitmap = gpuImage?.getBitmapWithFilterApplied(it)
                    }
                }
            }
        }

        // Upload the last processed bitmap and emit it as the output frame
        drawOutputBitmapOnFrame(input.timestampNs, outputListener, startTime)
    }

    override fun stop() {
        // The processing thread and hmsFilter survive stop, so the getters still report the last
        // progress values.
        originalWidth = 0
        originalHeight = 0
        originalFps = 0
        synchronized(currentUsedFilters) { currentUsedFilters.clear() }
    }

    override fun getName(): String {
        return name
    }

    override fun isSupported(): Boolean {
        return true
    }

    /**
     * Rewraps the texture only on a size change. For example, going from 640x480 to 1280x720
     * releases the old wrapper and creates one for textures[0] at 1280x720. Same-size frames reuse
     * it. surfTextureHelper must be non-null by then.
     */
    private fun initialize(width: Int, height: Int) {
        // Reinitialize if the dimensions of the source change
        if (this.inputWidth != width || this.inputHeight != height) {
            this.inputWidth = width
            this.inputHeight = height

            // Wrap the shared texture ID in a new buffer of the new size.
            inputBuffer?.release() // Release the previous buffer, if any
            inputBuffer =
                TextureBufferImpl(
                    inputWidth,
                    inputHeight,
                    VideoFrame.TextureBuffer.Type.RGB,
                    textures[0],
                    Matrix(),
                    surfTextureHelper!!.handler,
                    yuvConverter,
                    null /* releaseCallback */
                )
        }
    }

    private fun drawOutputBitmapOnFrame(frameTs: Long, resultListener: HMSPluginResultListener?, startTime: Long) {
        // No frame is emitted until a filtered bitmap exists and the helper has been found.
        if (processedOutputBitmap != null && surfTextureHelper != null) {
            // Post the texture upload and conversion to the surface helper handler
            surfTextureHelper?.handler?.post {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
                GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST
                )
                GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_NEAREST
                )

                // loading the bitmap into texture buffer of GPU
                processedOutputBitmap?.let {
                    // Uploads the bitmap into level 0 of the bound texture, sizing its storage to
                    // the bitmap.
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, it, 0)
                }

                // Reads textures[0] through inputBuffer at inputWidth x inputHeight and produces
                // an I420 buffer for the output frame.
                val i420Buf = yuvConverter.convert(inputBuffer)
                resultListener?.onOutputResult(
                    VideoFrame(
                        i420Buf,
                        180,
                        frameTs
                    )
                )

                // Elapsed milliseconds since processVideoFrame began are stored in the shared
                // ProcessTimeVariables object and then reported to the listener.
                ProcessTimeVariables.also {
                    it.setTimeTakenWithoutML(System.currentTimeMillis()-startTime)
                }.also {
                    resultListener?.onTimeTaken(it)
                }
            }
        }
    }

    override fun setKey(key: String) {
        super.setKey(key)
    }

    companion object {
        const val TAG = "HMSVideoFilter"
        /**
         * Holds the single texture name shared by every instance and uploaded into on the helper
         * thread.
         */
        var textures = IntArray(1)

        var MIN_API_LEVEL = 21
    }
}
