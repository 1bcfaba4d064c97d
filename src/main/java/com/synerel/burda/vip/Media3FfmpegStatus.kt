/*
 * Reports whether the optional Media3 FFmpeg decoder extension is present and whether its native
 * library is usable. It uses reflection, so the app builds and runs without that dependency.
 */
package com.synerel.burda.vip

internal object Media3FfmpegStatus {
    data class Result(
        val installed: Boolean,
        val nativeAvailable: Boolean,
        val version: String,
    )

    fun inspect(): Result {
        return try {
            val clazz = Class.forName("androidx.media3.decoder.ffmpeg.FfmpegLibrary")
            // These are static methods, so invoke takes a null receiver. A null or non-Boolean
            // result counts as unavailable.
            val isAvailable = clazz.getMethod("isAvailable").invoke(null) as? Boolean ?: false
            // If only the version lookup fails, the version becomes empty and installed stays
            // true.
            val version = runCatching {
                clazz.getMethod("getVersion").invoke(null)?.toString().orEmpty()
            }.getOrDefault("")
            Result(installed = true, nativeAvailable = isAvailable, version = version)
        } catch (_: Throwable) {
            Result(installed = false, nativeAvailable = false, version = "")
        }
    }
}
