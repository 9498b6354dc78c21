/*
 * Turns an update-check result into one welfare action, run on the main thread. The cached
 * good-review flag picks the good-review action when enabled, otherwise the recommend-gift action;
 * the result argument itself is not read.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * 检查更新结果处理回调
 */
internal class ShowFromButtonUpdateResultHandler(
    private val appCtx: Context?,
    private val showGoodReview: () -> Unit,
    private val showRecommendGift: () -> Unit
) : (AppUpdateChecker.Result) -> Unit {
    override fun invoke(it: AppUpdateChecker.Result) {
        Handler(Looper.getMainLooper()).post {
            // appCtx must be non-null by the time the posted task runs, since !! throws on null.
            val goodReviewEnabled = AppUpdateChecker.isGoodReviewWelfareEnabledCached(appCtx!!)
            if (goodReviewEnabled) {
                showGoodReview()
            } else {
                showRecommendGift()
            }
        }
    }
}
