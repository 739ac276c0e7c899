// Plain stand-in for Flutter's MethodChannel, MethodCall and BinaryMessenger (the host's channel API).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * With null arguments this throws, unlike Flutter's MethodCall, which returns null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>)[key] as T?
}

interface BinaryMessenger {
    fun send(channel: String, method: String, arguments: Any?)
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, method, arguments)
}
