/*
 * Stand-in for Google's User Messaging Platform (the consent SDK): its consent service is not
 * reachable from these machines. The consent update succeeds, the form is dismissed at once with
 * consent given, after which ads may be requested, and privacy options are REQUIRED, so that the
 * app offers them. Listeners are called at once.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.util.Log

class FormError internal constructor()

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

fun interface OnConsentInfoUpdateSuccessListener {
    fun onConsentInfoUpdateSuccess()
}

fun interface OnConsentInfoUpdateFailureListener {
    fun onConsentInfoUpdateFailure(error: FormError)
}

fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(error: FormError?)
}

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, REQUIRED }

    internal var consentido = false

    var privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN
        private set

    fun canRequestAds() = consentido

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        alActualizar: OnConsentInfoUpdateSuccessListener,
        alFallar: OnConsentInfoUpdateFailureListener,
    ) {
        privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.REQUIRED
        alActualizar.onConsentInfoUpdateSuccess()
    }
}

object UserMessagingPlatform {
    private val informacion = ConsentInformation()

    @JvmStatic fun getConsentInformation(context: Context) = informacion

    @JvmStatic fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        informacion.consentido = true
        listener.onConsentFormDismissed(null)
    }

    @JvmStatic fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        Log.i("UserMessagingPlatform", "opciones de privacidad mostradas")
        listener.onConsentFormDismissed(null)
    }
}
