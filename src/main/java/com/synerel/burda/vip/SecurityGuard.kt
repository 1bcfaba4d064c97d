/*
 * Checks at runtime that the installed app has the expected package name and release signing
 * certificate, and that no debugger is attached, returning a SecurityCheckResult instead of
 * throwing. check reads the package name, debuggable flag, debugger state and certificate
 * fingerprint once, then runs validators in a fixed order. Each validator returns null to pass or
 * a failed result, and the first failure is returned as it stands. Fingerprints are uppercase
 * colon-separated SHA-256 hex strings, compared only after separators and case are normalized. The
 * object keeps no mutable state between calls.
 */
package com.synerel.burda.vip

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Debug
import java.security.MessageDigest
import java.util.Locale

object SecurityGuard {
    private const val EXPECTED_PACKAGE_NAME = "com.synerel.burda.vip"
    private const val EXPECTED_RELEASE_SIGNATURE_SHA256 = "FC:7F:D6:DE:A0:39:88:0C:C2:25:79:C4:BB:C9:68:28:48:BF:BE:23:C1:6E:D2:A9:05:9B:8C:95:8B:E9:EE:DC"

    /**
     * Order matters: every build must pass the package-name check first, the debuggable branch
     * returns before the debugger check, and a release build reports debugger_attached ahead of
     * any signature failure.
     */
    fun check(context: Context): SecurityCheckResult {
        val packageName = context.packageName
        val debuggable = isApplicationDebuggable(context)
        val debuggerAttached = isDebuggerAttached()
        val signatureSha256 = getSigningCertificateSha256(context)

        validatePackageName(packageName, signatureSha256, debuggable, debuggerAttached)?.let { return it }

        // A debuggable build must still carry the release signature, so a repackaged app gains
        // nothing by setting the flag; a signed one then skips the attached-debugger check.
        if (debuggable) {
            // The copy puts back the debug flags and the real debugger state, because
            // validateReleaseSignature fills all three with false.
            validateReleaseSignature(packageName, signatureSha256)?.let { return it.copy(debugBuild = true, debuggable = true, debuggerAttached = debuggerAttached) }
            return allowedDebugResult(packageName, signatureSha256, debuggerAttached)
        }

        validateReleaseEnvironment(packageName, signatureSha256, debuggerAttached)?.let { return it }
        validateReleaseSignature(packageName, signatureSha256)?.let { return it }

        // Reached only when the package name and signature match, the app is not debuggable and no
        // debugger is attached, so every flag here is false.
        return SecurityCheckResult(
            ok = true,
            reason = "ok",
            packageName = packageName,
            signatureSha256 = signatureSha256,
            debugBuild = false,
            debuggable = false,
            debuggerAttached = false
        )
    }

    private fun validatePackageName(
        packageName: String,
        signatureSha256: String,
        debuggable: Boolean,
        debuggerAttached: Boolean
    ): SecurityCheckResult? {
        if (packageName == EXPECTED_PACKAGE_NAME) {
            return null
        }
        // The debuggable value fills both debugBuild and debuggable, since no separate debug-build
        // signal is read.
        return SecurityCheckResult(false, "package_name_mismatch", packageName, signatureSha256, debuggable, debuggable, debuggerAttached)
    }

    private fun allowedDebugResult(packageName: String, signatureSha256: String, debuggerAttached: Boolean): SecurityCheckResult {
        return SecurityCheckResult(true, "debug_build_allowed", packageName, signatureSha256, true, true, debuggerAttached)
    }

    private fun validateReleaseEnvironment(packageName: String, signatureSha256: String, debuggerAttached: Boolean): SecurityCheckResult? {
        if (!debuggerAttached) {
            return null
        }
        // The debug flags are false because this is only called on the non-debuggable path.
        return SecurityCheckResult(false, "debugger_attached", packageName, signatureSha256, false, false, true)
    }

    private fun validateReleaseSignature(packageName: String, signatureSha256: String): SecurityCheckResult? {
        // A placeholder prefix means the release fingerprint was never filled in.
        if (EXPECTED_RELEASE_SIGNATURE_SHA256.startsWith("BURAYA_")) {
            return SecurityCheckResult(false, "release_signature_not_configured", packageName, signatureSha256, false, false, false)
        }
        // getSigningCertificateSha256 returns an empty string for a missing signer or any
        // exception, so that case gets its own reason instead of signature_mismatch.
        if (signatureSha256.isEmpty()) {
            return SecurityCheckResult(false, "signature_unavailable", packageName, "", false, false, false)
        }
        if (!sameFingerprint(signatureSha256, EXPECTED_RELEASE_SIGNATURE_SHA256)) {
            return SecurityCheckResult(false, "signature_mismatch", packageName, signatureSha256, false, false, false)
        }
        return null
    }

    private fun isApplicationDebuggable(context: Context): Boolean {
        // Tests the FLAG_DEBUGGABLE bit in the manifest-derived flags of the running app.
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    private fun isDebuggerAttached(): Boolean {
        // Also true while the process is blocked waiting for a debugger to connect, not only once
        // one is connected.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger()
    }

    /**
     * Only the first signature is hashed, giving 32 digest bytes shown as 32 uppercase hex pairs
     * joined by colons. Any exception, such as a failed package lookup, yields an empty string.
     */
    fun getSigningCertificateSha256(context: Context): String {
        return try {
            val signatures = readAppSignatures(context)
            val signature = signatures.firstOrNull() ?: return ""
            val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            // Masking with 0xff turns a signed byte such as -4 into 252, so it prints as FC and
            // not as a negative number.
            digest.joinToString(":") { byte -> "%02X".format(Locale.US, byte.toInt() and 0xff) }
        } catch (throwable: Throwable) {
            ""
        }
    }

    private fun readAppSignatures(context: Context): Array<Signature> {
        val packageManager: PackageManager = context.packageManager
        // From API 28 signingInfo is used: with several signers the current APK signers are used,
        // otherwise the rotation history, whose first entry is the one hashed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signingInfo = info.signingInfo ?: return emptyArray()
            return if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        }

        // Older releases fall back to the deprecated signatures field, and a null array becomes
        // empty so that the caller's firstOrNull yields an empty fingerprint.
        @Suppress("DEPRECATION")
        val info = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        return info.signatures ?: emptyArray()
    }

    private fun sameFingerprint(first: String, second: String): Boolean {
        return normalizeFingerprint(first) == normalizeFingerprint(second)
    }

    private fun normalizeFingerprint(value: String): String {
        // Removes colons and spaces, then uppercases, so "ab:cd" and "AB CD" both become "ABCD".
        // trim runs after space removal, so it only strips other whitespace at the ends.
        return value.replace(":", "").replace(" ", "").trim().uppercase(Locale.US)
    }
}
