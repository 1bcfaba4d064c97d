/*
 * Builds the ExoPlayer renderers factory. Decoder fallback lets playback try another decoder when
 * the first one fails to initialise. EXTENSION_RENDERER_MODE_ON adds extension renderers such as
 * FFmpeg, ranked after the platform decoders.
 */
package com.synerel.burda.vip

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory

internal object Media3RenderersFactory {
    @OptIn(UnstableApi::class)
    fun create(context: Context): DefaultRenderersFactory {
        return DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
    }
}
