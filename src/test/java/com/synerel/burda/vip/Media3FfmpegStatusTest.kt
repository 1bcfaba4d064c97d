/*
 * With no FFmpeg extension present, inspect reports it not installed and not natively available,
 * with an empty version.
 */
package com.synerel.burda.vip

import org.junit.Assert.assertEquals
import org.junit.Test

class Media3FfmpegStatusTest {
    @Test
    fun absentExtensionIsNotInstalled() {
        assertEquals(Media3FfmpegStatus.Result(installed = false, nativeAvailable = false, version = ""), Media3FfmpegStatus.inspect())
    }
}
