/*
 * One phone row read during a sync; only the number is declared non-null.
 */
package com.gohighlevel.twilio_voice.sync_contacts

data class ContactRecord(
    val identifier: String?,
    val displayName: String?,
    val phoneNumber: String,
    val phoneType: String?
)
