/*
 * Classifies a media URL, with an optional caller hint, into a stream type. eventName is a
 * lowercase label, and mimeType is the MIME type for that type, or null where the player must
 * infer it.
 */
package com.synerel.burda.vip

internal enum class Media3StreamType(val eventName: String, val mimeType: String?) {
    AUTO("auto", null),
    HLS("hls", "application/x-mpegURL"),
    DASH("dash", "application/dash+xml"),
    SMOOTH_STREAMING("smooth_streaming", "application/vnd.ms-sstr+xml"),
    RTSP("rtsp", "application/x-rtsp"),
    MPEG_TS("mpeg_ts", "video/mp2t"),
    PROGRESSIVE("progressive", null);

    companion object {
        /**
         * Strong URL evidence for RTSP, HLS, DASH or Smooth Streaming wins over the hint. The hint
         * then wins over the weaker MPEG-TS checks. For example, ".../live.m3u8?t=1" with hint
         * "mp4" gives HLS. ".../video?type=ts" gives PROGRESSIVE with hint "mp4" but MPEG_TS with
         * an empty hint.
         */
        fun resolve(url: String, sourceTypeHint: String): Media3StreamType {
            val normalized = url.trim().lowercase()
            // The query and fragment are cut off so the extension checks see only the path. For
            // example, "a.mpd#x" becomes "a.mpd".
            val path = normalized.substringBefore('?').substringBefore('#')
            if (normalized.startsWith("rtsp://") || normalized.startsWith("rtsps://")) return RTSP
            if (path.endsWith(".m3u8") || normalized.contains(".m3u8?")) return HLS
            if (path.endsWith(".mpd") || normalized.contains(".mpd?")) return DASH
            // The ".ism/manifest" forms catch Smooth Streaming URLs whose manifest is a path
            // segment under the .ism directory.
            if (
                path.endsWith(".ism") ||
                path.endsWith(".isml") ||
                normalized.contains(".ism/manifest") ||
                normalized.contains(".isml/manifest")
            ) return SMOOTH_STREAMING

            fromHint(sourceTypeHint)?.let { return it }

            if (
                path.endsWith(".ts") ||
                path.endsWith(".m2ts") ||
                path.endsWith(".mts") ||
                normalized.contains("extension=ts") ||
                normalized.contains("type=ts")
            ) return MPEG_TS

            // This returns AUTO rather than PROGRESSIVE, leaving the MIME type null.
            return AUTO
        }

        /**
         * The hint is normalised before matching: " .M3U8 " becomes "m3u8" and maps to HLS, and
         * "Smooth Streaming" becomes "smooth_streaming". An unknown hint returns null, so resolve
         * goes on to the URL checks.
         */
        private fun fromHint(value: String): Media3StreamType? {
            return when (
                value.trim()
                    .lowercase()
                    .removePrefix(".")
                    .replace('-', '_')
                    .replace(' ', '_')
            ) {
                "hls", "m3u8", "application_m3u8" -> HLS
                "dash", "mpd", "application_mpd" -> DASH
                "smooth_streaming", "ism", "isml", "smoothstreaming", "ss" -> SMOOTH_STREAMING
                "rtsp", "rtsps" -> RTSP
                "mpeg_ts", "mpegts", "ts", "mp2t", "video_mp2t" -> MPEG_TS
                "progressive", "mp4", "mkv", "webm", "avi", "other", "file" -> PROGRESSIVE
                else -> null
            }
        }
    }
}
