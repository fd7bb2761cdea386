/* Stand-in for Google Play's in-app update library: the availability codes (see AppUpdate.kt). */
package com.google.android.play.core.install.model

object UpdateAvailability {
    const val UPDATE_NOT_AVAILABLE = 1
    const val UPDATE_AVAILABLE = 2
}
