/*
 * Builds a payment help dialog entirely in code: a title row with an animated GIF icon, an
 * orange-bordered hint box and a full-width close button. The hint amount depends on the user type
 * that PaymentManager reports. The hint text is painted with a gradient shader that a
 * ValueAnimator slides sideways forever. show() sets the payment process flag to active before the
 * window appears. dismiss() first stops the animation and then clears the flag; the dismiss
 * listener clears it again.
 */
package com.renvoro.timer.ui.dialog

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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.PaymentManager

class RedPacketHelpDialog(
    context: Context
) : Dialog(context, R.style.DialogTheme) {

    /**
     * Held for the dialog's lifetime, so show() and dismiss() switch the same manager's payment
     * flag.
     */
    private val paymentManager: PaymentManager = PaymentManager.getInstance(context)

    /**
     * The hint label and the gradient state that startHintGradient builds and stopHintGradient
     * clears; the update listener reads these fields on every frame.
     */
    private var hintTextView: TextView? = null
    private var hintGradient: LinearGradient? = null
    private var hintGradientMatrix: Matrix? = null
    private var hintGradientAnimator: android.animation.ValueAnimator? = null
    /**
     * Width used to build the current gradient; a rebuild is skipped while the animator runs, the
     * width is unchanged and the shader is still attached.
     */
    private var hintLastWidth: Int = 0

    /**
     * Every user-visible string goes through ChineseScriptUtil.convertText with this dialog's
     * context.
     */
    private fun convertToLocalScript(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent window background lets the container's own rounded drawable show without a
        // frame behind it.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Converts dp to pixels and truncates, e.g. dp(24) at density 2.75 gives 66.
        val dp = { v: Int -> (v * context.resources.displayMetrics.density).toInt() }
        val padding = dp(24)

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }

        // title row: animated icon followed by the title text
        val titleRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
        }

        val ivSheep = ImageView(context).apply {
            val iconSize = dp(40)
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            // If the Glide call throws while it is being set up, the view shows the static
            // ic_history image instead.
            try {
                Glide.with(context)
                    .asGif()
                    .load(R.drawable.ic_sheep)
                    .dontTransform()
                    .into(this)
            } catch (e: Exception) {
                setImageResource(R.drawable.ic_history)
            }
        }

        val tvTitle = TextView(context).apply {
            text = convertToLocalScript("限时立减说明")
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            setPadding(dp(8), 0, 0, 0)
        }

        titleRow.addView(ivSheep)
        titleRow.addView(tvTitle)
        container.addView(titleRow)
        
        val hintContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Stroke width is 1.5 dp truncated to whole pixels, so density 1.0 gives 1 px.
                setStroke(
                    (context.resources.displayMetrics.density * 1.5).toInt(),
                    Color.parseColor("#f2720e")
                )
                cornerRadius = dp(8).toFloat()
                setColor(Color.TRANSPARENT)
            }
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }

        val hintText = TextView(hintContainer.context)
        // Starts at 2 so that a throwing getUserType() falls through to the else branch.
        var userType = 2
        try {
            userType = PaymentManager.getInstance(hintText.context).getUserType()
        } catch (e: Exception) {
        }
        // User types 0 and 1 get 5.0; any other value, including the fallback 2, gets 8.0. The
        // amount is shown as a whole number, so 8.0 appears as 8.
        val redPacketAmount = when (userType) {
            0, 1 -> 5.0
            else -> 8.0
        }
        hintText.text = convertToLocalScript("立减属于限时促销活动\n随时可能结束\n已额外优惠${redPacketAmount.toInt()}元")
        hintText.textSize = 16f
        hintText.gravity = Gravity.CENTER
        hintText.setLineSpacing(dp(8).toFloat(), 1.0f)
        // Must be stored before startHintGradient, which reads only this field.
        this.hintTextView = hintText
        
        hintContainer.addView(hintText)
        container.addView(hintContainer, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(20) })

        // The work is posted to the text view, so it runs after layout, when the view has a real
        // width.
        startHintGradient()

        val btnClose = MaterialButton(context).apply {
            text = convertToLocalScript("知道了")
            setTextColor(Color.parseColor("#FFFFFF"))
            setBackgroundColor(Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(20)
            }
            setPadding(0, dp(12), 0, dp(12))
            setOnClickListener { dismiss() }
        }
        container.addView(btnClose)

        setContentView(container)

        val params = WindowManager.LayoutParams().apply {
            copyFrom(window?.attributes)
            // The window is 30 dp narrower than the screen, e.g. 1080 px at density 3 gives 990
            // px.
            width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.CENTER
        }
        window?.attributes = params

        // Runs on every dismissal path and clears the payment flag a second time after dismiss().
        setOnDismissListener {
            try {
                paymentManager.setPaymentProcessActive(false)
            } catch (e: Exception) {
            }
        }
    }

    override fun show() {
        // The flag is set before the window appears; dismiss() and the dismiss listener reset it.
        paymentManager.setPaymentProcessActive(true)
        super.show()
        try {
            // Called after super.show(), because the first show() runs onCreate, so the decor view
            // then holds the built text views.
            com.renvoro.timer.util.ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (e: Exception) {
        }
    }

    private fun startHintGradient() {
        hintTextView?.post {
            try {
                val w = hintTextView?.width ?: 0
                // With no width yet, the text keeps its plain paint and nothing is scheduled
                // again.
                if (w <= 0) return@post

                if (hintGradientAnimator != null && hintGradientAnimator!!.isRunning && w == hintLastWidth &&
                    hintTextView?.paint?.shader === this.hintGradient) {
                    return@post
                }

                val colors = intArrayOf(
                    Color.parseColor("#FF5252"), Color.parseColor("#9C27B0"), Color.parseColor("#2196F3"), Color.parseColor("#000000"),
                    Color.parseColor("#2196F3"), Color.parseColor("#9C27B0"), Color.parseColor("#FF5252")
                )
                // The gradient spans one view width and MIRROR tiling repeats it back and forth.
                // The colour list reads the same in both directions, so the shift from 0 to w
                // wraps back to 0 without a visible jump.
                this.hintGradient = LinearGradient(0f, 0f, w.toFloat(), 0f, colors, null, Shader.TileMode.MIRROR)
                hintGradientMatrix = Matrix()
                hintTextView?.paint?.shader = hintGradient
                hintLastWidth = w

                // If an animator is already running, it keeps its old range, but its listener
                // reads the fields and so moves the new gradient.
                if (hintGradientAnimator != null && hintGradientAnimator!!.isRunning) return@post

                hintGradientAnimator?.cancel()

                // Each frame moves the shader w pixels over 5 seconds, then restarts from 0, e.g.
                // 2000 ms into a 600 px view gives dx = 240.
                hintGradientAnimator = android.animation.ValueAnimator.ofFloat(0f, w.toFloat()).apply {
                    duration = 5000
                    repeatCount = android.animation.ValueAnimator.INFINITE
                    interpolator = android.view.animation.LinearInterpolator()
                    repeatMode = android.animation.ValueAnimator.RESTART
                    addUpdateListener { animation ->
                        val dx = animation.animatedValue as Float
                        hintGradientMatrix?.setTranslate(dx, 0f)
                        hintGradient?.setLocalMatrix(hintGradientMatrix)
                        hintTextView?.invalidate()
                    }
                    start()
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun stopHintGradient() {
        try {
            // Cancelling first stops the update listener before the fields it reads are cleared.
            hintGradientAnimator?.apply {
                cancel()
            }
            hintGradientAnimator = null
            hintGradientMatrix = null
            hintGradient = null
            hintTextView?.paint?.shader = null
            hintTextView?.invalidate()
            // Resetting to 0 makes the next startHintGradient build a fresh gradient rather than
            // skipping.
            hintLastWidth = 0
        } catch (e: Exception) {
        }
    }

    override fun dismiss() {
        // Stops the animator before the window goes away, so the listener no longer invalidates
        // the detached view.
        stopHintGradient()
        paymentManager.setPaymentProcessActive(false)
        super.dismiss()
    }
}
