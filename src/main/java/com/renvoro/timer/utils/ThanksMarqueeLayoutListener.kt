/*
 * Waits until the thanks-list label has a positive width, then removes itself and posts the
 * marquee gradient update to the label's message queue.
 */
package com.renvoro.timer.utils

import android.view.View

/**
 * 致谢名单标签跑马灯：在布局尺寸就绪后再应用渐变。
 */
class ThanksMarqueeLayoutListener(
    private val dialog: SponsorDialog,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // A width of zero or less means the label is not laid out yet, so it waits for a later
        // pass.
        if (dialog.binding.tvSponsorThanksListLabel.width <= 0) return
        dialog.removeThanksMarqueeLayoutListener()
        dialog.binding.tvSponsorThanksListLabel.post {
            dialog.applyThanksMarqueeGradientIfReady()
        }
    }
}
