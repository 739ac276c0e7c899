/*
 * Joins the plug-in to the Flutter engine. Engine attach opens the "app.twilio.plugin" channel and
 * makes a TwilioVoicePlugin, built with the application context, the channel's call handler.
 * Activity attach and detach are passed on to that object, and engine detach removes the handler.
 * Engine attach must run first, because both lateinit fields are set only there.
 */
package app.twilio.plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

/** The class Flutter creates: opens the channel and hands the activity to TwilioVoicePlugin. */
class TwilioVoiceFlutterPlugin : FlutterPlugin, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var plugin: TwilioVoicePlugin

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "app.twilio.plugin")
        plugin = TwilioVoicePlugin(binding.applicationContext, channel)
        channel.setMethodCallHandler(plugin)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) = plugin.attachActivity(binding.activity)

    override fun onDetachedFromActivity() = plugin.shutdownAudio()

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = channel.setMethodCallHandler(null)
}
