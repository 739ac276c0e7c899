// Plain stand-in for the Twilio Voice SDK: a local call that reports its events on the main looper.
package com.twilio.voice

import android.content.Context
import android.os.Handler
import android.os.Looper

private fun post(event: () -> Unit) = Handler(Looper.getMainLooper()).post(event)

object Voice {
    fun connect(context: Context, options: ConnectOptions, listener: Call.Listener): Call {
        val call = Call(listener)
        post {
            // Unlike the Twilio SDK, which connects through Twilio's service, only a blank token
            // fails here, and any other token rings and connects at once.
            if (options.accessToken.isBlank()) {
                listener.onConnectFailure(call, CallException("Invalid Access Token"))
            } else {
                listener.onRinging(call)
                listener.onConnected(call)
            }
        }
        return call
    }
}

class ConnectOptions(val accessToken: String, val params: Map<String, String>) {
    class Builder(private val accessToken: String) {
        private var params = mapOf<String, String>()

        fun params(params: Map<String, String>) = apply { this.params = params }

        fun build() = ConnectOptions(accessToken, params)
    }
}

class CallException(message: String) : Exception(message)

class Call(private val listener: Listener) {
    interface Listener {
        fun onRinging(call: Call)
        fun onConnected(call: Call)
        fun onConnectFailure(call: Call, callException: CallException)
        fun onDisconnected(call: Call, callException: CallException?)
    }

    var isMuted = false
    var isOnHold = false
    val digits = StringBuilder()

    fun mute(mute: Boolean) { isMuted = mute }

    fun hold(hold: Boolean) { isOnHold = hold }

    fun sendDigits(digits: String) { this.digits.append(digits) }

    fun disconnect() { post { listener.onDisconnected(this, null) } }
}
