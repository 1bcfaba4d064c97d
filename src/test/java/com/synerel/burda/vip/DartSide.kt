package com.synerel.burda.vip

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays the Dart side on the stand-in engine: sends method calls and keeps what views send.
 */
internal class DartSide(private val engine: FlutterEngine) {
    data class Reply(val kind: String, val value: Any?, val message: String? = null)

    val viewEvents = mutableListOf<MethodCall>()

    init {
        MethodChannel(engine.dartExecutor.dartMessenger, "media3_test_player").setMethodCallHandler { call, _ ->
            viewEvents.add(call)
        }
    }

    fun call(channel: String, method: String): Reply? {
        var reply: Reply? = null
        MethodChannel(engine.dartExecutor.dartMessenger, channel).invokeMethod(method, null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = Reply("success", result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorCode, errorMessage)
            }

            override fun notImplemented() {
                reply = Reply("notImplemented", null)
            }
        })
        return reply
    }

    /** The player loads on real threads while the main looper's clock is Robolectric's: keep both moving. */
    fun play(millis: Long, until: () -> Boolean = { false }) {
        var left = millis
        while (left > 0 && !until()) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            left -= 50
        }
    }
}
