/*
 * Shows an image in a centred dialog 70% of the screen wide, with leaf glyphs falling over it and
 * an optional signature whose colour gradient scrolls without end. onCreate loads the image,
 * builds one shared leaf bitmap, and posts the leaf spawner and the signature setup so they run
 * after layout. Each spawned leaf gets its own ValueAnimator, and both leaves and animators are
 * tracked in lists; the signature keeps its animator, gradient and matrix in fields. dismiss is
 * the single teardown point: it stops the spawner, cancels every animator, removes the leaves,
 * recycles the bitmap and clears the shader before closing.
 */
package com.renvoro.timer.ui.dialog

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil

/**
 * imageDrawable takes priority over imageResId. With neither given, the default id 0 makes the
 * resource lookup throw; onCreate swallows that, and the image stays empty.
 */
class ImageZoomDialog(
    context: Context,
    private val imageResId: Int = 0,
    private val imageDrawable: Drawable? = null,
    private val showSignature: Boolean = true
) : Dialog(context, R.style.DialogTheme) {

    /**
     * This is lazy so the lookup happens only after setContentView. It is used both to spawn
     * leaves and to remove them on dismiss.
     */
    private val leafLayer by lazy { findViewById<FrameLayout>(R.id.fl_leaf_layer) }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var scheduleRunnable: Runnable? = null
    /**
     * One bitmap is shared by all leaf views, so it may be recycled only after those views are
     * gone.
     */
    private var leafBitmap: BitmapDrawable? = null

    // Keep references to running animators and leaves to cancel when dismissed
    private val leafAnimators = mutableListOf<ValueAnimator>()
    private val leafViews = mutableListOf<ImageView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_image_zoom)
        setCancelable(true)
        setCanceledOnTouchOutside(true)

        // 宽度屏幕70%
        window?.apply {
            setGravity(Gravity.CENTER)
            val lp = WindowManager.LayoutParams().apply {
                copyFrom(attributes)
                // Example: a 1080 px wide screen gives a 756 px dialog.
                width = (context.resources.displayMetrics.widthPixels * 0.7).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            attributes = lp
            // 保持对话框窗口透明（DialogTheme已处理，这里兼容）
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        val root = findViewById<FrameLayout>(R.id.fl_zoom_root)
        val imageView = findViewById<ImageView>(R.id.iv_zoom_image)

        // 加载显示图片：优先使用Drawable，其次尝试从资源加载
        try {
            val drawable = imageDrawable ?: context.getDrawable(imageResId)

            imageView?.setImageDrawable(drawable)
        } catch (_: Exception) {
            // 忽略加载错误
        }

        // Click anywhere to dismiss
        imageView?.setOnClickListener { dismiss() }
        root?.setOnClickListener { dismiss() }

        // Start leaf effect once the layout is ready
        leafBitmap = createLeafBitmap(96)
        // The bitmap is created first because every leaf view draws it. The spawner is posted so
        // the leaf layer has been measured by the time its size is read.
        root?.post { startLeafEffect() }

        // Author signature cycles through multiple colors until dialog dismissed
        val signView = findViewById<TextView>(R.id.tv_author_sign)
        // Conversion and gradient measurement are posted so they run after the text view is laid
        // out.
        if (showSignature) {
            // Apply script conversion and start gradient animation
            signView?.post { convertSignText(signView) }
        } else {
            signView?.visibility = View.GONE
        }
    }

    /**
     * Conversion must come before the gradient is built, because the gradient width is measured
     * from the converted text.
     */
    private fun convertSignText(signView: TextView) {
        val raw = signView.text?.toString() ?: ""
        val converted = ChineseScriptUtil.convertText(context, raw)
        signView.text = converted
        applySignGradient(signView)
    }

    // Keep references so we can cancel when dismissed
    private var signAnimator: ValueAnimator? = null
    private var signGradient: LinearGradient? = null
    private var signMatrix: Matrix? = null

    private fun applySignGradient(tv: TextView) {
        try {
            // Use current displayed text (resolve script) to measure width
            val resolved = tv.text?.toString() ?: ""
            if (resolved.isEmpty()) return

            val paint: Paint = tv.paint
            // This is the drawn text width in pixels, floored at 1 so the gradient always spans a
            // nonzero distance. For example, a 240 px signature gives a 0..240 gradient.
            val w = paint.measureText(resolved).coerceAtLeast(1f)

            val colors = intArrayOf(
                Color.parseColor("#FF69B4"), // pink
                Color.parseColor("#9C27B0"), // purple
                Color.parseColor("#2196F3"),
                Color.parseColor("#FF69B4"), // pink
                Color.parseColor("#9C27B0"), // purple
                Color.parseColor("#2196F3"),
                Color.parseColor("#FF69B4")
            )

            // The seven stops are spread evenly over one text width. MIRROR runs the next width
            // back through them in reverse, so the pattern repeats every 2*w.
            signGradient = LinearGradient(0f, 0f, w, 0f, colors, null, Shader.TileMode.MIRROR)
            signMatrix = Matrix()

            // Set initial shader
            tv.paint.shader = signGradient
            tv.invalidate()

            // Cancel any existing animator
            signAnimator?.cancel()

            // Slides the gradient by one full mirrored period (two text widths) every 4 s, then
            // restarts from 0.
            val anim = ValueAnimator.ofFloat(0f, 2 * w)
            anim.duration = 4000L
            anim.repeatCount = ValueAnimator.INFINITE
            anim.interpolator = LinearInterpolator()
            // Each frame shifts the shader right by t pixels. At t = 2*w the pattern lines up with
            // t = 0, so the restart does not show.
            anim.addUpdateListener { va ->
                val t = va.animatedValue as Float
                signMatrix?.setTranslate(t, 0f)
                signGradient?.setLocalMatrix(signMatrix)
                tv.invalidate()
            }
            anim.start()
            signAnimator = anim
        } catch (_: Exception) {
            // If measurement fails just clear shader to avoid runtime crash
            tv.paint.shader = null
        }
    }

    private fun createLeafBitmap(sizePx: Int): BitmapDrawable {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePx.toFloat()
            textAlign = Paint.Align.CENTER
        }
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val leaf = "\uD83C\uDF41"
        val fm = paint.fontMetrics
        val x = sizePx / 2f
        // This centres the glyph vertically. Ascent is negative, so subtracting half of
        // ascent+descent moves the baseline below the middle. For example, size 96 with ascent -90
        // and descent 24 gives y = 48 + 33 = 81.
        val y = sizePx / 2f - (fm.ascent + fm.descent) / 2
        canvas.drawText(leaf, x, y, paint)
        return BitmapDrawable(context.resources, bmp)
    }

    private fun startLeafEffect() {
        val layer = leafLayer ?: return
        // Falls back to the display size if the layer has not been measured yet.
        val h = if (layer.height > 0) layer.height else context.resources.displayMetrics.heightPixels
        val screenW = if (layer.width > 0) layer.width else context.resources.displayMetrics.widthPixels

        // Spawn first leaf immediately for faster visual feedback
        spawnOneLeaf(screenW, layer, h)

        // The runnable reschedules itself after each spawn and stops once the dialog is no longer
        // showing; dismiss also removes it from the handler.
        scheduleRunnable = object : Runnable {
            override fun run() {
                if (!isShowing) return
                spawnOneLeaf(screenW, layer, h)
                // random interval for new leaf spawn (ms)
                val delay = (800 + Math.random() * 1200).toLong()
                mainHandler.postDelayed(this, delay)
            }
        }
        // The first timed spawn comes 600 ms after the immediate one, then every 800 to 2000 ms.
        mainHandler.postDelayed(scheduleRunnable!!, 600)
    }

    private fun spawnOneLeaf(
        screenW: Int, layer: FrameLayout, h: Int
    ) {
        // Leaf size: 4.5% - 9% of screen width
        val baseRatio = 0.045 + Math.random() * 0.045
        // Example: a 756 px wide layer gives leaves of 34 to 68 px, and no leaf is ever smaller
        // than 20 px.
        val size = (screenW * baseRatio).toInt().coerceAtLeast(20)

        val leaf = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(size, size)
            setImageDrawable(leafBitmap)
            // The start x keeps the whole leaf inside the width, and the start y is one leaf
            // height above the top, so the leaf enters from off screen.
            val startX = (Math.random() * (screenW - size)).toInt()
            x = startX.toFloat()
            y = -size.toFloat()
            alpha = 0.85f
        }
        layer.addView(leaf)

        // keep references for cleanup
        leafViews.add(leaf)

        // random fall duration and horizontal swing parameters
        val fallDistance = h + size * 2f
        val duration = (5000 + Math.random() * 2000).toLong()
        val swingAmp = (screenW * (0.04 + Math.random() * 0.06)).toFloat()

        // Use ValueAnimator to animate fraction 0..1 and update position & rotation manually
        val baseX = leaf.x
        // Each leaf spins a total of 180 to 540 degrees over its fall.
        val rotateTotal = (180 + Math.random() * 360).toFloat()
        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            addUpdateListener { va ->
                val t = va.animatedValue as Float
                // vertical
                leaf.y = -size + fallDistance * t
                // horizontal sway
                val swing = kotlin.math.sin(t * Math.PI * 3).toFloat() * swingAmp
                leaf.x = baseX + swing
                // rotate
                leaf.rotation = rotateTotal * t
                // The final frame reaches 1f, so each finished leaf removes its own view and
                // animator from the layer and the lists.
                if (t >= 1f) {
                    // finished, remove view
                    layer.removeView(leaf)
                    leafViews.remove(leaf)
                    leafAnimators.remove(va)
                }
            }
        }

        leafAnimators.add(anim)
        anim.start()
    }

    override fun dismiss() {
        // The spawner stops first so no new leaf appears while the lists are being cleared.
        scheduleRunnable?.let { mainHandler.removeCallbacks(it) }
        scheduleRunnable = null

        // cancel all running animators
        leafAnimators.forEach { it.cancel() }
        leafAnimators.clear()

        // remove and cleanup leaf views
        leafViews.forEach { v ->
            leafLayer?.removeView(v)
        }
        leafViews.clear()

        // recycle bitmap drawable if we own it
        leafBitmap?.bitmap?.recycle()
        // The bitmap was recycled just above, and only after every leaf view had been removed,
        // since they all drew it.
        leafBitmap = null

        // cancel signature animator and clear shader
        signAnimator?.cancel()
        signAnimator = null
        signGradient = null
        signMatrix = null
        // The gradient was attached to this view's own paint, so the shader is cleared there
        // before the window closes.
        findViewById<TextView>(R.id.tv_author_sign)?.paint?.shader = null

        super.dismiss()
    }
}
