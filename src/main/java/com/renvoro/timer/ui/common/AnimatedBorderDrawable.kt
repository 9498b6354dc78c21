package com.renvoro.timer.ui.common

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

/**
 * A [Drawable] that draws a rounded-rectangle border with a rotating conic (sweep) gradient.
 *
 * The gradient is driven by a [Matrix] rotation applied every frame via [ValueAnimator],
 * producing a smooth, seamless color-sweep animation around the edges.
 *
 * @param strokeWidthPx Width of the border stroke in pixels.
 * @param cornerRadiusPx Radius of each corner in pixels.
 * @param colors  An array of ARGB color ints defining the gradient stops.
 *                The first color is repeated at the end automatically for a seamless loop.
 * @param animationDurationMs Duration of one full 360° rotation in milliseconds.
 */
class AnimatedBorderDrawable(
    private val strokeWidthPx: Float,
    private val cornerRadiusPx: Float,
    private val colors: IntArray,
    private val animationDurationMs: Long = 3000L
) : Drawable(), Animatable {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
    }

    private val rect = RectF()
    private val matrix = Matrix()
    private var sweepGradient: SweepGradient? = null
    private var animator: ValueAnimator? = null

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Inset by half the stroke width so the stroke stays within bounds
        rect.set(bounds)
        // The stroke is centred on the path, so a 4px stroke is inset 2px on each side to keep it
        // fully inside the bounds.
        rect.inset(strokeWidthPx / 2f, strokeWidthPx / 2f)

        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()

        // SweepGradient colors — append the first color at the end for a seamless loop
        val gradientColors = if (colors.first() == colors.last()) {
            colors
        } else {
            colors + colors.first()
        }

        // The gradient centre is the bounds centre, the same pivot the animator rotates around. It
        // is rebuilt on every bounds change.
        sweepGradient = SweepGradient(cx, cy, gradientColors, null)
        paint.shader = sweepGradient
    }

    override fun draw(canvas: Canvas) {
        // Before start() the matrix is identity, so the gradient is drawn unrotated.
        sweepGradient?.setLocalMatrix(matrix)
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getAlpha(): Int = paint.alpha

    // ---- Animatable ----

    override fun start() {
        // Prevents a second animator from running alongside the first.
        if (isRunning) return
        // A linear 0→360 sweep with infinite repeat, so each wrap from 360° back to 0° shows no
        // jump.
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = animationDurationMs
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { va ->
                val angle = va.animatedValue as Float
                // Bounds are read on every frame, so the pivot follows later bounds changes.
                val cx = bounds.exactCenterX()
                val cy = bounds.exactCenterY()
                matrix.reset()
                matrix.postRotate(angle, cx, cy)
                invalidateSelf()
            }
            start()
        }
    }

    /**
     * The matrix keeps its last angle, and the next start() begins again from 0°.
     */
    override fun stop() {
        animator?.cancel()
        animator = null
    }

    override fun isRunning(): Boolean = animator?.isRunning == true
}
