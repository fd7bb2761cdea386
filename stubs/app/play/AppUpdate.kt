/*
 * Stand-in for Google Play's in-app update library: the Play Store app is not on these machines.
 * The store's side is the plain field versionEnTienda, the version code that the store offers
 * (0, nothing newer, by default); a run or a test may set it, the app never does. The answer
 * comes back through a completed Task, as the real library's does.
 */
package com.google.android.play.core.appupdate

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.install.model.UpdateAvailability

object AppUpdateManagerFactory {
    /** Version code que ofrece la tienda; 0 es ninguna. */
    @JvmField var versionEnTienda = 0L

    @JvmStatic fun create(context: Context) = AppUpdateManager(context.applicationContext)
}

class AppUpdateManager internal constructor(private val context: Context) {
    val appUpdateInfo: Task<AppUpdateInfo>
        get() {
            val instalada = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            return Tasks.forResult(AppUpdateInfo(
                if (AppUpdateManagerFactory.versionEnTienda > instalada) UpdateAvailability.UPDATE_AVAILABLE
                else UpdateAvailability.UPDATE_NOT_AVAILABLE))
        }
}

class AppUpdateInfo internal constructor(private val disponibilidad: Int) {
    fun updateAvailability() = disponibilidad
}
