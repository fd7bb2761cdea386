/*
 * Stand-in for Google Play's in-app review library: the Play Store app is not on these machines.
 * The request always succeeds; a launch is logged (tag ReviewManager) and completes at once.
 */
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object ReviewManagerFactory {
    @JvmStatic fun create(context: Context) = ReviewManager()
}

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forResult(ReviewInfo())

    fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void> {
        Log.i("ReviewManager", "reseña pedida por ${activity.packageName}")
        return Tasks.forResult(null)
    }
}
