/*
 * Syncs the plug-in's account in two phases. First it reads every phone row of the provider into
 * memory. Then it deletes all of the account's raw contacts and inserts one raw contact per phone
 * row, each with a name data row and a call data row of CALL_MIME_TYPE. SyncService gives the
 * system the adapter's binder, and the system runs onPerformSync on the adapter's own thread.
 */
package com.gohighlevel.twilio_voice.sync_contacts

import android.accounts.Account
import android.app.Service
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle
import android.provider.ContactsContract.CALLER_IS_SYNCADAPTER
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

/** Copies the phone's contacts with a number into the plug-in's account, each with a call row. */
class SyncAdapter(context: Context, autoInitialize: Boolean) : AbstractThreadedSyncAdapter(context, autoInitialize) {

    override fun onPerformSync(
        account: Account, extras: Bundle?, authority: String?, provider: ContentProviderClient, syncResult: SyncResult?
    ) {
        val contacts = mutableListOf<ContactRecord>()
        val projection = arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE)
        // The phones URI gives one row per number, so a contact with two numbers yields two
        // records and two raw contacts; a null cursor leaves the list empty, and the sync then
        // only deletes.
        provider.query(Phone.CONTENT_URI, projection, null, null, null)?.use {
            while (it.moveToNext()) {
                contacts += ContactRecord(it.getString(0), it.getString(1), it.getString(2), it.getString(3))
            }
        }
        // The last sync's contacts are replaced (deleted for good, as the sync adapter).
        val rawContacts = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(CALLER_IS_SYNCADAPTER, "true").build()
        val ofAccount = "${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?"
        // Only raw contacts with this account's type and name match, so contacts of other accounts
        // stay untouched.
        provider.delete(rawContacts, ofAccount, arrayOf(account.type, account.name))
        for (contact in contacts) {
            val rawContact = ContentValues()
            rawContact.put(RawContacts.ACCOUNT_TYPE, account.type)
            rawContact.put(RawContacts.ACCOUNT_NAME, account.name)
            // parseId takes the trailing id of the returned row URI, and that id links both data
            // rows below; a null URI fails the !! and stops the sync with only the rows written so
            // far.
            val rawContactId = ContentUris.parseId(provider.insert(rawContacts, rawContact)!!)
            // DATA1 of a StructuredName row is its display name; the call row keeps the number in
            // DATA1.
            val rows = mapOf(StructuredName.CONTENT_ITEM_TYPE to contact.displayName, CALL_MIME_TYPE to contact.phoneNumber)
            for ((mimeType, value) in rows) {
                val data = ContentValues()
                data.put(Data.RAW_CONTACT_ID, rawContactId)
                data.put(Data.MIMETYPE, mimeType)
                data.put(Data.DATA1, value)
                provider.insert(Data.CONTENT_URI, data)
            }
        }
    }

    companion object {
        const val CALL_MIME_TYPE = "vnd.android.cursor.item/vnd.app.twilio.plugin.call"
    }
}

/**
 * Each bind builds a new adapter with autoInitialize set to true.
 */
class SyncService : Service() {
    override fun onBind(intent: Intent?) = SyncAdapter(this, true).syncAdapterBinder
}
