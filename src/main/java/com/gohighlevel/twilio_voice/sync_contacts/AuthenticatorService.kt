/*
 * Gives the plug-in's account type an authenticator in which every operation returns null, so it
 * takes no part in credentials, tokens or features; binding the service hands the system the
 * authenticator's binder.
 */
package com.gohighlevel.twilio_voice.sync_contacts

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse as Response
import android.app.Service
import android.content.Intent
import android.os.Bundle

/** Authenticator of the plug-in's account: it holds no credentials, only the synced contacts. */
class AuthenticatorService : Service() {
    /**
     * A new authenticator is built on each bind; it keeps no state, so separate binds behave
     * alike.
     */
    override fun onBind(intent: Intent?) = object : AbstractAccountAuthenticator(this) {
        override fun editProperties(response: Response?, accountType: String?): Bundle? = null
        override fun addAccount(
            response: Response?, accountType: String?, authTokenType: String?,
            requiredFeatures: Array<out String>?, options: Bundle?
        ): Bundle? = null
        override fun confirmCredentials(response: Response?, account: Account?, options: Bundle?): Bundle? = null
        override fun getAuthToken(
            response: Response?, account: Account?, authTokenType: String?, options: Bundle?
        ): Bundle? = null
        override fun getAuthTokenLabel(authTokenType: String?): String? = null
        override fun updateCredentials(
            response: Response?, account: Account?, authTokenType: String?, options: Bundle?
        ): Bundle? = null
        override fun hasFeatures(response: Response?, account: Account?, features: Array<out String>?): Bundle? = null
    }.iBinder
}
