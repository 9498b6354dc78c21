/*
 * Builds a rating-request dialog entirely in code: a header with an animated icon and a title, a
 * bordered hint whose height a scroll view caps, and a button that closes the dialog. The hint
 * text is drawn with a horizontal LinearGradient shader, and a ValueAnimator keeps shifting that
 * shader's local matrix to make a moving color sweep. The gradient, its matrix, the animator and
 * the last measured width live in fields, so the animator's listener always uses the current
 * objects. onCreate starts the sweep through a posted task, and dismiss calls stopHintGradient to
 * cancel the endless animator and remove the shader. show reapplies the saved Chinese script to
 * the visible text once the dialog is displayed.
 */
package com.renvoro.timer.ui.dialog

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil

class RateAppHintDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    /**
     * Kept as a field rather than a local because the posted gradient code and stopHintGradient
     * reach this view after onCreate returns.
     */
    private var hintTextView: TextView? = null
    private var hintGradientAnimator: ValueAnimator? = null
    private var hintGradient: LinearGradient? = null
    private var hintGradientMatrix: Matrix? = null
    /**
     * Width the current gradient was built for. 0 means no gradient exists, and any other width
     * forces a rebuild.
     */
    private var hintLastWidth = 0
    // 简繁字符转换（基于用户偏好的立即转换）
    private fun cs(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        val context = context
        // 24dp converted to pixels, e.g. 72 px at density 3, used on all four sides of the root.
        val padding = (24 * context.resources.displayMetrics.density).toInt()

        // Build layout
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }

        // Title row with icon and text
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
        }
        val titleIcon = ImageView(context).apply {
            val iconSize = (35 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            // Only exceptions thrown while the Glide request is being set up land here; the static
            // icon then takes the place of the GIF.
            try {
                // 加载 GIF 动画
                Glide.with(context)
                    .asGif()
                    .load(R.drawable.ic_sheep)
                    .dontTransform()
                    .into(this)
            } catch (e: Exception) {
                // Fallback to static icon if GIF fails
                setImageResource(R.drawable.ic_history)
            }
        }
        val title = TextView(context).apply {
            text = cs("好评鼓励")
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            setPadding(getDp(8), 0, 0, 0)
        }
        header.addView(titleIcon)
        header.addView(title)
        root.addView(header)

        // Hint content with orange border, height capped at 300dp
        val scroll = object : ScrollView(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Replaces the parent's height spec with AT_MOST 300dp, so a short hint wraps its
                // content and a longer one scrolls. At density 3 the cap is 900 px.
                val maxPx = (300 * context.resources.displayMetrics.density).toInt()
                val newHeightSpec = MeasureSpec.makeMeasureSpec(maxPx, MeasureSpec.AT_MOST)
                super.onMeasure(widthMeasureSpec, newHeightSpec)
            }
        }
        val lpScroll = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = getDp(20) }
        scroll.layoutParams = lpScroll
        val hint = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setStroke(
                    (resources.displayMetrics.density * 1.5f).toInt(),
                    Color.parseColor("#f2720e")
                )
                cornerRadius = getDp(8).toFloat()
                setColor(Color.TRANSPARENT)
            }
            setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
            // Initialize hint text view
            hintTextView = TextView(context).apply {
                text = cs("本软件会不断优化升级\n并且承诺永久无广告\n如果它对您有帮助\n请给个五星好评吧")
                textSize = 14f
                gravity = Gravity.CENTER
                setLineSpacing(getDp(8).toFloat(), 1.0f)
            }
            addView(hintTextView)
        }
        val lpHint = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        hint.layoutParams = lpHint
        scroll.addView(hint)
        root.addView(scroll)
        // Called before setContentView, but the actual work runs later from the text view's post
        // queue.
        startHintGradient()

        // “知道了”按钮
        val btnOk = com.google.android.material.button.MaterialButton(context).apply {
            text = cs("知道了")
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = getDp(20) }
            setPadding(0, getDp(12), 0, getDp(12))
            setOnClickListener { dismiss() }
        }
        root.addView(btnOk)

        setContentView(root)

        // apply width similar to other dialogs
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(window?.attributes)
        // Uses the same 30dp horizontal inset as PaymentInstructionDialog: 1080 px minus 90 px at
        // density 3 gives 990 px.
        layoutParams.width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        window?.attributes = layoutParams
    }

    private fun startHintGradient() {
        hintTextView?.post {
            try {
                // The width is 0 before layout has run; in that case the method returns and no
                // gradient is set.
                val w = hintTextView?.width ?: 0
                if (w <= 0) return@post
                // 已经在运行且宽度未变化且 shader 仍为当前渐变时，跳过重建
                if (hintGradientAnimator?.isRunning == true && w == hintLastWidth && hintTextView?.paint?.shader === hintGradient) return@post
                // The colors are symmetric around black, so the gradient over 0..w reads the same
                // in both directions. With MIRROR tiling the pattern therefore repeats with period
                // w, which lets the animation wrap without a visible jump.
                val colors = intArrayOf(
                    Color.parseColor("#FF5252"),
                    Color.parseColor("#9C27B0"),
                    Color.parseColor("#2196F3"),
                    Color.BLACK,
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#9C27B0"),
                    Color.parseColor("#FF5252")
                )
                hintGradient = LinearGradient(0f, 0f, w.toFloat(), 0f, colors, null, Shader.TileMode.MIRROR)
                hintGradientMatrix = Matrix()
                hintTextView?.paint?.shader = hintGradient
                hintLastWidth = w
                // A running animator is left alone, because its listener reads the fields just
                // replaced and so drives the new gradient and matrix.
                if (hintGradientAnimator?.isRunning == true) return@post
                hintGradientAnimator?.cancel()
                // Translating from 0 to w over 5 s moves the pattern by exactly one period. At w =
                // 600 px that is 120 px per second, and the RESTART back to 0 looks identical to
                // the end position.
                hintGradientAnimator = ValueAnimator.ofFloat(0f, w.toFloat()).apply {
                    duration = 5000
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    repeatMode = ValueAnimator.RESTART
                    addUpdateListener { anim ->
                        val value = anim.animatedValue as Float
                        // Each frame sets an absolute translation rather than adding to the last
                        // one, then invalidates so the text redraws with the shifted shader.
                        hintGradientMatrix?.setTranslate(value, 0f)
                        hintGradient?.setLocalMatrix(hintGradientMatrix)
                        hintTextView?.invalidate()
                    }
                    start()
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Cancels the endless animator and strips the shader, so nothing keeps redrawing once the
     * dialog has closed. Resetting hintLastWidth to 0 means a later start rebuilds everything.
     */
    private fun stopHintGradient() {
        try {
            hintGradientAnimator?.cancel()
            hintGradientAnimator = null
            hintGradientMatrix = null
            hintGradient = null
            hintTextView?.paint?.shader = null
            hintTextView?.invalidate()
            hintLastWidth = 0
        } catch (_: Exception) { }
    }

    override fun dismiss() {
        stopHintGradient()
        super.dismiss()
    }

    override fun show() {
        super.show()
        try {
            // Runs after super.show so the view tree exists. Any failure is ignored, so showing
            // always goes ahead.
            com.renvoro.timer.util.ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (_: Exception) { }
    }

    private fun getDp(dp: Int): Int {
        // The result is truncated toward zero: getDp(20) at density 2.625 is 52.5, which becomes
        // 52.
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
