/*
 * Device rules for the players. Compatibility mode is the Fire TV model AFTKRT, whose decoders
 * need the HDR-safe renderer, the Dolby Vision base-layer fallback and the stereo PCM path; the
 * other flags follow from it or from the hardware.
 */
package app.audio

import android.os.Build

object DeviceCapabilities {
    private const val COMPATIBILITY_MODEL = "AFTKRT"
    private val LOW_END_MODELS = setOf("AFTM", "AFTT", "AFTSSS", "AFTSS")

    fun isCompatibilityMode(): Boolean = Build.MODEL.equals(COMPATIBILITY_MODEL, ignoreCase = true)

    /** Dolby Vision input is rewritten to its HEVC base layer only in compatibility mode. */
    fun usesDolbyVisionBaseLayerFallback(): Boolean = isCompatibilityMode()

    fun supportsHdrRenderer(): Boolean = isCompatibilityMode()

    fun hdrRetryEnabled(): Boolean = isCompatibilityMode()

    fun isToneMappingEnabled(): Boolean = isCompatibilityMode()

    /** The entry-level sticks: Fire TV Stick 1st/2nd/3rd generation and Lite. */
    fun isLowEndDevice(): Boolean = Build.MODEL.uppercase() in LOW_END_MODELS

    fun persistsDisplayStyle(): Boolean = true

    fun isDisplayStyleEnabled(): Boolean = true

    fun prefersSurfaceView(): Boolean = isCompatibilityMode()

    /** Low-end devices release their players when the activity stops, so nothing is left to resume. */
    fun releasesOnBackground(): Boolean = isLowEndDevice()

    fun usesRestPerSourceFallbackPolicy(): Boolean = isCompatibilityMode()

    fun extendedLiveChecks(): Boolean = isCompatibilityMode()
}
