/*
 * Turns periodic samples of a media3 player's state into a single stall verdict. The caller builds
 * a Snapshot on each poll and passes it to inspect. The detector keeps, for each suspicious
 * condition, the time that condition was first seen, and a condition becomes a verdict once it has
 * lasted past a live or VOD threshold. Results depend on the gaps between successive calls. reset
 * sets the startup origin and clears every timer and anchor, while markHealthy clears only the
 * condition timers.
 */
package com.synerel.burda.vip

import androidx.media3.common.C
import androidx.media3.common.Player

/**
 * All values are milliseconds. Each live/VOD pair is picked per call from snapshot.liveLike, while
 * minProgressDeltaMs applies to both.
 */
class FreezeDetector(
    private val liveStartupGraceMs: Long = 2_200L,
    private val vodStartupGraceMs: Long = 12_000L,
    private val liveBufferingStuckMs: Long = 1_200L,
    private val vodBufferingStuckMs: Long = 14_000L,
    private val livePlayingStuckMs: Long = 1_800L,
    private val vodPlayingStuckMs: Long = 18_000L,
    private val minProgressDeltaMs: Long = 180L,
    private val liveLowAheadThresholdMs: Long = 1_500L,
    private val liveLowAheadStuckMs: Long = 1_000L,
    private val vodLowAheadThresholdMs: Long = 3_000L,
    private val vodLowAheadStuckMs: Long = 8_000L,
    private val infiniteBufferingLiveMs: Long = 6_000L,
    private val infiniteBufferingVodMs: Long = 35_000L
) {
    /**
     * inspect picks exactly one kind per call by a fixed priority order, and result maps each kind
     * to a severity.
     */
    enum class Kind {
        HEALTHY,
        LIVE_FREEZE,
        VOD_BUFFERING,
        AUDIO_ONLY_RISK,
        VIDEO_ONLY_RISK,
        FROZEN_DECODER,
        LIVE_EDGE_RISK,
        NO_PROGRESS,
        INFINITE_BUFFERING,
        SUPPRESSED,
        ENDED
    }

    /**
     * Origin for the startup grace window and for Result.startupMs. It stays 0 until reset runs,
     * so with wall-clock snapshots sinceStartMs is then far past any grace.
     */
    private var preparedAtMs = 0L
    /**
     * Refreshed on every sample that shows progress or reports playing in READY. unhealthyMs
     * counts from here.
     */
    private var lastHealthyAtMs = 0L
    /**
     * Start of the current BUFFERING run, or 0 when the player is not buffering.
     */
    private var lastBufferingAtMs = 0L
    /**
     * A value of -1 means no earlier sample. The first call counts as advanced only if position
     * exceeds -1 + 180 = 179.
     */
    private var lastPositionMs = -1L
    private var lastBufferedPositionMs = -1L
    /**
     * Anchor that playingWithoutEnd measures against. It moves only when position really advances,
     * or is seeded once by updateLastPositions.
     */
    private var lastPlayingPositionMs = -1L
    /**
     * These condition timers all follow one rule: 0 means the condition is not active, and
     * otherwise the field holds the sample time when it began.
     */
    private var lastSuppressedAtMs = 0L
    private var lastPlayingWithoutEndAtMs = 0L
    private var lastLowAheadAtMs = 0L
    private var lastDecoderFrozenAtMs = 0L
    private var lastNoProgressAtMs = 0L
    private var lastAudioOnlyRiskAtMs = 0L
    private var lastVideoOnlyRiskAtMs = 0L

    /**
     * One poll of player state. Track counts default to -1, which keeps both audio-only and
     * video-only risk false, since those checks need one count above 0 and the other exactly 0.
     */
    data class Snapshot(
        val nowMs: Long,
        val playbackState: Int,
        val isPlaying: Boolean,
        val playWhenReady: Boolean,
        val playbackSuppressionReason: Int,
        val positionMs: Long,
        val bufferedPositionMs: Long,
        val durationMs: Long,
        val readySeen: Boolean,
        val firstFrameSeen: Boolean,
        val liveLike: Boolean,
        val audioTrackCount: Int = -1,
        val videoTrackCount: Int = -1,
        val selectedAudioCount: Int = -1,
        val selectedVideoCount: Int = -1
    )

    /**
     * frozen is true only when a non-HEALTHY, non-ENDED kind was chosen after the grace and ended
     * exits. The grace exit returns reason "startup grace" with frozen false.
     */
    data class Result(
        val frozen: Boolean,
        val reason: String = "",
        val positionAdvanced: Boolean = false,
        val bufferAdvanced: Boolean = false,
        val unhealthyMs: Long = 0L,
        val bufferingMs: Long = 0L,
        val suppressedMs: Long = 0L,
        val playingWithoutEndMs: Long = 0L,
        val lowAheadMs: Long = 0L,
        val aheadMs: Long = 0L,
        val kind: Kind = Kind.HEALTHY,
        val liveLike: Boolean = false,
        val severity: Int = 0,
        val startupMs: Long = 0L,
        val decoderFrozenMs: Long = 0L,
        val noProgressMs: Long = 0L,
        val audioOnlyRisk: Boolean = false,
        val videoOnlyRisk: Boolean = false
    )

    /**
     * The default uses wall-clock time, so the snapshots' nowMs must come from the same clock for
     * the subtractions to mean anything.
     */
    fun reset(nowMs: Long = System.currentTimeMillis()) {
        preparedAtMs = nowMs
        lastHealthyAtMs = nowMs
        lastBufferingAtMs = 0L
        lastPositionMs = -1L
        lastBufferedPositionMs = -1L
        lastPlayingPositionMs = -1L
        lastSuppressedAtMs = 0L
        lastPlayingWithoutEndAtMs = 0L
        lastLowAheadAtMs = 0L
        lastDecoderFrozenAtMs = 0L
        lastNoProgressAtMs = 0L
        lastAudioOnlyRiskAtMs = 0L
        lastVideoOnlyRiskAtMs = 0L
    }

    /**
     * Unlike reset, this keeps preparedAtMs and the position anchors, so the next inspect still
     * compares against the last sample.
     */
    fun markHealthy(nowMs: Long = System.currentTimeMillis()) {
        lastHealthyAtMs = nowMs
        lastBufferingAtMs = 0L
        lastSuppressedAtMs = 0L
        lastPlayingWithoutEndAtMs = 0L
        lastLowAheadAtMs = 0L
        lastDecoderFrozenAtMs = 0L
        lastNoProgressAtMs = 0L
        lastAudioOnlyRiskAtMs = 0L
        lastVideoOnlyRiskAtMs = 0L
    }

    /**
     * The order matters. Progress is judged against the previous sample, then each condition timer
     * starts, continues or clears, then the anchors are updated, and only then do the grace and
     * ended exits and the priority checks run.
     */
    fun inspect(snapshot: Snapshot): Result {
        val nowMs = snapshot.nowMs
        val playbackState = snapshot.playbackState
        val liveLike = snapshot.liveLike
        val startupGrace = if (liveLike) liveStartupGraceMs else vodStartupGraceMs
        val bufferingStuckThreshold = if (liveLike) liveBufferingStuckMs else vodBufferingStuckMs
        val playingStuckThreshold = if (liveLike) livePlayingStuckMs else vodPlayingStuckMs
        val lowAheadThreshold = if (liveLike) liveLowAheadThresholdMs else vodLowAheadThresholdMs
        val lowAheadStuckThreshold = if (liveLike) liveLowAheadStuckMs else vodLowAheadStuckMs
        val infiniteBufferingThreshold = if (liveLike) infiniteBufferingLiveMs else infiniteBufferingVodMs
        // Buffered-but-unplayed time, floored at 0 so a stale buffered position never yields a
        // negative value.
        val aheadMs = (snapshot.bufferedPositionMs - snapshot.positionMs).coerceAtLeast(0L)
        val sinceStartMs = (nowMs - preparedAtMs).coerceAtLeast(0L)
        // Progress is measured against the previous sample only. With a last position of 5000,
        // 5180 is not advanced but 5181 is, so a stream creeping by 180ms or less per poll never
        // counts as moving.
        val positionAdvanced = snapshot.positionMs > lastPositionMs + minProgressDeltaMs
        val bufferAdvanced = snapshot.bufferedPositionMs > lastBufferedPositionMs + minProgressDeltaMs

        // A playing READY player with position above 0 refreshes lastHealthyAtMs even without
        // movement. However, only real position or buffer advance clears the no-progress and
        // decoder timers.
        if (positionAdvanced || bufferAdvanced || (snapshot.isPlaying && playbackState == Player.STATE_READY && snapshot.positionMs > 0L)) {
            lastHealthyAtMs = nowMs
            if (playbackState != Player.STATE_BUFFERING) lastBufferingAtMs = 0L
            if (positionAdvanced) {
                lastPlayingPositionMs = snapshot.positionMs
                lastPlayingWithoutEndAtMs = 0L
            }
            if (positionAdvanced || bufferAdvanced) {
                lastNoProgressAtMs = 0L
                lastDecoderFrozenAtMs = 0L
            }
        } else if (lastNoProgressAtMs == 0L) {
            // Starts only on a sample with no healthy signal at all. Once set, it keeps counting
            // until real progress is seen.
            lastNoProgressAtMs = nowMs
        }

        if (playbackState != Player.STATE_BUFFERING) lastBufferingAtMs = 0L
        if (playbackState == Player.STATE_BUFFERING && lastBufferingAtMs == 0L) {
            lastBufferingAtMs = nowMs
        }
        // Example: buffering first seen at 1000 and now 2300 gives 1300ms, which passes the live
        // 1200ms bufferingStuck threshold.
        val bufferingMs = if (playbackState == Player.STATE_BUFFERING && lastBufferingAtMs > 0L) nowMs - lastBufferingAtMs else 0L
        val unhealthyMs = (nowMs - lastHealthyAtMs).coerceAtLeast(0L)
        val noProgressMs = if (lastNoProgressAtMs > 0L) nowMs - lastNoProgressAtMs else 0L

        // The player wants to play but reports a suppression reason, and nothing is moving. Any
        // advance clears the suppressed timer.
        val suppressed = snapshot.playWhenReady &&
            snapshot.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE &&
            !positionAdvanced &&
            !bufferAdvanced
        if (suppressed) {
            if (lastSuppressedAtMs == 0L) lastSuppressedAtMs = nowMs
        } else {
            lastSuppressedAtMs = 0L
        }
        val suppressedMs = if (lastSuppressedAtMs > 0L) nowMs - lastSuppressedAtMs else 0L

        // The player claims to be playing in READY, but position is still within 180ms of the
        // anchor. With an anchor of 10000 and a position of 10150 this holds. It is skipped in the
        // last 3.5s of a VOD.
        val playingWithoutEnd = snapshot.isPlaying && playbackState == Player.STATE_READY && !positionAdvanced && !bufferAdvanced && snapshot.positionMs > 0L &&
            lastPlayingPositionMs >= 0L && kotlin.math.abs(snapshot.positionMs - lastPlayingPositionMs) <= minProgressDeltaMs &&
            !isNearVodEnd(snapshot)
        if (playingWithoutEnd) {
            if (lastPlayingWithoutEndAtMs == 0L) lastPlayingWithoutEndAtMs = nowMs
        } else {
            lastPlayingWithoutEndAtMs = 0L
        }
        val playingWithoutEndMs = if (lastPlayingWithoutEndAtMs > 0L) nowMs - lastPlayingWithoutEndAtMs else 0L

        // Ahead must be from 1 up to the threshold, so a fully drained buffer (ahead 0) never
        // counts here. Live example: ahead 1200ms counts against the 1500ms threshold.
        val lowAhead = snapshot.playWhenReady && snapshot.readySeen && snapshot.firstFrameSeen && aheadMs in 1L..lowAheadThreshold && !positionAdvanced && !bufferAdvanced && (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING)
        if (lowAhead) {
            if (lastLowAheadAtMs == 0L) lastLowAheadAtMs = nowMs
        } else {
            lastLowAheadAtMs = 0L
        }
        val lowAheadMs = if (lastLowAheadAtMs > 0L) nowMs - lastLowAheadAtMs else 0L

        // Both risks wait for readySeen and for the startup grace to pass. They compare available
        // track counts, not selected ones.
        val audioOnlyRisk = snapshot.audioTrackCount > 0 && snapshot.videoTrackCount == 0 && snapshot.readySeen && sinceStartMs > startupGrace
        val videoOnlyRisk = snapshot.videoTrackCount > 0 && snapshot.audioTrackCount == 0 && snapshot.readySeen && sinceStartMs > startupGrace
        // Same start-or-clear timer pattern as the other conditions, written inline.
        if (audioOnlyRisk) lastAudioOnlyRiskAtMs = if (lastAudioOnlyRiskAtMs == 0L) nowMs else lastAudioOnlyRiskAtMs else lastAudioOnlyRiskAtMs = 0L
        if (videoOnlyRisk) lastVideoOnlyRiskAtMs = if (lastVideoOnlyRiskAtMs == 0L) nowMs else lastVideoOnlyRiskAtMs else lastVideoOnlyRiskAtMs = 0L

        // Unlike playingWithoutEnd, this ignores isPlaying. A READY player that wants to play and
        // shows no movement qualifies.
        val decoderFrozenCandidate = snapshot.playWhenReady && snapshot.readySeen && snapshot.firstFrameSeen && playbackState == Player.STATE_READY && !positionAdvanced && !bufferAdvanced && !isNearVodEnd(snapshot)
        if (decoderFrozenCandidate) {
            if (lastDecoderFrozenAtMs == 0L) lastDecoderFrozenAtMs = nowMs
        } else {
            lastDecoderFrozenAtMs = 0L
        }
        val decoderFrozenMs = if (lastDecoderFrozenAtMs > 0L) nowMs - lastDecoderFrozenAtMs else 0L

        // This must run after every comparison above and before any return, so that grace and
        // ended samples still move the anchors for the next call.
        updateLastPositions(snapshot)

        // Grace applies only before any ready state or first frame. All timers above have already
        // been updated, so durations include the grace period once it ends.
        val firstFrameGraceActive = !snapshot.readySeen && !snapshot.firstFrameSeen && sinceStartMs < startupGrace
        if (firstFrameGraceActive) {
            return result(false, Kind.HEALTHY, "startup grace", snapshot, positionAdvanced, bufferAdvanced, unhealthyMs, bufferingMs, suppressedMs, playingWithoutEndMs, lowAheadMs, aheadMs, sinceStartMs, decoderFrozenMs, noProgressMs, audioOnlyRisk, videoOnlyRisk)
        }

        // Only VOD treats ENDED as normal. A live-like stream in ENDED falls through to the stall
        // checks.
        if (!liveLike && playbackState == Player.STATE_ENDED) {
            return result(false, Kind.ENDED, "vod ended normally", snapshot, positionAdvanced, bufferAdvanced, unhealthyMs, bufferingMs, suppressedMs, playingWithoutEndMs, lowAheadMs, aheadMs, sinceStartMs, decoderFrozenMs, noProgressMs, audioOnlyRisk, videoOnlyRisk)
        }

        // This shares bufferingMs with bufferingStuck but uses a longer threshold, for example
        // 6000ms live against 1200ms.
        val infiniteBuffer = playbackState == Player.STATE_BUFFERING && bufferingMs >= infiniteBufferingThreshold && !bufferAdvanced
        val suppressionStuck = suppressed && suppressedMs >= playingStuckThreshold
        val bufferingStuck = playbackState == Player.STATE_BUFFERING && bufferingMs >= bufferingStuckThreshold
        val frozenDecoderStuck = decoderFrozenCandidate && decoderFrozenMs >= playingStuckThreshold
        val playingWithoutEndStuck = playingWithoutEnd && playingWithoutEndMs >= playingStuckThreshold
        val lowAheadStuck = lowAhead && lowAheadMs >= lowAheadStuckThreshold
        // The player wants to play, is not playing, has been ready before, and has gone without a
        // healthy signal for the playing threshold.
        val unhealthyStuck = snapshot.playWhenReady && !snapshot.isPlaying && snapshot.readySeen && unhealthyMs >= playingStuckThreshold && !bufferAdvanced
        // These risk windows are fixed at 2.5s live and 12s VOD rather than taken from the
        // constructor.
        val audioOnlyRiskStuck = audioOnlyRisk && lastAudioOnlyRiskAtMs > 0L && nowMs - lastAudioOnlyRiskAtMs >= if (liveLike) 2_500L else 12_000L
        val videoOnlyRiskStuck = videoOnlyRisk && lastVideoOnlyRiskAtMs > 0L && nowMs - lastVideoOnlyRiskAtMs >= if (liveLike) 2_500L else 12_000L

        // The first true case wins. Example: a live stream that has been ready, buffering for
        // 7000ms with no buffer advance, gives INFINITE_BUFFERING with severity 90. At 3000ms, if
        // no earlier case matches, it gives LIVE_FREEZE with severity 85.
        val (kind, reason) = when {
            audioOnlyRiskStuck -> Kind.AUDIO_ONLY_RISK to "Audio-only risk: audio tracks exist but no video track for ${nowMs - lastAudioOnlyRiskAtMs}ms"
            videoOnlyRiskStuck -> Kind.VIDEO_ONLY_RISK to "Video-only risk: video tracks exist but no audio track for ${nowMs - lastVideoOnlyRiskAtMs}ms"
            suppressionStuck -> Kind.SUPPRESSED to "Player stuck suppressed for ${suppressedMs}ms"
            infiniteBuffer -> Kind.INFINITE_BUFFERING to if (liveLike) "Live infinite buffering for ${bufferingMs}ms" else "VOD infinite buffering for ${bufferingMs}ms"
            lowAheadStuck && liveLike -> Kind.LIVE_EDGE_RISK to "Live edge low ahead for ${lowAheadMs}ms ahead=${aheadMs}ms"
            lowAheadStuck -> Kind.VOD_BUFFERING to "VOD low ahead buffering for ${lowAheadMs}ms ahead=${aheadMs}ms"
            frozenDecoderStuck -> Kind.FROZEN_DECODER to "Frozen decoder suspected for ${decoderFrozenMs}ms"
            playingWithoutEndStuck -> Kind.NO_PROGRESS to "Player playing but no progress for ${playingWithoutEndMs}ms"
            // Before any ready state, live stuck buffering is reported as INFINITE_BUFFERING even
            // below the infinite threshold.
            bufferingStuck && !snapshot.readySeen && liveLike -> Kind.INFINITE_BUFFERING to "Live stuck buffering and not loading for ${bufferingMs}ms"
            bufferingStuck && !snapshot.readySeen -> Kind.VOD_BUFFERING to "VOD stuck buffering and not loading for ${bufferingMs}ms"
            bufferingStuck && liveLike -> Kind.LIVE_FREEZE to "Live stuck buffering with no progress for ${bufferingMs}ms"
            bufferingStuck -> Kind.VOD_BUFFERING to "VOD stuck buffering with no progress for ${bufferingMs}ms"
            unhealthyStuck && liveLike -> Kind.LIVE_FREEZE to "Live not loading after ready for ${unhealthyMs}ms"
            unhealthyStuck -> Kind.VOD_BUFFERING to "VOD not loading after ready for ${unhealthyMs}ms"
            // Catch-all for a no-progress run that none of the specific checks above explained. It
            // needs playWhenReady, so a paused player never reaches it.
            noProgressMs >= playingStuckThreshold && snapshot.playWhenReady && liveLike -> Kind.NO_PROGRESS to "Live no progress for ${noProgressMs}ms"
            noProgressMs >= playingStuckThreshold && snapshot.playWhenReady -> Kind.NO_PROGRESS to "VOD no progress for ${noProgressMs}ms"
            else -> Kind.HEALTHY to ""
        }

        val frozen = reason.isNotBlank()
        return result(frozen, kind, reason, snapshot, positionAdvanced, bufferAdvanced, unhealthyMs, bufferingMs, suppressedMs, playingWithoutEndMs, lowAheadMs, aheadMs, sinceStartMs, decoderFrozenMs, noProgressMs, audioOnlyRisk, videoOnlyRisk)
    }

    /**
     * Copies the computed values into Result and adds a severity. Some kinds score higher when the
     * snapshot is live-like.
     */
    private fun result(
        frozen: Boolean,
        kind: Kind,
        reason: String,
        snapshot: Snapshot,
        positionAdvanced: Boolean,
        bufferAdvanced: Boolean,
        unhealthyMs: Long,
        bufferingMs: Long,
        suppressedMs: Long,
        playingWithoutEndMs: Long,
        lowAheadMs: Long,
        aheadMs: Long,
        startupMs: Long,
        decoderFrozenMs: Long,
        noProgressMs: Long,
        audioOnlyRisk: Boolean,
        videoOnlyRisk: Boolean
    ): Result {
        val severity = when (kind) {
            Kind.HEALTHY, Kind.ENDED -> 0
            Kind.AUDIO_ONLY_RISK -> 40
            Kind.VIDEO_ONLY_RISK -> 25
            Kind.SUPPRESSED -> 75
            Kind.LIVE_EDGE_RISK -> 65
            Kind.LIVE_FREEZE -> 85
            Kind.VOD_BUFFERING -> if (snapshot.liveLike) 70 else 45
            Kind.NO_PROGRESS -> if (snapshot.liveLike) 80 else 55
            Kind.FROZEN_DECODER -> 85
            Kind.INFINITE_BUFFERING -> if (snapshot.liveLike) 90 else 70
        }
        return Result(
            frozen = frozen,
            reason = reason,
            positionAdvanced = positionAdvanced,
            bufferAdvanced = bufferAdvanced,
            unhealthyMs = unhealthyMs,
            bufferingMs = bufferingMs,
            suppressedMs = suppressedMs,
            playingWithoutEndMs = playingWithoutEndMs,
            lowAheadMs = lowAheadMs,
            aheadMs = aheadMs,
            kind = kind,
            liveLike = snapshot.liveLike,
            severity = severity,
            startupMs = startupMs,
            decoderFrozenMs = decoderFrozenMs,
            noProgressMs = noProgressMs,
            audioOnlyRisk = audioOnlyRisk,
            videoOnlyRisk = videoOnlyRisk
        )
    }

    /**
     * True only for VOD with a known positive duration when 0 to 3500ms remain. For a 60000ms
     * duration, position 57000 leaves 3000ms and counts, while a position past the duration gives
     * a negative value and does not.
     */
    private fun isNearVodEnd(snapshot: Snapshot): Boolean {
        if (snapshot.liveLike) return false
        val duration = snapshot.durationMs
        if (duration <= 0L || duration == C.TIME_UNSET) return false
        return duration - snapshot.positionMs in 0L..3500L
    }

    /**
     * lastPlayingPositionMs is seeded here only while it is still negative. After that, only a
     * real advance in inspect moves it, so reset re-arms the seeding but markHealthy does not.
     */
    private fun updateLastPositions(snapshot: Snapshot) {
        lastPositionMs = snapshot.positionMs
        lastBufferedPositionMs = snapshot.bufferedPositionMs
        if (snapshot.isPlaying && snapshot.playbackState == Player.STATE_READY && snapshot.positionMs > 0L && lastPlayingPositionMs < 0L) {
            lastPlayingPositionMs = snapshot.positionMs
        }
    }
}
