package app.twilio.plugin

import io.flutter.plugin.common.MethodChannel

/** Sends calls to Dart on the plug-in's channel. */
abstract class PluginBase(private val channel: MethodChannel) {
    fun invokeMethod(method: String, arguments: Any?) = channel.invokeMethod(method, arguments)
}
