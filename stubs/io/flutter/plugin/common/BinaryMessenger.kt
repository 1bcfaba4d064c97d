// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
package io.flutter.plugin.common

/**
 * Carries method calls to the handler on the other side of a channel; with none there, the reply
 * is notImplemented.
 */
interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result)
}
