package com.renvoro.timer.utils

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Switches to the main thread and shows the good-review offer if it is enabled
 * in the cached settings, otherwise the recommend gift.
 */
internal class AppUpdateResultCallback(
    private val appCtx: Context,
    private val showGoodReview: () -> Unit,
    private val showRecommendGift: () -> Unit
) : (AppUpdateChecker.Result) -> Unit {
    override fun invoke(result: AppUpdateChecker.Result) {
        Handler(Looper.getMainLooper()).post {
            if (AppUpdateChecker.isGoodReviewWelfareEnabledCached(appCtx)) {
                showGoodReview()
            } else {
                showRecommendGift()
            }
        }
    }
}
