/*
 * Builds a Media3TestPlayerView for each platform view Dart requests. Creation args arrive decoded
 * by StandardMessageCodec. A missing or non-map payload becomes an empty map, so the view always
 * gets a map. The messenger given at construction is shared by every view.
 */
package com.synerel.burda.vip

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class Media3TestPlayerFactory(
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return Media3TestPlayerView(
            context = context,
            args = args as? Map<*, *> ?: emptyMap<Any?, Any?>(),
            messenger = messenger,
        )
    }
}
