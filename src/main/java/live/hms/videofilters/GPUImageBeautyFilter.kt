/*
 * Runs each frame through a fragment shader that averages a 7x7 grid of samples; onInit finds the
 * texelStep uniform and onOutputSizeChanged sets it to the size of one pixel in texture
 * coordinates.
 */
package live.hms.videofilters

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * Smooths skin and keeps edges: each pixel is blended with the average of its neighbours, each
 * weighted by how close its colour is to the centre pixel.
 */
class GPUImageBeautyFilter : GPUImageFilter(NO_FILTER_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER) {
    private var texelStepLocation = 0

    override fun onInit() {
        super.onInit()
        texelStepLocation = GLES20.glGetUniformLocation(program, "texelStep")
    }

    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        // At 640x480 the step is (1/640, 1/480); the shader scales it by 1.5, so the outermost
        // samples lie 4.5 pixels from the centre.
        setFloatVec2(texelStepLocation, floatArrayOf(1f / width, 1f / height))
    }

    companion object {
        /**
         * The centre sample always weighs 1, so weights is never zero; colours 1/3 or more away in
         * RGB weigh 0, and the output is 70% average and 30% original.
         */
        const val BEAUTY_FRAGMENT_SHADER = """
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform highp vec2 texelStep;

void main() {
    lowp vec4 centre = texture2D(inputImageTexture, textureCoordinate);
    mediump vec3 sum = vec3(0.0);
    mediump float weights = 0.0;
    for (int x = -3; x <= 3; x++) {
        for (int y = -3; y <= 3; y++) {
            highp vec2 offset = vec2(float(x), float(y)) * texelStep * 1.5;
            mediump vec3 colour = texture2D(inputImageTexture, textureCoordinate + offset).rgb;
            mediump float weight = 1.0 - min(distance(colour, centre.rgb) * 3.0, 1.0);
            sum += colour * weight;
            weights += weight;
        }
    }
    gl_FragColor = vec4(mix(centre.rgb, sum / weights, 0.7), centre.a);
}"""
    }
}
