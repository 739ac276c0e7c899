/*
 * Drives the plug-in under Robolectric through Dart, a fake that is both the channel's messenger
 * and the call result. It records every method the plug-in sends in events and keeps the handler
 * the channel installs. It also turns each call into a synchronous reply by running the main
 * looper, where the stub Voice SDK posts its call events. The tests check replies, events, the
 * wake lock, notifications, accounts and synced contact rows.
 */
package app.twilio.plugin

import android.accounts.AccountManager
import android.app.Activity
import android.app.NotificationManager
import android.content.*
import android.content.pm.PackageManager.FEATURE_TELEPHONY
import android.os.Looper
import android.provider.ContactsContract.*
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.gohighlevel.twilio_voice.sync_contacts.SyncAdapter
import contacts.ContactsProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Plays Flutter and Dart: starts the plug-in on a phone with an earpiece, keeps what reaches Dart. */
class Dart(val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()) :
    BinaryMessenger, MethodChannel.Result {
    // Each entry is a method name paired with its arguments, in the order sent.
    val events = mutableListOf<Pair<String, Any?>>()
    var handler: MethodChannel.MethodCallHandler? = null
    val start = TwilioVoiceFlutterPlugin()
    private var reply: Any? = null

    init {
        shadowOf(activity.packageManager).setSystemFeature(FEATURE_TELEPHONY, true)
        start.onAttachedToEngine(FlutterPluginBinding(activity.application, this))
        start.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    // Only recorded; nothing is sent back to the plug-in.
    override fun send(channel: String, method: String, arguments: Any?) { events += method to arguments }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) { this.handler = handler }

    override fun success(result: Any?) { reply = result }

    // Only the code is kept, so a missing key reads "error REQUIRED_CONNECT_PARAMS_MISSING";
    // notImplemented leaves the reply null.
    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }

    override fun notImplemented() {}

    /** The reply ("error CODE" for an error), once the main looper has run. */
    fun call(method: String, arguments: Any? = null): Any? {
        // The reset makes a call that never answers return null instead of the previous reply;
        // handler!! throws once engine detach has cleared the handler.
        reply = null
        handler!!.onMethodCall(MethodCall(method, arguments), this)
        // Runs the work posted to the main looper, such as the stub SDK's ringing and connected,
        // before the reply is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }
}

@RunWith(RobolectricTestRunner::class)
class TwilioVoicePluginTest {
    private val earpiece = "audioDeviceUpdate" to mapOf("name" to "Earpiece", "type" to "earpiece")
    private val speaker = "audioDeviceUpdate" to mapOf("name" to "Speakerphone", "type" to "speaker")

    /**
     * JUnit makes a new instance for each test, so the accessToken added by connected() never
     * reaches makeCallWithMissingKeyErrs, whose options lack it.
     */
    private val options = hashMapOf("to" to "+15550100", "icon" to "x")

    private fun connected() = Dart().apply {
        options["accessToken"] = "token"
        assertEquals(true, call("makeCall", hashMapOf("connectOptions" to options)))
        // drop(1) skips the one event sent before ringing, leaving the two states the stub posts
        // on connect.
        assertEquals(listOf("ringing", "connected"), events.drop(1).map { (it.second as Map<*, *>)["state"] })
    }

    @Test
    fun startSetsAndClearsTheHandler() {
        val dart = Dart()
        assertTrue(dart.handler is TwilioVoicePlugin)
        dart.start.onDetachedFromEngine(FlutterPluginBinding(dart.activity, dart))
        assertNull(dart.handler)
    }

    @Test
    fun makeCallConnectsAndEndCallEnds() {
        val dart = connected()
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        val notifications = shadowOf(dart.activity.getSystemService(NotificationManager::class.java))
        // While connected, the latest wake lock is held and exactly one notification is showing.
        assertTrue(wakeLock.isHeld && notifications.size() == 1)
        // True because a call existed; the stub posts the disconnect, call's idle runs it, and
        // ended has already run by the next assertions.
        assertEquals(true, dart.call("endCall"))
        assertEquals(mapOf("state" to "disconnected", "error" to null), dart.events.last().second)
        // ended released the lock and cancelled the notification.
        assertFalse(wakeLock.isHeld || notifications.size() == 1)
    }

    @Test
    fun makeCallWithMissingKeyErrs() {
        assertEquals("error REQUIRED_CONNECT_PARAMS_MISSING", Dart().call("makeCall", hashMapOf("connectOptions" to options)))
    }

    @Test
    fun muteHoldAndKeysReachTheCall() {
        val dart = connected()
        val replies = listOf("toggleMute", "getMuteState", "toggleMute", "toggleHold", "getHoldState").map { dart.call(it) }
        // Traced: mute gives true, getMuteState true, mute again false, hold true, getHoldState
        // true; each toggle replies with the new state.
        assertEquals(listOf(true, true, false, true, true), replies)
        dart.call("pressKey", mapOf("digit" to "5"))
        // Pressed keys build up in the stub Call's digits builder.
        assertEquals("5", (dart.handler as TwilioVoicePlugin).getTwilioManager().activeCall!!.digits.toString())
    }

    @Test
    fun switchAudioToSpeakerAndBackUntilTheActivityDetaches() {
        val dart = Dart()
        assertEquals(listOf(true, true), List(2) { dart.call("switchAudio") })
        dart.start.onDetachedFromActivity()
        // This switch adds no event: the three expected are the start's earpiece and the two
        // switches above.
        dart.call("switchAudio")
        assertEquals(listOf(earpiece, speaker, earpiece), dart.events)
    }

    @Test
    fun switchAudioToDeviceByType() {
        val dart = Dart()
        assertEquals(true, dart.call("switchAudioToDevice", mapOf("type" to "speaker")))
        dart.call("switchAudioToDevice", mapOf("type" to "unknown"))
        // The unknown type gave the third event, a route to the earpiece.
        assertEquals(listOf(earpiece, speaker, earpiece), dart.events)
        // A known type with no such device present, bluetooth here, throws out of the handler
        // instead of replying.
        assertThrows(NoSuchElementException::class.java) { dart.call("switchAudioToDevice", mapOf("type" to "bluetooth")) }
    }

    @Test
    fun listsAudioDevices() {
        val dart = Dart()
        // The devices are listed earpiece first, then speaker, and the earpiece is current at
        // start.
        assertEquals(listOf(earpiece.second, speaker.second), dart.call("getAvailableAudioDevices"))
        assertEquals(earpiece.second, dart.call("getCurrentAudioDevice"))
    }

    @Test
    fun syncAccountCopiesContactsWhoseCallRowStartsACall() {
        val provider = Robolectric.setupContentProvider(ContactsProvider::class.java, AUTHORITY)
        // The fake provider stores display_name straight in raw_contacts; the phone row below
        // makes Ada the only phone contact.
        val ada = provider.insert(RawContacts.CONTENT_URI, ContentValues().apply { put("display_name", "Ada") })
        provider.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, ContentUris.parseId(ada))
            put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
            put(Data.DATA1, "555 0100")
        })
        val dart = Dart()
        // The second request replies false, yet only one account and one sync request exist.
        assertEquals(listOf(true, false), List(2) { dart.call("syncAccount") })
        val account = AccountManager.get(dart.activity).accounts.single()
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests)
        // Android runs the adapter; each sync replaces the last one's rows.
        val client = dart.activity.contentResolver.acquireContentProviderClient(AUTHORITY)!!
        // A count of 1 below shows that the second sync replaced the first sync's rows.
        repeat(2) { SyncAdapter(dart.activity, true).onPerformSync(account, null, null, client, null) }
        // The fake answers from its joined view, so display_name comes from the raw contact that
        // the sync's name row set.
        val rows = client.query(Data.CONTENT_URI, arrayOf("_id", "display_name"), "mimetype = ?",
            arrayOf(SyncAdapter.CALL_MIME_TYPE), null)!!
        assertTrue(rows.moveToFirst() && rows.count == 1 && rows.getString(1) == "Ada")

        // The contacts app opens the call row.
        val intent = Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Data.CONTENT_URI, rows.getLong(0)))
        val caller = Dart(Robolectric.buildActivity(Activity::class.java, intent).setup().get())
        // The number is expected without its space ("555 0100" becomes "5550100"), and identifier
        // is the call row's _id as a string.
        val data = mapOf("phoneNumber" to "5550100", "identifier" to rows.getString(0))
        assertEquals(mapOf("name" to "startCallIntent", "data" to data), caller.call("getInitialIntent"))
        assertEquals(true, caller.call("resetInitialIntent"))
        // resetInitialIntent cleared the data of the activity's intent.
        assertNull(caller.activity.intent.data)
    }
}
