// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * No Dart runs here. Calls pass in-process between two messengers: binaryMessenger, the
 * platform's side, and dartMessenger, on which a caller plays the Dart side.
 */
class DartExecutor {
    private val platformHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger = Side(platformHandlers, dartHandlers)
    val dartMessenger: BinaryMessenger = Side(dartHandlers, platformHandlers)

    private class Side(
        private val own: MutableMap<String, MethodChannel.MethodCallHandler>,
        private val other: Map<String, MethodChannel.MethodCallHandler>,
    ) : BinaryMessenger {
        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) own.remove(channel) else own[channel] = handler
        }

        override fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
            val handler = other[channel] ?: return reply.notImplemented()
            handler.onMethodCall(call, reply)
        }
    }
}
