/*
 * Five look kinds, used as keys in filter maps.
 */
package live.hms.videofilters

/**
 * The kinds of look the plug-in can apply; each maps to one filter in [HMSGPUImageFilter].
 */
enum class VideoFilter {
    BRIGHTNESS,
    CONTRAST,
    SHARPNESS,
    REDNESS,
    SMOOTHHNESS
}
