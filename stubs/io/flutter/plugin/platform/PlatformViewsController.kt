// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
package io.flutter.plugin.platform

import android.content.Context

class PlatformViewsController(private val context: Context) {
    private val factories = HashMap<String, PlatformViewFactory>()

    val registry = PlatformViewRegistry { viewTypeId, factory -> factories.putIfAbsent(viewTypeId, factory) == null }

    /**
     * What Flutter does when Dart asks for a view of a registered type; null for an unknown type.
     */
    fun createView(viewTypeId: String, viewId: Int, creationArgs: Any?): PlatformView? {
        return factories[viewTypeId]?.create(context, viewId, creationArgs)
    }
}
