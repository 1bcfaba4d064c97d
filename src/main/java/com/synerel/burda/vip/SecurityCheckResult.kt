/*
 * Holds one integrity check's outcome: pass flag, reason code and observed environment values.
 */
package com.synerel.burda.vip

data class SecurityCheckResult(
    val ok: Boolean,
    val reason: String,
    val packageName: String,
    val signatureSha256: String,
    val debugBuild: Boolean,
    val debuggable: Boolean,
    val debuggerAttached: Boolean
)
