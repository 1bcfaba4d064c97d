/*
 * Robolectric tests that create a media3_test_player view through the platform views controller
 * and check the events it sends to the Dart side. The view plays from a local HTTP server or from
 * an unreachable address. DartSide.play advances real time and the main looper together, stopping
 * early once the awaited event appears. The server writes part or all of a WAV file and then holds
 * the response open until the test ends. A short file therefore ends normally, while a long one
 * stalls.
 */
package com.synerel.burda.vip

import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {
    /**
     * Port 0 lets the system pick a free port, which serveWav reads back into its url.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val serverDone = CountDownLatch(1)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    private val engine = FlutterEngine(activity).also { activity.configureFlutterEngine(it) }
    private val dart = DartSide(engine)

    @After
    fun stopServer() {
        // The latch is released before stop so a handler still holding its response can close it.
        serverDone.countDown()
        server.stop(0)
    }

    /** A mono 16-bit 8 kHz tone; [sentSeconds] of it are sent, then the response hangs. */
    private fun serveWav(seconds: Int, sentSeconds: Int = seconds): String {
        // 8000 samples per second at 2 bytes each give 16000 data bytes per second; 1 s gives
        // 16000 bytes after the 44-byte header.
        val data = 16_000 * seconds
        val wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length minus 8: the 36 remaining header bytes plus the data.
        wav.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        // The fmt chunk is size 16, PCM, 1 channel, 8000 Hz, 16000 bytes/s, 2-byte frames and 16
        // bits per sample.
        wav.putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
        wav.put("data".toByteArray()).putInt(data)
        for (i in 0 until data / 2) wav.putShort((Math.sin(i / 4.0) * 8_000).toInt().toShort())
        server.createContext("/tone.wav") { exchange ->
            exchange.sendResponseHeaders(200, wav.capacity().toLong())
            // Content-Length promises the whole file, but only the header and sentSeconds of
            // samples are written, e.g. 44 + 80000 bytes for 5 of 30 s.
            exchange.responseBody.write(wav.array(), 0, 44 + 16_000 * sentSeconds)
            exchange.responseBody.flush()
            serverDone.await()
            exchange.close()
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/tone.wav"
    }

    private fun open(url: String, sourceType: String = "") =
        engine.platformViewsController.createView("media3_test_player", 1, mapOf("url" to url, "sourceType" to sourceType))!!

    private fun events(name: String) = dart.viewEvents.filter { it.method == name }.map { it.arguments as Map<*, *> }

    @Test
    fun playsServedStreamToItsEnd() {
        val view = open(serveWav(1))
        dart.play(8_000) { events("playbackState").any { it["state"] == "ended" } }
        view.dispose()

        // With no hint and a .wav path, the type resolves to auto with no mime type set.
        assertEquals(mapOf("eventName" to "auto", "mimeType" to null), events("streamType").single())
        assertEquals(false, events("ffmpegStatus").single()["installed"])
        // Ended is only reached once the position has advanced through the whole tone.
        assertEquals(listOf("buffering", "ready", "ended"), events("playbackState").map { it["state"] })
    }

    @Test
    fun closedPortReportsError() {
        // The test expects nothing to accept connections on port 9, so the connection fails.
        val view = open("http://127.0.0.1:9/none.mp4", "mp4")
        dart.play(5_000) { events("playerError").isNotEmpty() }
        view.dispose()
        assertEquals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", events("playerError").single()["errorCodeName"])
    }

    @Test
    fun emptyUrlReportsErrorAndKeepsRunning() {
        val view = open("")
        dart.play(5_000) { events("playerError").isNotEmpty() }
        view.dispose()
        assertEquals(1, events("playerError").size)
        // The security channel still answers after the player error.
        assertEquals("success", dart.call("pars_security", "checkSecurity")!!.kind)
    }

    @Test
    fun stallMidStreamIsReportedOnce() {
        val view = open(serveWav(seconds = 30, sentSeconds = 5))
        dart.play(20_000)
        view.dispose()
        // Five of the thirty seconds play, then buffering begins and never ends. Checks keep
        // running for the rest of the 20 s, yet only one freeze is sent.
        assertEquals(listOf("buffering", "ready", "buffering"), events("playbackState").map { it["state"] })
        val freeze = events("freeze").single()
        assertEquals("VOD_BUFFERING", freeze["kind"])
        assertEquals(45, freeze["severity"])
    }
}
