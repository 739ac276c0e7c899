/*
 * Runs one scripted session through the Dart fake and prints each reply, then every message the
 * plug-in sent to Dart, asserting nothing. The options include an access token, so makeCall can
 * connect.
 */
package app.twilio.plugin

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, run by hand: mvn test -Dtest=Example */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val dart = Dart()
        val options = hashMapOf("to" to "+15550100", "accessToken" to "token", "icon" to "ic_call")
        println("makeCall: " + dart.call("makeCall", hashMapOf("connectOptions" to options)))
        println("pressKey: " + dart.call("pressKey", mapOf("digit" to "7")))
        listOf("toggleMute", "toggleHold", "switchAudio", "endCall").forEach { println("$it: " + dart.call(it)) }
        dart.events.forEach { println("to Dart: $it") }
    }
}
