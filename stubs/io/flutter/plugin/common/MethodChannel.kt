/*
 * Stand-in for the Flutter embedding's method channel types: the reply to one method call, and the
 * handler of a channel's calls.
 */
package io.flutter.plugin.common

class MethodChannel {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}
