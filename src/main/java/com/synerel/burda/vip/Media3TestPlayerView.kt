/*
 * Shows an ExoPlayer on a SurfaceView as a Flutter platform view and reports on it over one method
 * channel. Construction sends the stream type and FFmpeg status once, then starts playback. After
 * that, the player listener forwards state changes and errors as they happen. A runnable on the
 * main looper takes a snapshot of player state every 500 ms and hands it to FreezeDetector, whose
 * timers are reset when playback starts and restarted after recovery. dispose must stop that
 * polling before it releases the player.
 */
package com.synerel.burda.vip

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Plays the url of the creation arguments and reports to Dart over the "media3_test_player"
 * channel: the resolved stream type, the FFmpeg status, state changes, player errors and freezes.
 */
internal class Media3TestPlayerView(
    context: Context,
    args: Map<*, *>,
    messenger: BinaryMessenger,
) : PlatformView {
    companion object {
        private const val CHANNEL = "media3_test_player"
        /**
         * Poll period for the freeze check; the first check also waits one full period after
         * playback starts.
         */
        private const val CHECK_INTERVAL_MS = 500L
    }

    private val channel = MethodChannel(messenger, CHANNEL)
    private val handler = Handler(Looper.getMainLooper())
    private val surfaceView = SurfaceView(context)
    private val player = ExoPlayer.Builder(context, Media3RenderersFactory.create(context)).build()
    private val freezeDetector = FreezeDetector()
    /**
     * Latched true on the first STATE_READY and never cleared, so later buffering is still known
     * to come after a ready state.
     */
    private var readySeen = false
    /**
     * Latched by the first rendered frame; together with readySeen it lets the detector tell
     * buffering before any start from a stall after it.
     */
    private var firstFrameSeen = false

    // Set once a freeze is sent, so each stall is reported once; cleared when playback recovers.
    private var freezeReported = false

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY) readySeen = true
            // Any other value, STATE_IDLE included, is sent as idle.
            val name = when (playbackState) {
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                Player.STATE_ENDED -> "ended"
                else -> "idle"
            }
            channel.invokeMethod("playbackState", mapOf("state" to name))
        }

        override fun onRenderedFirstFrame() {
            firstFrameSeen = true
        }

        // The error is only forwarded and the player is not released here, so freeze polling goes
        // on until dispose.
        override fun onPlayerError(error: PlaybackException) {
            channel.invokeMethod(
                "playerError",
                mapOf("errorCodeName" to error.errorCodeName, "message" to error.message),
            )
        }
    }

    /**
     * Reposts itself after each check, so it keeps running every CHECK_INTERVAL_MS until dispose
     * removes it.
     */
    private val freezeCheck = object : Runnable {
        override fun run() {
            checkFreeze()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    init {
        // A missing or non-string url becomes empty and is still handed to the player, which then
        // fails through onPlayerError.
        val url = args["url"] as? String ?: ""
        val streamType = Media3StreamType.resolve(url, args["sourceType"] as? String ?: "")
        channel.invokeMethod(
            "streamType",
            mapOf("eventName" to streamType.eventName, "mimeType" to streamType.mimeType),
        )
        val ffmpeg = Media3FfmpegStatus.inspect()
        channel.invokeMethod(
            "ffmpegStatus",
            mapOf("installed" to ffmpeg.installed, "nativeAvailable" to ffmpeg.nativeAvailable, "version" to ffmpeg.version),
        )

        player.setVideoSurfaceView(surfaceView)
        // The listener is added before prepare so the first buffering transition is reported too.
        player.addListener(listener)
        player.setMediaItem(MediaItem.Builder().setUri(url).setMimeType(streamType.mimeType).build())
        player.prepare()
        player.play()
        // Timers start from elapsedRealtime, a monotonic clock, so startup grace counts from this
        // point and wall clock changes cannot shift it.
        freezeDetector.reset(SystemClock.elapsedRealtime())
        handler.postDelayed(freezeCheck, CHECK_INTERVAL_MS)
    }

    private fun checkFreeze() {
        val nowMs = SystemClock.elapsedRealtime()
        val result = freezeDetector.inspect(snapshot(nowMs))
        // Only the first frozen result after start or recovery is sent; later frozen checks of the
        // same stall stay silent.
        if (result.frozen && !freezeReported) {
            freezeReported = true
            channel.invokeMethod(
                "freeze",
                mapOf("kind" to result.kind.name, "reason" to result.reason, "severity" to result.severity),
            )
        } else if (!result.frozen && freezeReported && result.positionAdvanced) {
            freezeReported = false
            freezeDetector.markHealthy(nowMs)
        }
    }

    private fun snapshot(nowMs: Long): FreezeDetector.Snapshot {
        var audioTracks = 0
        var videoTracks = 0
        var selectedAudio = 0
        var selectedVideo = 0
        // Sums over all groups. For example, audio groups of 2 and 1 tracks with one track
        // selected give audioTracks 3 and selectedAudio 1. Text and other track types are ignored.
        for (group in player.currentTracks.groups) {
            val selected = (0 until group.length).count { group.isTrackSelected(it) }
            when (group.type) {
                C.TRACK_TYPE_AUDIO -> {
                    audioTracks += group.length
                    selectedAudio += selected
                }
                C.TRACK_TYPE_VIDEO -> {
                    videoTracks += group.length
                    selectedVideo += selected
                }
            }
        }
        return FreezeDetector.Snapshot(
            nowMs = nowMs,
            playbackState = player.playbackState,
            isPlaying = player.isPlaying,
            playWhenReady = player.playWhenReady,
            playbackSuppressionReason = player.playbackSuppressionReason,
            positionMs = player.currentPosition,
            bufferedPositionMs = player.bufferedPosition,
            durationMs = player.duration,
            readySeen = readySeen,
            firstFrameSeen = firstFrameSeen,
            liveLike = player.isCurrentMediaItemLive,
            audioTrackCount = audioTracks,
            videoTrackCount = videoTracks,
            selectedAudioCount = selectedAudio,
            selectedVideoCount = selectedVideo,
        )
    }

    override fun getView(): View = surfaceView

    override fun dispose() {
        // Callbacks are removed first so no queued check reads the player after release.
        handler.removeCallbacks(freezeCheck)
        player.removeListener(listener)
        player.release()
    }
}
