/*
 * Tests how Media3StreamType.resolve weighs the url against the sourceType hint. Scheme and
 * extension markers in the url decide first. The hint comes next, and MPEG-TS guesses from the url
 * come only after both.
 */
package com.synerel.burda.vip

import com.synerel.burda.vip.Media3StreamType.Companion.resolve
import org.junit.Assert.assertEquals
import org.junit.Test

class Media3StreamTypeTest {
    @Test
    fun urlMarkersDecideFirstWhateverTheHint() {
        // Case and surrounding spaces are ignored, and an rtsps scheme beats a .m3u8 path. In the
        // next lines, query strings and fragments are stripped before the extension is read.
        assertEquals(Media3StreamType.RTSP, resolve(" RTSP://cam/live", "hls"))
        assertEquals(Media3StreamType.RTSP, resolve("rtsps://cam/live.m3u8", ""))
        assertEquals(Media3StreamType.HLS, resolve("https://a/b/Index.M3U8?token=1#t", "dash"))
        assertEquals(Media3StreamType.DASH, resolve("https://a/b/manifest.mpd#start", ""))
        assertEquals(Media3StreamType.SMOOTH_STREAMING, resolve("https://a/b/video.ism/Manifest", "progressive"))
    }

    @Test
    fun hintBeatsMpegTsGuessesAndIsNormalised() {
        // An mp4 hint overrides a .ts path, and a spaced, dotted, mixed-case hint is normalised.
        // The unknown hint falls back to the .ts or type=ts guess, and to AUTO when there is none.
        assertEquals(Media3StreamType.PROGRESSIVE, resolve("https://a/b/clip.ts", "mp4"))
        assertEquals(Media3StreamType.SMOOTH_STREAMING, resolve("https://a/b/video", " .Smooth-Streaming"))
        assertEquals(Media3StreamType.MPEG_TS, resolve("https://a/b/clip.ts", "unknown"))
        assertEquals(Media3StreamType.MPEG_TS, resolve("https://a/play?type=ts", ""))
        assertEquals(Media3StreamType.AUTO, resolve("https://a/b/video", "unknown"))
    }
}
