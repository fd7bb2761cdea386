/*
 * Stand-in for Google Play's install referrer library: the Play Store app is not on these
 * machines. The store's side is the plain field referrer, the raw referrer that Play would hand
 * over (an organic install by default); a run or a test may set it, the app never does. The
 * connection answers OK at once.
 */
package com.android.installreferrer.api

import android.content.Context

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(codigo: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails internal constructor(val installReferrer: String)

class InstallReferrerClient private constructor() {
    object InstallReferrerResponse {
        const val OK = 0
    }

    class Builder internal constructor() {
        fun build() = InstallReferrerClient()
    }

    private var conectado = false

    val installReferrer: ReferrerDetails
        get() {
            check(conectado) { "sin conexión" }
            return ReferrerDetails(referrer)
        }

    fun startConnection(listener: InstallReferrerStateListener) {
        conectado = true
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
    }

    fun endConnection() {
        conectado = false
    }

    companion object {
        /** Lo que Play diría del origen de la instalación. */
        @JvmField var referrer = "utm_source=google-play&utm_medium=organic"

        @JvmStatic fun newBuilder(context: Context) = Builder()
    }
}
