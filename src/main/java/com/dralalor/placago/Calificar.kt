/*
 * Asks Google Play for the in-app review flow and launches it only when the request succeeds and
 * the activity is not finishing. Any exception thrown while setting it up is ignored.
 */
package com.dralalor.placago

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory

object Calificar {
    // Pide la reseña in-app de Google Play. Si algo falla, no hace nada.
    fun pedir(act: Activity) {
        try {
            val m = ReviewManagerFactory.create(act)
            m.requestReviewFlow().addOnCompleteListener { t ->
                if (t.isSuccessful && !act.isFinishing) m.launchReviewFlow(act, t.result)
            }
        } catch (_: Exception) { /* sin Play, se ignora */ }
    }
}
