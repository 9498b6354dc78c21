/*
 * Shows a consent dialog that cannot be cancelled and makes the two policy titles in its text
 * clickable, each opening WebViewActivity. Agreeing stores a flag in the "app_settings"
 * preferences, informs RenvoRoTimerApp, and then runs the migration, app initialization and an
 * activation check before calling onAgree. Disagreeing dismisses this dialog and opens
 * ExitConfirmDialog. That dialog gets this object as its exit listener and also gets the same
 * PrivacyPolicyListener; a confirmed exit comes back here as onDisagree. In onStart the window is
 * set to 90% of the screen width, and after measuring the total height is capped at 66% of the
 * screen height.
 */
package com.renvoro.timer.ui.common

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.R
import com.renvoro.timer.ui.webview.WebViewActivity
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.ComponentVisibilityMigration
import com.renvoro.timer.utils.PaymentManager

/**
 * Implements ExitConfirmListener so the follow-up exit dialog can report its result back through
 * this instance.
 */
class PrivacyPolicyDialog : DialogFragment(), ExitConfirmDialog.ExitConfirmListener {

    companion object {
        const val TAG = "PrivacyPolicyDialog"
        const val PRIVACY_POLICY_AGREED = "privacy_policy_agreed"
        private const val DIALOG_WIDTH_RATIO = 0.90f
        private const val DIALOG_MAX_HEIGHT_RATIO = 0.66f

        fun newInstance(): PrivacyPolicyDialog {
            return PrivacyPolicyDialog()
        }

        /**
         * Reads the same preferences file and key that the agree button writes; it returns false
         * until the user has agreed at least once.
         */
        fun hasAgreedPrivacyPolicy(context: Context): Boolean {
            val sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            return sharedPref.getBoolean(PRIVACY_POLICY_AGREED, false)
        }

        /**
         * 标记用户已同意隐私政策
         */
        fun markPrivacyPolicyAgreed(context: Context) {
            // Writes the same flag as the agree button; apply() updates the in-memory preferences
            // at once and writes to disk in the background.
            val sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            sharedPref.edit().putBoolean(PRIVACY_POLICY_AGREED, true).apply()
        }
    }

    /**
     * Set in onCreate, which runs before any view or click callback that uses it.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Optional: when null, agree and disagree results are not forwarded. The same reference is
     * also passed to the exit dialog.
     */
    private var listener: PrivacyPolicyListener? = null

    interface PrivacyPolicyListener {
        fun onAgree()
        fun onDisagree()
    }

    private fun localizeChineseScript(text: String): String {
        // Uses requireContext, so it may only be called while the fragment is attached.
        return ChineseScriptUtil.convertText(requireContext(), text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which is why it is called here and not
        // in a later callback.
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
        isCancelable = false // 不可取消，用户必须作出选择
        sharedPreferences = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val privacyContent = view.findViewById<TextView>(R.id.privacy_content)
        val btnAgree = view.findViewById<MaterialButton>(R.id.btn_agree)
        // The disagree control is a plain TextView, unlike the agree MaterialButton, so it only
        // needs a click listener.
        val btnDisagree = view.findViewById<TextView>(R.id.btn_disagree)

        // 设置可点击的文本链接
        setClickableText(privacyContent)
        
        // Ensure localization once after layout is inflated and views exist
        try {
            // Any exception is swallowed, so a conversion failure leaves the text as set so far
            // instead of closing the dialog.
            ChineseScriptUtil.applySavedStyleToVisibleText(view, requireContext())
        } catch (_: Exception) {
            // ignore
        }

        // The order matters: the flag is persisted and the app is told first, then the dialog is
        // dismissed. Migration runs before initializeApp, and onAgree is called last, after
        // everything else has run.
        btnAgree.setOnClickListener {
            // 标记用户已同意隐私政策
            sharedPreferences.edit().putBoolean(PRIVACY_POLICY_AGREED, true).apply()
            // Records agreement on the application class as well as in preferences.
            RenvoRoTimerApp.setPrivacyPolicyAgreed(true)
            dismiss()
            
            // 开始初始化应用
            val app = requireActivity().application as RenvoRoTimerApp
            // 先按需执行组件可见性迁移，再初始化应用
            ComponentVisibilityMigration.runIfNeeded(requireContext())
            app.initializeApp()
            // 用户同意后做一次受保护的激活校验
            try {
                // Any failure of the activation check is swallowed so that onAgree is still
                // reached.
                PaymentManager.getInstance(requireContext().applicationContext).verifyActivationOnColdStart()
            } catch (_: Exception) {}
            listener?.onAgree()
        }

        // No flag is written here, so hasAgreedPrivacyPolicy stays false after a refusal.
        btnDisagree.setOnClickListener {
            // 用户不同意时，显示确认对话框
            dismiss()
            // The exit dialog is shown through parentFragmentManager right after this dialog is
            // dismissed.
            showExitConfirmDialog()
        }
    }

    /**
     * 将弹窗宽度约束为当前屏幕宽度的 90%。
     */
    private fun applyDialogWidth() {
        // Example: a screen 1080 px wide gives a width of 972 px.
        val targetWidth = (resources.displayMetrics.widthPixels * DIALOG_WIDTH_RATIO).toInt()
        dialog?.window?.apply {
            setGravity(Gravity.CENTER)
            val windowLayoutParams = WindowManager.LayoutParams()
            // Copies the current window attributes so only width and height change, and setLayout
            // then applies the same size.
            windowLayoutParams.copyFrom(attributes)
            windowLayoutParams.width = targetWidth
            windowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            attributes = windowLayoutParams
            setLayout(targetWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * View 测量完成后限制总高度；内容区用于承接较高内容并在内部滚动。
     */
    private fun setupDialogHeight(shellView: View) {
        // 按屏幕高度的 66% 限制弹窗总高度。
        val dialogMaxHeight = (resources.displayMetrics.heightPixels * DIALOG_MAX_HEIGHT_RATIO).toInt()
        // May be null if the layout has no such id; in that case only the outer height is capped
        // and no inner area is given the leftover space.
        val contentScroll = shellView.findViewById<ScrollView>(R.id.privacy_scroll_view)
        contentScroll?.apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }
        // 等 View 完成测量后再判断正文是否超过上限，短内容因此可以不滚动。
        shellView.post {
            // Falls back to the shell view itself when the inner root id is not found.
            val dialogRoot = shellView.findViewById<LinearLayout>(R.id.privacy_dialog_root) ?: shellView
            applyDialogHeightLimits(shellView, dialogRoot, contentScroll, dialogMaxHeight)
        }
    }

    /**
     * 测量后仅在内容高度超过总上限时让内容区占据剩余高度，并启用滚动。
     */
    private fun applyDialogHeightLimits(
        shellView: View,
        dialogRoot: View,
        contentScroll: ScrollView?,
        dialogMaxHeight: Int
    ) {
        // Layout params can be null before the view is attached, so wrap-content defaults are
        // created.
        val rootParams = shellView.layoutParams ?: ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Resetting everything to WRAP_CONTENT before measuring makes the measured height the
        // content's natural height rather than a cap applied on an earlier onStart.
        rootParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        shellView.layoutParams = rootParams

        val innerParams = dialogRoot.layoutParams ?: ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        innerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialogRoot.layoutParams = innerParams

        // Only LinearLayout params are adjusted; weight is reset to 0 so the scroll area takes its
        // own height during measuring.
        val scrollParams = contentScroll?.layoutParams as? LinearLayout.LayoutParams
        scrollParams?.apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            weight = 0f
            contentScroll?.layoutParams = this
        }

        // Measures at the same 90% width as the window with no height limit, so measuredHeight is
        // the full height the content wants.
        val targetWidthSpec = View.MeasureSpec.makeMeasureSpec(
            (resources.displayMetrics.widthPixels * DIALOG_WIDTH_RATIO).toInt(),
            View.MeasureSpec.EXACTLY
        )
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        shellView.measure(targetWidthSpec, heightSpec)

        // Example: a 2400 px screen gives a cap of 1584 px. Content measured at 1800 px sets the
        // root to 1584, the inner root to MATCH_PARENT and the scroll area to height 0 with weight
        // 1, so it fills the rest and scrolls. Content at 1200 px keeps wrap-content.
        val reachedMaxHeight = shellView.measuredHeight > dialogMaxHeight
        if (reachedMaxHeight) {
            rootParams.height = dialogMaxHeight
            innerParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            scrollParams?.apply {
                height = 0
                weight = 1f
                contentScroll?.layoutParams = this
            }
        }
        shellView.layoutParams = rootParams
        dialogRoot.layoutParams = innerParams
        // Asks for a new layout so that the changed params take effect.
        shellView.requestLayout()
    }

    private fun setClickableText(textView: TextView) {
        // The layout text and both link titles go through the same conversion, so indexOf searches
        // the text in the same script.
        val fullText = localizeChineseScript(textView.text.toString())
        val spannableString = SpannableString(fullText)

        // 设置"用户服务协议"可点击
        val userAgreementText = localizeChineseScript("《浅夏报时用户服务协议》")
        // Only the first occurrence is linked; if the converted title is not found, no span is
        // added.
        val userAgreementIndex = fullText.indexOf(userAgreementText)
        if (userAgreementIndex != -1) {
            val userAgreementClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openUserAgreement()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Overrides the default link color and keeps the underline so the title looks
                    // clickable.
                    ds.color = Color.parseColor("#4CAF50")
                    ds.isUnderlineText = true
                }
            }
            // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the span is not
            // included in it.
            spannableString.setSpan(
                userAgreementClickableSpan,
                userAgreementIndex,
                userAgreementIndex + userAgreementText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // 设置"隐私政策"可点击
        val privacyPolicyText = localizeChineseScript("《浅夏报时隐私政策》")
        // Same lookup as above, for the privacy policy title; the span is skipped if the title is
        // missing.
        val privacyPolicyIndex = fullText.indexOf(privacyPolicyText)
        if (privacyPolicyIndex != -1) {
            val privacyPolicyClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openPrivacyPolicy()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#4CAF50")
                    ds.isUnderlineText = true
                }
            }
            spannableString.setSpan(
                privacyPolicyClickableSpan,
                privacyPolicyIndex,
                privacyPolicyIndex + privacyPolicyText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        textView.text = spannableString
        // LinkMovementMethod is needed for ClickableSpan.onClick to receive taps; the transparent
        // highlight removes the tap background.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
    }

    /**
     * 按已保存的简繁样式对弹窗的文字再做一次转换
     * 包括所有TextView以及弹窗自身的标题栏和按钮
     */
    override fun onStart() {
        super.onStart()
        // onStart can run every time the dialog becomes visible, so the width and height limits
        // are applied again each time.
        applyDialogWidth()
        
        // 在 onStart 再做一次 TextView 的本地化
        val rv = view
        if (rv != null) {
            // Posts the height measurement so it runs after the view has been laid out.
            setupDialogHeight(rv)
            try {
                ChineseScriptUtil.applySavedStyleToVisibleText(rv, requireContext())
            } catch (_: Exception) {
                // ignore
            }
            
            // 额外对弹层窗口的标题栏、按钮等进行转换
            try {
                // The decor view also holds window-level parts such as the title bar and buttons;
                // it may be null, and any resulting exception is swallowed.
                val decorView = dialog?.window?.decorView
                ChineseScriptUtil.applySavedStyleToVisibleText(decorView, requireContext())
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    fun setPrivacyPolicyListener(listener: PrivacyPolicyListener) {
        // Has to be set by the host before a choice is made; otherwise neither result is
        // delivered.
        this.listener = listener
    }

    private fun openUserAgreement() {
        // Passes a localized title, a remote page and a bundled asset name as extras to
        // WebViewActivity.
        val intent = Intent(requireContext(), WebViewActivity::class.java).apply {
            putExtra("title", localizeChineseScript("用户服务协议"))
            putExtra("url", "https://www.app-site.example/app/php-api/user_agreement.html")
            // HTML fallback in assets
            putExtra("fallbackAssetPath", "user_agreement.html")
        }
        startActivity(intent)
    }

    private fun openPrivacyPolicy() {
        // Same extras as for the user agreement, but for the privacy policy page and its asset.
        val intent = Intent(requireContext(), WebViewActivity::class.java).apply {
            putExtra("title", localizeChineseScript("隐私政策"))
            putExtra("url", "https://www.app-site.example/app/php-api/privacy_policy.html")
            // HTML fallback in assets
            putExtra("fallbackAssetPath", "privacy_policy.html")
        }
        startActivity(intent)
    }

    private fun showExitConfirmDialog() {
        // Both listeners are set before show so the exit dialog can report back once it is on
        // screen.
        val exitDialog = ExitConfirmDialog.newInstance()
        exitDialog.setExitConfirmListener(this)
        // Hands the host's listener on to the exit dialog as well, in addition to routing its exit
        // result through this object.
        exitDialog.setPrivacyPolicyListener(listener)
        exitDialog.show(parentFragmentManager, "ExitConfirmDialog")
    }

    // ExitConfirmListener implementation
    override fun onReconsider() {
        // 用户点击"重新考虑"，不做额外处理
    }

    /**
     * Runs on this already dismissed instance, which stays reachable because the exit dialog holds
     * it as its listener.
     */
    override fun onConfirmExit() {
        // 用户确认退出，转发给监听器
        listener?.onDisagree()
    }
}
