/*
 * Robolectric tests of MainActivity's launch and of its pars_security channel, driven through
 * DartSide the way Dart would call it. Each test instance creates its own activity. Each dart()
 * call builds a new engine and runs configureFlutterEngine on it, so the handlers are registered
 * fresh. With no signing certificate present, the security calls report signature_unavailable or
 * an empty fingerprint.
 */
package com.synerel.burda.vip

import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()

    private fun dart(): DartSide {
        val engine = FlutterEngine(activity)
        activity.configureFlutterEngine(engine)
        return DartSide(engine)
    }

    @Test
    fun unsignedLaunchCallsSuperAndFinishes() {
        // create() alone leaves the activity finishing.
        assertTrue(activity.isFinishing)
        // Android throws SuperNotCalledException when onCreate leaves this false.
        assertTrue(ReflectionHelpers.getField<Boolean>(activity, "mCalled"))
    }

    @Test
    fun checkSecurityRepliesWithWholeResult() {
        // The reply map must carry exactly these seven keys, no more and no fewer.
        val reply = dart().call("pars_security", "checkSecurity")!!
        val map = reply.value as Map<*, *>
        assertEquals(
            setOf("ok", "reason", "packageName", "signatureSha256", "debugBuild", "debuggable", "debuggerAttached"),
            map.keys,
        )
        assertEquals(false, map["ok"])
        assertEquals("signature_unavailable", map["reason"])
        assertEquals("com.synerel.burda.vip", map["packageName"])
    }

    @Test
    fun signatureSha256RepliesEmptyWithoutCertificate() {
        assertEquals(DartSide.Reply("success", ""), dart().call("pars_security", "getSignatureSha256"))
    }

    @Test
    fun secureConfigIsBlocked() {
        // A blocked config comes back as an error with code SECURITY_BLOCKED and the guard's
        // reason as its message.
        assertEquals(
            DartSide.Reply("error", "SECURITY_BLOCKED", "signature_unavailable"),
            dart().call("pars_security", "getSecureConfig"),
        )
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method the handler does not know yields notImplemented rather than an error.
        assertEquals("notImplemented", dart().call("pars_security", "nope")!!.kind)
    }
}
