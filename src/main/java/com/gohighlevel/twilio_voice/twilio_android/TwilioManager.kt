/*
 * Runs an outgoing Voice call. makeCall connects with the access token and the To number plus any
 * extra params, and this object, as the call's listener, turns each call event into a
 * callStateUpdate message to Dart carrying a state and an error message. Connecting takes the wake
 * lock and posts an ongoing notification on the channel created at construction. A failed connect
 * or a disconnect clears activeCall, releases the lock, cancels the notification and deactivates
 * the audio switch. The mute, hold and digit methods act on activeCall and do nothing while it is
 * null.
 */
package com.gohighlevel.twilio_voice.twilio_android

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import app.twilio.plugin.PluginBase
import app.twilio.plugin.R
import com.twilio.audioswitch.AudioSwitch
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.ConnectOptions
import com.twilio.voice.Voice

/** Places the call and reports its events to Dart as callStateUpdate. */
class TwilioManager(
    private val context: Context,
    private val activity: Activity,
    private val wakeLock: PowerManager.WakeLock,
    private val audioSwitch: AudioSwitch,
    private val notificationManager: NotificationManager,
    private val pluginBase: PluginBase
) : Call.Listener {
    var activeCall: Call? = null
    private var icon: String? = null
    /**
     * Read once and used as both the channel name and the notification title.
     */
    private val title = context.getString(R.string.ongoing_call)

    init {
        // Low importance shows the notification without sound; each new instance creates the same
        // channel id again, which still leaves a single channel.
        notificationManager.createNotificationChannel(NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW))
    }

    fun setIcon(icon: String) { this.icon = icon }

    fun makeCall(to: String, accessToken: String, params: HashMap<String, String>?): Boolean {
        // The + puts To last, so it replaces any To already in params: {To: a, x: 1} with to = b
        // gives {To: b, x: 1}, and null params give just {To: b}.
        val options = ConnectOptions.Builder(accessToken).params(params.orEmpty() + ("To" to to)).build()
        activeCall = Voice.connect(context, options, this)
        // Always true; a failed connect arrives later as connectFailure through the listener.
        return true
    }

    fun endCall(): Boolean {
        activeCall?.disconnect()
        // True only when a call existed; the disconnected report arrives later through
        // onDisconnected, not here.
        return activeCall != null
    }

    fun toggleMute(): Boolean {
        activeCall?.mute(!isMuted())
        // The state is read back after the change, so the reply is the new state, and false when
        // there is no call; toggleHold works the same way.
        return isMuted()
    }

    fun toggleHold(): Boolean {
        activeCall?.hold(!isOnHold())
        return isOnHold()
    }

    /**
     * The == true turns a missing call (null) into false.
     */
    fun isMuted() = activeCall?.isMuted == true

    fun isOnHold() = activeCall?.isOnHold == true

    fun sendDigits(digits: String) { activeCall?.sendDigits(digits) }

    private fun report(state: String, error: CallException? = null) =
        pluginBase.invokeMethod("callStateUpdate", mapOf("state" to state, "error" to error?.message))

    override fun onRinging(call: Call) = report("ringing")

    override fun onConnected(call: Call) {
        // While connected: screen off at the ear, and a notification that opens the activity.
        wakeLock.acquire()
        // getIdentifier gives 0 for a name it cannot find, and 0 is not null, so the system call
        // icon is used only when setIcon was never called.
        val iconId = icon?.let { context.resources.getIdentifier(it, "drawable", context.packageName) }
        // The request code and intent are the same every time, so later connects get the same
        // pending intent back.
        val open = PendingIntent.getActivity(context, 0, Intent(context, activity.javaClass), PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(context, CHANNEL).setContentTitle(title).setContentIntent(open)
            .setSmallIcon(iconId ?: android.R.drawable.sym_action_call).setOngoing(true).build()
        // One fixed id is used, so a new call's notification replaces the old one and ended
        // cancels it by that same id.
        notificationManager.notify(NOTIFICATION_ID, notification)
        report("connected")
    }

    override fun onConnectFailure(call: Call, callException: CallException) = ended("connectFailure", callException)

    override fun onDisconnected(call: Call, callException: CallException?) = ended("disconnected", callException)

    /**
     * Shared end path for a failed connect and a disconnect; clearing activeCall first makes later
     * toggles act on nothing.
     */
    private fun ended(state: String, error: CallException?) {
        activeCall = null
        // The check matters because a connect that fails never acquired the lock, and releasing a
        // reference-counted lock, the default kind, that is not held throws.
        if (wakeLock.isHeld) wakeLock.release()
        notificationManager.cancel(NOTIFICATION_ID)
        audioSwitch.deactivate()
        report(state, error)
    }

    companion object {
        private const val CHANNEL = "call"
        private const val NOTIFICATION_ID = 1
    }
}
