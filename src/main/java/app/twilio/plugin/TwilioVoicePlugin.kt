/*
 * Bridges a Flutter method channel to native Android calling, audio routing and contact sync. Dart
 * calls arrive in onMethodCall, which dispatches by method name to a TwilioManager, an
 * AudioSwitch, the activity's launch intent or the contacts sync framework. attachActivity must
 * run before any call or audio method, because it creates the AudioSwitch and TwilioManager those
 * branches dereference; until then those lateinit fields throw
 * UninitializedPropertyAccessException. Audio route changes travel the other way, pushed to Dart
 * as "audioDeviceUpdate" events from the AudioSwitch listener. The last sync time lives in shared
 * preferences, so throttling survives restarts.
 */
package app.twilio.plugin

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.ContactsContract
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.gohighlevel.twilio_voice.sync_contacts.ContactRecord
import com.gohighlevel.twilio_voice.twilio_android.TwilioManager
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioDevice.Speakerphone
import com.twilio.audioswitch.AudioSwitch
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TwilioVoicePlugin : PluginBase, MethodChannel.MethodCallHandler {

    /**
     * Set by attachActivity or directly through setTwilioManager; every call-control branch reads
     * it through getTwilioManager.
     */
    private lateinit var twilioManager: TwilioManager

    /**
     * Null until attachActivity runs; intent reading and the sync permission prompt check it and
     * skip their work when it is absent.
     */
    private var activity: Activity? = null
    /**
     * Kept apart from activity so preferences, drawable lookup and account creation work with no
     * activity attached.
     */
    private val context: Context

    /**
     * Holds the token from the latest makeCall, so it outlives the call that supplied it.
     */
    private var accessToken: String? = null

    private val preferences: SharedPreferences
    private lateinit var audioSwitch: AudioSwitch

    /**
     * Checked as a group when an activity attaches; only the entries not yet granted are
     * requested.
     */
    private val requiredPermissions = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CONTACTS,
    )

    constructor(
        context: Context,
        channel: MethodChannel
    ) : super(channel) {
        this.context = context
        // Private preferences file holding the last sync timestamp under the TTL key.
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    }

    private fun requestMissingPermissions(activity: Activity) {
        // Filtering first means a fully granted app sees no prompt and requestPermissions is never
        // called with an empty array.
        val permissionsToRequest = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(
                activity,
                it
            ) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity,
                permissionsToRequest,
                PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * Builds the Account from a string resource and the fixed ACCOUNT_TYPE, so each call describes
     * the same account; addAccountExplicitly returns false when it cannot add it, such as when it
     * already exists, and the same Account is returned either way.
     */
    private fun getOrCreateAccount(context: Context): Account {
        val accountManager = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        val account = Account(context.getString(R.string.account_name), ACCOUNT_TYPE)
        val isCreated = accountManager.addAccountExplicitly(account, null, null)
        Log.i("Account Creation", if (isCreated) "Created Successfully" else "Account Already There")
        return account
    }

    /**
     * Maps the Dart type string to the first available device of that class; first throws
     * NoSuchElementException when none is present, and an unrecognised string falls back to index
     * 0, which throws on an empty list.
     */
    private fun findAudioDevice(type: String): AudioDevice {
        val audioDevices = audioSwitch.availableAudioDevices
        return when (type) {
            "earpiece" -> audioDevices.first { it is AudioDevice.Earpiece }
            "speaker" -> audioDevices.first { it is AudioDevice.Speakerphone }
            "headset" -> audioDevices.first { it is AudioDevice.WiredHeadset }
            "bluetooth" -> audioDevices.first { it is AudioDevice.BluetoothHeadset }
            else -> audioDevices[0]
        }
    }

    /**
     * Uses the same strings as findAudioDevice, so a type sent to Dart can be passed back to
     * switchAudioToDevice unchanged; any other device class becomes "unknown".
     */
    private fun deviceType(device: AudioDevice): String {
        return when (device) {
            is AudioDevice.Earpiece -> "earpiece"
            is AudioDevice.Speakerphone -> "speaker"
            is AudioDevice.WiredHeadset -> "headset"
            is AudioDevice.BluetoothHeadset -> "bluetooth"
            else -> "unknown"
        }
    }

    @SuppressLint("Range")
    private fun readContactFromIntent(): ContactRecord? {
        // No activity, intent or data URI yields null.
        val data = activity?.intent?.dataString ?: return null
        val uri = Uri.parse(data)
        var contactRecord: ContactRecord? = null

        // A null cursor skips the block and the method returns null.
        context.contentResolver.query(uri, null, null, null, null)
            ?.use { cursor ->
                val displayNameIndex = cursor.getColumnIndex("display_name")
                val idIndex = cursor.getColumnIndex("_id")
                val contactNumberIndex = cursor.getColumnIndex("data1")
                val phoneTypeIndex = cursor.getColumnIndex("data2")

                // Each row overwrites contactRecord, so with several rows the last one wins and
                // with zero rows the result stays null.
                while (cursor.moveToNext()) {
                    var phoneNumber = cursor.getString(contactNumberIndex)
                    val contactId = cursor.getString(idIndex)
                    val displayName = cursor.getString(displayNameIndex)
                    val phoneType = cursor.getString(phoneTypeIndex)
                    // Only spaces are removed: "12 34-56" becomes "1234-56".
                    phoneNumber = phoneNumber.replace(" ", "")
                    contactRecord = ContactRecord(
                        contactId,
                        displayName,
                        phoneNumber,
                        phoneType
                    )
                }
            }

        return contactRecord
    }

    public fun shutdownAudio() {
        // Deactivates routing first, then stops the device listener started in attachActivity,
        // after which no further audioDeviceUpdate events reach Dart.
        audioSwitch.deactivate()
        audioSwitch.stop()
    }

    public fun getTwilioManager(): TwilioManager {
        return twilioManager
    }

    /**
     * The permission request does not block, so the rest runs whether or not anything is granted;
     * the AudioSwitch must exist before TwilioManager is built because it is passed into it.
     */
    fun attachActivity(activity: Activity) {
        this.activity = activity
        requestMissingPermissions(activity)
        audioSwitch = AudioSwitch(activity.applicationContext, true)
        // Only a non-null selected device is forwarded, using the same name/type map as
        // getCurrentAudioDevice.
        audioSwitch.start { _, currentAudioDevice ->
            if (currentAudioDevice != null) {
                invokeMethod(
                    "audioDeviceUpdate", mapOf(
                        "name" to currentAudioDevice.name,
                        "type" to deviceType(currentAudioDevice)
                    )
                )
            }
        }
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The proximity wake lock is only created here, tagged with the activity class name, and
        // handed to TwilioManager without being acquired.
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            activity.localClassName
        )
        val notificationManager =
            activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        setTwilioManager(
            TwilioManager(
                activity,
                activity,
                wakeLock,
                audioSwitch,
                notificationManager,
                this
            )
        )
    }

    public fun setTwilioManager(manager: TwilioManager) {
        twilioManager = manager
    }

    private fun hasDrawable(context: Context, resourceName: String): Boolean {
        val resId: Int = context.resources.getIdentifier(
            resourceName,
            "drawable",
            context.packageName
        )
        // getIdentifier returns 0 when no drawable of that name exists in this package, so any
        // non-zero id means the resource is present.
        return resId != 0
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getInitialIntent" -> {
                val initialIntentData = readContactFromIntent()
                // A missing contact is answered as an error with null code, message and details
                // rather than a null success.
                if (initialIntentData == null) {
                    result.error(null, null, null)
                } else {
                    val intentData: HashMap<String?, Any?> = HashMap()
                    intentData["phoneNumber"] = initialIntentData.phoneNumber
                    intentData["identifier"] = initialIntentData.identifier
                    result.success(mapOf(
                        "name" to "startCallIntent",
                        "data" to intentData)
                    )
                }
            }
            "resetInitialIntent" -> {
                // Clearing the data URI sends later getInitialIntent calls down the error path;
                // both branches answer true, even with no activity.
                val intent = activity?.intent
                if (intent != null) {
                    intent.data = null
                    result.success(true)
                    return
                }
                result.success(true)
            }

            "makeCall" -> {
                val arguments = call.arguments
                try {
                    // Any missing key or wrong type here or for icon, accessToken and to throws
                    // and lands in the catch below, as does an exception from makeCall itself.
                    val connectOptionsData = (arguments as HashMap<String?, Any?>)["connectOptions"] as HashMap<String?, Any?>
                    val iconPath: String = connectOptionsData["icon"] as String
                    if (hasDrawable(context, iconPath)) {
                        getTwilioManager().setIcon(iconPath)
                    }
                    accessToken = connectOptionsData["accessToken"] as String
                    val to = connectOptionsData["to"] as String
                    // Routing is activated before the call is placed and deactivated again by
                    // endCall; params uses a safe cast, so absent or mistyped params reach
                    // makeCall as null.
                    audioSwitch.activate()
                    result.success(
                        getTwilioManager().makeCall(
                            to,
                            accessToken!!,
                            connectOptionsData["params"] as? HashMap<String, String>
                        )
                    )
                } catch (e: Exception) {
                    result.error(
                        "REQUIRED_CONNECT_PARAMS_MISSING",
                        "Could not retrieve the required params from the arguments.",
                        null
                    )
                }
            }

            "endCall" -> {
                audioSwitch.deactivate()
                result.success(getTwilioManager().endCall())
            }
            "switchAudio" -> {
                // Toggles speaker: from speakerphone, selecting null returns the choice to
                // AudioSwitch's own device priority; otherwise the first speakerphone is chosen,
                // and if none exists the call answers false and changes nothing.
                if (audioSwitch.selectedAudioDevice is Speakerphone) {
                    audioSwitch.selectDevice(null)
                } else {
                    val audioDevices = audioSwitch.availableAudioDevices
                    val device = audioDevices.firstOrNull { it is Speakerphone }
                    if (device == null) return result.success(false)
                    audioSwitch.selectDevice(device)
                }
                result.success(true)
            }
            "switchAudioToDevice" -> {
                val type: String? = call.argument("type")
                // A missing "type" makes !! throw, and an unmatched type throws from
                // findAudioDevice, either way before any reply.
                val device = findAudioDevice(type!!)
                audioSwitch.selectDevice(device)
                result.success(true)
            }
            "getAvailableAudioDevices" -> {
                val audioDevices = audioSwitch.availableAudioDevices
                val deviceList = audioDevices.map { mapOf("name" to it.name, "type" to deviceType(it)) }
                result.success(deviceList)
            }
            "getCurrentAudioDevice" -> {
                val currentDevice = audioSwitch.selectedAudioDevice
                if (currentDevice != null) {
                    result.success(mapOf("name" to currentDevice.name, "type" to deviceType(currentDevice)))
                } else {
                    result.success(null)
                }
            }
            "toggleMute" -> result.success(getTwilioManager().toggleMute())
            "toggleHold" -> result.success(getTwilioManager().toggleHold())
            "pressKey" -> {
                val digit = call.argument<String>("digit")
                // A missing "digit" throws here before the success reply.
                getTwilioManager().sendDigits(digit!!)
                result.success(true)
            }

            "syncAccount" -> {
                // Sync at most once an hour.
                val lastTime = preferences.getLong(TTL, 0)
                // A sync recorded 30 minutes ago gives 1,800,000, below 3,600,000, so the call
                // answers false; on first use lastTime defaults to 0, the difference is the full
                // epoch time and the sync proceeds.
                val ttlDiff = System.currentTimeMillis() - lastTime
                if (ttlDiff < HOUR_IN_MILLIS) {
                    return result.success(false)
                }

                // The prompt does not gate what follows: the sync is requested even while contacts
                // access is missing, and with no activity no prompt appears.
                if (activity != null && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_CONTACTS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        activity!!,
                        arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
                        PERMISSION_REQUEST_CODE
                    )
                }

                val account = getOrCreateAccount(context)
                val settingsBundle = Bundle()
                // Manual and expedited extras ask the sync framework to run this contacts sync now
                // instead of on its own schedule.
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
                ContentResolver.requestSync(account, ContactsContract.AUTHORITY, settingsBundle)
                // Written only after a request, so throttled calls never move it and the hour
                // counts from the last requested sync.
                preferences.edit().putLong(TTL, System.currentTimeMillis()).apply()
                result.success(true)
            }

            "getMuteState" -> {
                result.success(getTwilioManager().isMuted())
            }

            "getHoldState" -> {
                result.success(getTwilioManager().isOnHold())
            }

            else -> result.notImplemented()
        }
    }

    companion object {
        private const val ACCOUNT_TYPE = "com.gohighlevel.twilio_voice.account"
        /**
         * Preference key for the last sync time in milliseconds.
         */
        private const val TTL = "time"
        /**
         * 60 × 60 × 1000 milliseconds.
         */
        private const val HOUR_IN_MILLIS = 3600000L
        /**
         * Shared by both permission requests in this class.
         */
        private const val PERMISSION_REQUEST_CODE = 1
    }
}
