// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
// Nothing crosses a byte boundary here, so the codec names the encoding and encodes nothing.
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
    companion object {
        val INSTANCE = StandardMessageCodec()
    }
}
