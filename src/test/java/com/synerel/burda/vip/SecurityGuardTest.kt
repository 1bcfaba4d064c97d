/*
 * Robolectric tests of SecurityGuard.check and getSigningCertificateSha256 against a package whose
 * signing info holds one certificate made of the bytes of "abc". check refuses that certificate as
 * a mismatch, and the debuggable flag does not change the outcome.
 */
package com.synerel.burda.vip

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The unsigned release build's signature_unavailable is covered by AppJobsTest.
@RunWith(RobolectricTestRunner::class)
class SecurityGuardTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun signWithAbc() {
        val signingInfo = SigningInfo()
        // The shadow package manager's mutable package info is edited, so later lookups of this
        // package see the new signing info.
        shadowOf(signingInfo).setSignatures(arrayOf(Signature("abc".toByteArray())))
        shadowOf(context.packageManager as PackageManager)
            .getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo
    }

    @Test
    fun debuggableBuildStillNeedsTheReleaseSignature() {
        signWithAbc()
        // Even with FLAG_DEBUGGABLE set, the result must be signature_mismatch, with debuggable
        // reported true.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val result = SecurityGuard.check(context)
        assertEquals(listOf(false, "signature_mismatch", true), listOf(result.ok, result.reason, result.debuggable))
    }

    @Test
    fun foreignCertificateIsFingerprintedAndRefused() {
        signWithAbc()

        // SHA-256 of "abc", as uppercase hex pairs joined by colons.
        val fingerprint = "BA:78:16:BF:8F:01:CF:EA:41:41:40:DE:5D:AE:22:23:B0:03:61:A3:96:17:7A:9C:B4:10:FF:61:F2:00:15:AD"
        // The fingerprint is taken over the certificate bytes set by signWithAbc.
        assertEquals(fingerprint, SecurityGuard.getSigningCertificateSha256(context))
        val result = SecurityGuard.check(context)
        assertEquals(false to "signature_mismatch", result.ok to result.reason)
    }
}
