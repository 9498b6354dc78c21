/*
 * Once tvTitle has a positive width, detaches itself and posts applyTitleMarqueeGradientIfReady to
 * the title view's queue.
 */
package com.renvoro.timer.utils

import android.view.View

/**
 * 标题跑马灯：在布局尺寸就绪后再应用渐变。
 */
class TitleMarqueeLayoutListener(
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
        // Passes before the title is measured are ignored, and the listener stays attached.
        if (dialog.binding.tvTitle.width <= 0) return
        dialog.removeTitleMarqueeLayoutListener()
        dialog.binding.tvTitle.post {
            dialog.applyTitleMarqueeGradientIfReady()
        }
    }
}
