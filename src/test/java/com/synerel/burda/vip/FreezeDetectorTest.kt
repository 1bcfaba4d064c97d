/*
 * Unit tests of FreezeDetector that feed one detector per test with hand-built snapshots and check
 * the kind, severity and reason it returns. Times are milliseconds after reset(0), so each
 * threshold shows as two calls one millisecond apart. Earlier calls in a test are setup: they tell
 * the detector when a state or stall began. reset or markHealthy starts a new timeline partway
 * through a test.
 */
package com.synerel.burda.vip

import com.synerel.burda.vip.FreezeDetector.Kind
import org.junit.Assert.assertEquals
import org.junit.Test

class FreezeDetectorTest {
    private val detector = FreezeDetector().apply { reset(0L) }

    /** Playback states: 2 buffering, 3 ready, 4 ended. Positions stand still unless given. */
    private fun at(
        nowMs: Long,
        state: Int = 3,
        playing: Boolean = false,
        paused: Boolean = false,
        positionMs: Long = 5_000L,
        aheadMs: Long = 0L,
        ready: Boolean = true,
        frame: Boolean = true,
        live: Boolean = false,
        suppression: Int = 0,
        audioTracks: Int = -1,
        videoTracks: Int = -1,
    ) = detector.inspect(
        FreezeDetector.Snapshot(
            nowMs, state, playing, !paused, suppression, positionMs, positionMs + aheadMs, 60_000L, ready, frame, live,
            audioTracks, videoTracks,
        ),
    )

    /**
     * Asserts kind and severity as a pair, with the detector's reason as the failure message, and
     * checks that frozen holds for every kind except HEALTHY and ENDED.
     */
    private fun FreezeDetector.Result.shows(kind: Kind, severity: Int) {
        assertEquals(reason, kind to severity, this.kind to this.severity)
        assertEquals(kind != Kind.HEALTHY && kind != Kind.ENDED, frozen)
    }

    @Test
    fun startupGraceHoldsUntilReadyOrFirstFrameOrTimeout() {
        // Buffering with neither a ready state nor a frame at 11000 is still in startup grace. A
        // first frame or a ready state ends it, and at 12000 the reason is empty even though both
        // are false again.
        assertEquals("startup grace", at(11_000, state = 2, ready = false, frame = false).reason)
        assertEquals("", at(11_500, state = 2, ready = false, frame = true).reason)
        assertEquals("", at(11_600, state = 2, ready = true, frame = false).reason)
        assertEquals("", at(12_000, state = 2, ready = false, frame = false).reason)
    }

    @Test
    fun onlyVodEndsNormally() {
        // A VOD reaching STATE_ENDED is ENDED and not frozen; the same state on a live stream
        // counts as HEALTHY.
        at(20_000, state = 4).shows(Kind.ENDED, 0)
        at(20_000, state = 4, live = true).shows(Kind.HEALTHY, 0)
    }

    @Test
    fun liveBufferingAfterReadyFreezesThenBecomesInfinite() {
        // The stall starts at 10000. It is healthy 1199 ms in, LIVE_FREEZE 85 at 1200 ms, and
        // INFINITE_BUFFERING 90 from 6000 ms.
        at(10_000, state = 2, live = true)
        at(11_199, state = 2, live = true).shows(Kind.HEALTHY, 0)
        at(11_200, state = 2, live = true).shows(Kind.LIVE_FREEZE, 85)
        at(15_999, state = 2, live = true).shows(Kind.LIVE_FREEZE, 85)
        at(16_000, state = 2, live = true).shows(Kind.INFINITE_BUFFERING, 90)
    }

    @Test
    fun bufferingBeforeReadyIsALoadFailure() {
        // A live stream that was never ready goes straight to INFINITE_BUFFERING after 1200 ms of
        // buffering, skipping LIVE_FREEZE.
        at(3_000, state = 2, ready = false, frame = false, live = true)
        at(4_200, state = 2, ready = false, frame = false, live = true).shows(Kind.INFINITE_BUFFERING, 90)

        detector.reset(0L)
        // The VOD form waits far longer: it is still healthy at 25999 and becomes VOD_BUFFERING 45
        // at 26000.
        at(12_000, state = 2, ready = false, frame = false)
        at(25_999, state = 2, ready = false, frame = false).shows(Kind.HEALTHY, 0)
        at(26_000, state = 2, ready = false, frame = false).shows(Kind.VOD_BUFFERING, 45)
    }

    @Test
    fun suppressionOutranksAFrozenDecoder() {
        // Ready, not playing and well buffered, with playback suppressed from 10100: the standing
        // position reads as SUPPRESSED 75 by 11900.
        at(10_000, live = true, aheadMs = 10_000)
        at(10_100, live = true, aheadMs = 10_000, suppression = 1)
        at(11_900, live = true, aheadMs = 10_000, suppression = 1).shows(Kind.SUPPRESSED, 75)
    }

    @Test
    fun lowAheadIsAnEdgeRiskLiveAndBufferingVod() {
        // A live stream with 1000 ms buffered ahead becomes LIVE_EDGE_RISK 65 by 11100. A VOD with
        // 2000 ms ahead takes until 28100 and reads as VOD_BUFFERING 45.
        at(10_000, live = true, aheadMs = 1_000)
        at(10_100, live = true, aheadMs = 1_000)
        at(11_100, live = true, aheadMs = 1_000).shows(Kind.LIVE_EDGE_RISK, 65)

        detector.reset(0L)
        at(20_000, aheadMs = 2_000)
        at(20_100, aheadMs = 2_000)
        at(28_100, aheadMs = 2_000).shows(Kind.VOD_BUFFERING, 45)
    }

    @Test
    fun readyWithoutProgressIsAFrozenDecoder() {
        // Ready and playing on a live stream with the position standing still: healthy at 11899,
        // FROZEN_DECODER 85 at 11900.
        at(10_000, live = true, playing = true, aheadMs = 10_000)
        at(10_100, live = true, playing = true, aheadMs = 10_000)
        at(11_899, live = true, playing = true, aheadMs = 10_000).shows(Kind.HEALTHY, 0)
        at(11_900, live = true, playing = true, aheadMs = 10_000).shows(Kind.FROZEN_DECODER, 85)
    }

    @Test
    fun playingWithoutProgressIsNoProgressRatedHigherLive() {
        // The same stall without a first frame is NO_PROGRESS. It rates 80 for live at 11900 and
        // 55 for VOD, which takes until 38100.
        at(10_000, live = true, playing = true, frame = false, aheadMs = 10_000)
        at(10_100, live = true, playing = true, frame = false, aheadMs = 10_000)
        at(11_900, live = true, playing = true, frame = false, aheadMs = 10_000).shows(Kind.NO_PROGRESS, 80)

        detector.reset(0L)
        at(20_000, playing = true, frame = false, aheadMs = 10_000)
        at(20_100, playing = true, frame = false, aheadMs = 10_000)
        at(38_100, playing = true, frame = false, aheadMs = 10_000).shows(Kind.NO_PROGRESS, 55)
    }

    @Test
    fun stallNearVodEndIsNoFreeze() {
        // Position 57000 plus 3000 ms buffered reaches the 60000 ms duration, so 40 s without
        // progress stays healthy.
        at(20_000, playing = true, positionMs = 57_000, aheadMs = 3_000)
        at(60_000, playing = true, positionMs = 57_000, aheadMs = 3_000).shows(Kind.HEALTHY, 0)
    }

    @Test
    fun trackMismatchOutranksStalls() {
        // Live buffering from 3000 with audio but no video is LIVE_FREEZE at 5499, and
        // AUDIO_ONLY_RISK 40 replaces it at 5500. Video without audio gives VIDEO_ONLY_RISK 25.
        at(3_000, state = 2, live = true, audioTracks = 1, videoTracks = 0)
        at(5_499, state = 2, live = true, audioTracks = 1, videoTracks = 0).shows(Kind.LIVE_FREEZE, 85)
        at(5_500, state = 2, live = true, audioTracks = 1, videoTracks = 0).shows(Kind.AUDIO_ONLY_RISK, 40)

        detector.reset(0L)
        at(3_000, state = 2, live = true, audioTracks = 0, videoTracks = 1)
        at(5_500, state = 2, live = true, audioTracks = 0, videoTracks = 1).shows(Kind.VIDEO_ONLY_RISK, 25)
    }

    @Test
    fun pausedPlaybackIsNoFreeze() {
        // With playWhenReady false, 30 s of a standing position stays healthy, and so does a live
        // stream with only 1000 ms ahead.
        for (nowMs in 10_000L..40_000L step 500) at(nowMs, paused = true, aheadMs = 30_000).shows(Kind.HEALTHY, 0)
        detector.reset(0L)
        for (nowMs in 10_000L..20_000L step 500) at(nowMs, paused = true, live = true, aheadMs = 1_000).shows(Kind.HEALTHY, 0)
    }

    @Test
    fun steadyProgressStaysHealthy() {
        for (step in 1..60L) {
            // The position keeps pace with the clock, 500 ms per 500 ms step, for 30 s.
            at(step * 500, playing = true, positionMs = step * 500, aheadMs = 10_000).shows(Kind.HEALTHY, 0)
        }
    }

    @Test
    fun resetAndMarkHealthyRestartTheTimers() {
        at(10_000, state = 2, live = true)
        at(11_000, state = 2, live = true)
        // Buffering has run since 10000. After markHealthy at 11000, 12199 is healthy, although
        // 2199 ms of stall would already pass the 1200 ms threshold; the freeze shows again at
        // 13399.
        detector.markHealthy(11_000)
        at(12_199, state = 2, live = true).shows(Kind.HEALTHY, 0)
        at(13_399, state = 2, live = true).shows(Kind.LIVE_FREEZE, 85)

        // After reset(20000), startup grace applies again, measured from the new start.
        detector.reset(20_000)
        assertEquals("startup grace", at(21_000, state = 2, ready = false, frame = false, live = true).reason)
    }
}
