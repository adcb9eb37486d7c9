/*
 * Builds a GPUImage filter group from a map of VideoFilter types to 0..100 percentages, with one
 * GPU filter per map entry, and lets each filter be retuned later. The companion's initFilters
 * runs first, inside the superclass constructor call, and converts each percentage with range. The
 * init block then copies the same percentages into the progress fields. Each setter stores the new
 * progress and pushes the converted value into every group filter of the matching class. A type
 * missing from the starting map gets no filter, so its setter only updates the field.
 */
package live.hms.videofilters

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter

class HMSGPUImageFilter(currentUsedFilters: MutableMap<VideoFilter, Int>) :
    GPUImageFilterGroup(initFilters(currentUsedFilters)) {
    /**
     * These defaults stay only for types absent from the map. At 50, brightness maps to 0f,
     * contrast to 1f and sharpness to 0f, while redness and smoothness at 0 map to red 1f and blur
     * size 0f.
     */
    var contrastProgress = 50
        private set
    var sharpnessProgress = 50
        private set
    var brightnessProgress = 50
        private set
    var redness = 0
        private set
    var smoothness = 0
        private set

    companion object {
        /**
         * Filters are appended in the map's iteration order, which sets the chain order. An empty
         * map gives an empty group.
         */
        fun initFilters(currentUsedFilters: MutableMap<VideoFilter, Int>): MutableList<GPUImageFilter> {
            val filters = mutableListOf<GPUImageFilter>()
            for ((type, percentage) in currentUsedFilters) {
                when (type) {
                    VideoFilter.BRIGHTNESS -> {
                        filters += GPUImageBrightnessFilter(range(percentage, -1f, 1f))
                    }
                    VideoFilter.CONTRAST -> {
                        filters += GPUImageContrastFilter(range(percentage, 0f, 2f))
                    }
                    VideoFilter.SHARPNESS -> {
                        filters += GPUImageSharpenFilter(range(percentage, -4f, 4f))
                    }
                    VideoFilter.REDNESS -> {
                        filters += GPUImageRGBFilter().apply {
                            // Only the red channel is scaled. For example, 0 gives 1f and 100
                            // gives 1.5f.
                            setRed(range(percentage, 1f, 1.5f))
                        }
                    }
                    VideoFilter.SMOOTHHNESS -> {
                        filters += GPUImageGaussianBlurFilter(range(percentage, 0f, 1f))
                    }
                }
            }
            return filters
        }

        /** Maps a 0..100 percentage linearly onto [start, end]. */
        fun range(percentage: Int, start: Float, end: Float) =
            (end - start) * percentage / 100.0f + start
    }

    init {
        // Because map keys are unique, each field is set at most once here.
        for ((type, percentage) in currentUsedFilters) {
            when (type) {
                VideoFilter.BRIGHTNESS -> {
                    brightnessProgress = percentage
                }
                VideoFilter.CONTRAST -> {
                    contrastProgress = percentage
                }
                VideoFilter.SHARPNESS -> {
                    sharpnessProgress = percentage
                }
                VideoFilter.REDNESS -> {
                    redness = percentage
                }
                VideoFilter.SMOOTHHNESS -> {
                    smoothness = percentage
                }
            }
        }
    }

    fun setSharpness(progress: Int) {
        sharpnessProgress = progress
        // The setter checks filters by runtime class, so the order of filters in the group does
        // not matter.
        for (filter in filters) {
            if (filter is GPUImageSharpenFilter) {
                filter.setSharpness(range(progress, -4f, 4f))
            }
        }
    }

    fun setBrightness(progress: Int) {
        brightnessProgress = progress
        for (filter in filters) {
            if (filter is GPUImageBrightnessFilter) {
                filter.setBrightness(range(progress, -1f, 1f))
            }
        }
    }

    fun setContrast(progress: Int) {
        contrastProgress = progress
        for (filter in filters) {
            if (filter is GPUImageContrastFilter) {
                filter.setContrast(range(progress, 0f, 2f))
            }
        }
    }

    fun setRedness(progress: Int) {
        redness = progress
        for (filter in filters) {
            if (filter is GPUImageRGBFilter) {
                filter.setRed(range(progress, 1f, 1.5f))
            }
        }
    }

    fun setSmoothness(progress: Int) {
        smoothness = progress
        for (filter in filters) {
            if (filter is GPUImageGaussianBlurFilter) {
                // The blur size runs from 0f at progress 0 to 1f at progress 100.
                filter.setBlurSize(range(progress, 0f, 1f))
            }
        }
    }
}
