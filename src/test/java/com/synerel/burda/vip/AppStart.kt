package com.synerel.burda.vip

import io.flutter.embedding.engine.FlutterEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: opens the app under Robolectric, plays the Dart side on the stand-in
 * engine, and plays -Durl (with -DsourceType) for -Dseconds in a media3_test_player view.
 * The plain test command does not run it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        println("MainActivity finished: ${activity.isFinishing}")
        println("SecurityGuard: ${SecurityGuard.check(activity)}")

        val engine = FlutterEngine(activity)
        activity.configureFlutterEngine(engine)
        val dart = DartSide(engine)
        for (method in listOf("checkSecurity", "getSignatureSha256", "getSecureConfig", "unknownMethod")) {
            val reply = dart.call("pars_security", method)
            // SecureConfig's values are never printed.
            val shown = if (method == "getSecureConfig" && reply?.kind == "success") "success (values withheld)" else reply
            println("pars_security.$method -> $shown")
        }

        val url = System.getProperty("url").orEmpty()
        val sourceType = System.getProperty("sourceType").orEmpty()
        val seconds = System.getProperty("seconds", "10").toLong()
        println("media3_test_player: url=$url sourceType=$sourceType for ${seconds}s")
        val view = engine.platformViewsController.createView(
            "media3_test_player", 0, mapOf("url" to url, "sourceType" to sourceType),
        )
        var printed = 0
        dart.play(seconds * 1_000) {
            dart.viewEvents.drop(printed).forEach { println("event ${it.method} ${it.arguments}") }
            printed = dart.viewEvents.size
            false
        }
        view?.dispose()
        dart.viewEvents.drop(printed).forEach { println("event ${it.method} ${it.arguments}") }
        println("media3_test_player disposed")
    }
}
