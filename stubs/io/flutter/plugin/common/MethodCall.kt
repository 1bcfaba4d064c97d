// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
