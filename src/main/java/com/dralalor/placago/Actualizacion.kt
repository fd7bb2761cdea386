/*
 * Checks Google Play for a newer version of the installed app and opens the app's store listing.
 * The check answers through a callback because the Play task finishes asynchronously. The success
 * listener, the failure listener and the catch for a thrown exception all call it with a boolean.
 */
package com.dralalor.placago

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability

object Actualizacion {

    // Consulta a Google Play si hay una versión más nueva que la instalada. Ante cualquier
    // fallo, responde que no.
    fun ver(a: Activity, alSaber: (Boolean) -> Unit) {
        try {
            AppUpdateManagerFactory.create(a).appUpdateInfo
                .addOnSuccessListener { info -> alSaber(info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) }
                .addOnFailureListener { alSaber(false) }
        } catch (_: Exception) {
            alSaber(false)
        }
    }

    // La página de la app en Play. `market://` primero, web después si no hay tienda.
    fun abrirPlay(a: Activity) {
        val pkg = a.packageName
        try {
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
        }
    }
}
