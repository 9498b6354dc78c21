package com.renvoro.timer.ui.common

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * A [Drawable] that draws a horizontal gradient which translates horizontally
 * over time to create a shimmering effect.
 *
 * The gradient is driven by a [Matrix] translation applied from outside
 * via [setTranslateX].
 *
 * @param cornerRadiusPx Radius of each corner in pixels.
 * @param colors  An array of ARGB color ints defining the gradient stops.
 */
class AnimatedHorizontalGradientDrawable(
    private val cornerRadiusPx: Float,
    private val colors: IntArray
) : Drawable() {

    companion object {
        /**
         * Creates the call-to-action gradient with its pink and orange colors.
         */
        @JvmStatic
        fun forAppInfoCtaGradient(resources: Resources): AnimatedHorizontalGradientDrawable {
            // 16dp in pixels, e.g. 48px at density 3.
            val cornerPx = 16f * resources.displayMetrics.density
            
            val colors = intArrayOf(
                Color.parseColor("#FF4081"), // Pink Accent (Material Pink)
                Color.parseColor("#FF9800"), // Orange Accent (Material Orange)
                Color.parseColor("#FF4081")  // Pink Accent again
            )
            return AnimatedHorizontalGradientDrawable(cornerPx, colors)
        }
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val rectF = RectF()
    private val gradientMatrix = Matrix()
    private var gradient: LinearGradient? = null

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // The new gradient starts with no translation. The previous setTranslateX offset is not
        // stored and shows again only after the next call.
        rectF.set(bounds)
        
        // The shader spans x = 0..width in local coordinates. MIRROR repeats it reversed beyond
        // that, so the pattern repeats every 2 × width (600px for width 300) and any offset still
        // fills the shape.
        val width = bounds.width().toFloat()
        
        // Setup the gradient for a horizontal wave
        gradient = LinearGradient(
            0f, 0f, width, 0f,
            colors,
            null,
            Shader.TileMode.MIRROR
        )
        paint.shader = gradient
    }

    /**
     * Updates the horizontal translation for the mirroring shader effect.
     */
    fun setTranslateX(translateX: Float) {
        // Calls made before the first bounds change are dropped.
        val safeGradient = gradient ?: return
        // setTranslate replaces the previous offset, so translateX is absolute, not cumulative.
        gradientMatrix.setTranslate(translateX, 0f)
        safeGradient.setLocalMatrix(gradientMatrix)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(rectF, cornerRadiusPx, cornerRadiusPx, paint)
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
}
