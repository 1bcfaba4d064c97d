/*
 * Hosts the Flutter UI and gates it on SecurityGuard.check, both at launch and on each request
 * from Dart. configureFlutterEngine registers a platform view factory and a method channel on the
 * engine's binary messenger. The channel handlers run the check again on every call instead of
 * reusing the launch result. As a result, getSecureConfig returns SecureConfig values only while
 * the check passes at the moment of the call.
 */
package com.synerel.burda.vip

import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * The Dart side must open a MethodChannel with this exact name, or its calls never reach
         * the handler below.
         */
        private const val SECURITY_CHANNEL = "pars_security"
    }

    /**
     * The check runs first. A failing install still calls super.onCreate, as Android requires,
     * then finishes at once, so the Flutter UI never starts. finishAndRemoveTask also removes the
     * task from the recents list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val securityResult = SecurityGuard.check(this)
        if (!securityResult.ok) {
            super.onCreate(savedInstanceState)
            finishAndRemoveTask()
            return
        }
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Dart creates this view by passing the same view type string. Every view the factory
        // builds shares the engine's messenger.
        flutterEngine
            .platformViewsController
            .registry
            .registerViewFactory(
                "media3_test_player",
                Media3TestPlayerFactory(flutterEngine.dartExecutor.binaryMessenger),
            )

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SECURITY_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "getSecureConfig" -> {
                    val securityResult = SecurityGuard.check(this)
                    if (!securityResult.ok) {
                        // Dart receives this as a PlatformException with code SECURITY_BLOCKED,
                        // the check's reason as message, and no details.
                        result.error("SECURITY_BLOCKED", securityResult.reason, null)
                    } else {
                        result.success(SecureConfig.values())
                    }
                }
                "getSignatureSha256" -> result.success(SecurityGuard.getSigningCertificateSha256(this))
                "checkSecurity" -> {
                    // This always succeeds, even when the check fails, so Dart can read ok and
                    // each flag itself. Every value must be a type StandardMessageCodec can
                    // encode.
                    val securityResult = SecurityGuard.check(this)
                    result.success(
                        mapOf(
                            "ok" to securityResult.ok,
                            "reason" to securityResult.reason,
                            "packageName" to securityResult.packageName,
                            "signatureSha256" to securityResult.signatureSha256,
                            "debugBuild" to securityResult.debugBuild,
                            "debuggable" to securityResult.debuggable,
                            "debuggerAttached" to securityResult.debuggerAttached,
                        ),
                    )
                }
                else -> result.notImplemented()
            }
        }
    }
}
