// Plain stand-in for Flutter's ActivityAware and ActivityPluginBinding (the host's activity).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
