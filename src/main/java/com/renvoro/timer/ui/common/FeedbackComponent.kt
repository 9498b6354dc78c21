/*
 * Shows a feedback card in which a user types a message and sends it, with submission allowed only
 * once an email is registered. The card also offers a help-contact dialog. The constructor
 * inflates the layout and restores two persisted values from the "feedback_state" preferences: the
 * last submitted text and whether the limit was reached. initialize(repository, scope) must run
 * before any submit, because it wires the submit button and restores a draft. Every text change,
 * email-preference change and submit outcome goes through updateSubmitButtonState and
 * updateBindUiState, so the button label and enabled state always follow the same rules. Every
 * visible string passes through convertScript first.
 */
package com.renvoro.timer.ui.common

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.EmailRegisterDialog
import com.renvoro.timer.utils.EmailRegistrationCallback
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 留言功能组件类
 * 用于封装留言界面的所有交互逻辑
 */
class FeedbackComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : androidx.constraintlayout.widget.ConstraintLayout(context, attrs, defStyleAttr) {

    // 视图组件
    private val feedbackInputLayout: TextInputLayout by lazy { findViewById(R.id.feedback_input_layout) }
    /**
     * Each view is looked up lazily on first access. The init block inflates the layout before
     * reading any of them, so a view read before that inflate call would find no matching child.
     */
    private val feedbackEdit: TextInputEditText by lazy { findViewById(R.id.feedback_edit) }
    private val submitButton: com.renvoro.timer.ui.common.AlwaysClickableTextView by lazy { findViewById(R.id.submit_feedback_btn) }

    private val hintText: TextView by lazy { findViewById(R.id.hint_text) }
    private val unboundHint: TextView by lazy { findViewById(R.id.unbound_email_hint) }
    private val clearButton: com.renvoro.timer.ui.common.AlwaysClickableTextView by lazy { findViewById(R.id.clear_feedback_btn) }

    // 状态变量
    private var lastSubmittedContent: String = ""
    // 用于存储留言仓库实例
    internal var feedbackRepository: com.renvoro.timer.data.FeedbackRepository? = null
    /**
     * Runs three kinds of main-looper work: the UI refresh after email-preference changes, the
     * submit timeout runnable, and the retried click after a successful email registration.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var lastSubmitClickTime = 0L
    private var isContentValid = false
    /**
     * Set only after initialize wires the button without throwing. It stops a second initialize
     * from adding listeners again, and it makes submit and saveCurrentInput do nothing until then.
     */
    private var isFeedbackInitialized = false
    /**
     * Time of the last "limit reached" toast, compared against limitToastDebounceIntervalMs in
     * handleSubmitButtonClick.
     */
    private var lastLimitToastTime = 0L
    /**
     * Private preferences file that survives recreation of the view. It is read once in init and
     * written after submit outcomes, so the duplicate check and the limit state carry over to the
     * next launch.
     */
    private val feedbackStatePrefs by lazy {
        context.getSharedPreferences("feedback_state", android.content.Context.MODE_PRIVATE)
    }
    /**
     * Both keys live in feedbackStatePrefs: one holds the last accepted or server-rejected
     * duplicate text, the other holds the limit flag.
     */
    private val KEY_LAST_SUBMITTED_CONTENT = "last_submitted_content"
    private val KEY_FEEDBACK_LIMIT_REACHED = "feedback_limit_reached"
    
    // 常量
    private val maxFeedbackPerDevice = 3 // 每个设备最大留言次数
    private val submitDebounceIntervalMs = 5000L
    /**
     * With 3000 ms, taps at t=0 and t=2000 while the limit is reached show one toast, and a tap at
     * t=3000 shows a second one.
     */
    private val limitToastDebounceIntervalMs = 3000L
    /**
     * With 1000 ms, link taps at 0 ms and 600 ms open the dialog once, and a tap at 1000 ms opens
     * it again.
     */
    private val contactLinkDebounceIntervalMs = 1000L
    
    // 添加防抖状态变量
    private var lastContactLinkClickTime = 0L
    /**
     * Set to true after the server reports the limit, or restored from preferences in init.
     * Nothing in this class sets it back to false, so once reached, the button stays in the limit
     * state.
     */
    private var isFeedbackLimitReached = false
    /**
     * True only while the text watcher writes converted text back into the field. It lets the
     * nested afterTextChanged call return at once.
     */
    private var isApplyingFeedbackScript = false

    /**
     * Used for every label, hint, toast and the user's own typed text, so the field and the
     * surrounding UI show the same script.
     */
    private fun convertScript(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    /**
     * Three states, checked in order: limit reached, then no email bound, then bound. isClickable
     * stays true in every branch while isEnabled changes, and both listeners set in
     * setupSubmitButton lead to handleSubmitButtonClick.
     */
    private fun updateSubmitButtonState() {
        try {
            val email = EmailRegisterDialog.getRegisteredEmail(context)
            val isBound = !email.isNullOrEmpty()
            val content = feedbackEdit.text?.toString()?.trim().orEmpty()
            // The limit takes precedence over binding. Even an unbound user sees the limit label,
            // dimmed to half opacity.
            if (isFeedbackLimitReached) {
                submitButton.setText(convertScript("留言已达上限"))
                submitButton.isEnabled = false
                submitButton.isClickable = true
                submitButton.alpha = 0.5f
                return
            }
            // Undoes the 0.5 alpha the limit branch sets, for the case where the state moves from
            // the limit branch to another branch.
            submitButton.alpha = 1.0f
            // When unbound, the button is enabled whatever the content, because a tap must open
            // email registration.
            if (!isBound) {
                submitButton.setText(convertScript("绑定"))
                submitButton.isEnabled = true
                submitButton.isClickable = true
            } else {
                // "hello!" trims to length 6, so the button is enabled. "hello" has length 5, so
                // it stays disabled. Text equal to lastSubmittedContent stays disabled even if it
                // is long enough.
                val canSubmit = content.length > 5 && content != lastSubmittedContent
                submitButton.setText(convertScript("提交"))
                submitButton.isEnabled = canSubmit
                submitButton.isClickable = true
            }
        } catch (e: Exception) {
            LogUtils.e("FeedbackComponent", "更新按钮状态失败", e)
        }
    }

    /**
     * Sets only the unbound hint, the button label and the clear button. It leaves enabled state
     * and alpha to updateSubmitButtonState, which callers run next to it.
     */
    private fun updateBindUiState() {
        val email = EmailRegisterDialog.getRegisteredEmail(context)
        val isBound = !email.isNullOrEmpty()
        if (isFeedbackLimitReached) {
            unboundHint.visibility = View.GONE
            submitButton.setText(convertScript("留言已达上限"))
            return
        }
        if (isBound) {
            unboundHint.visibility = View.GONE
            submitButton.setText(convertScript("提交"))
            // The clear button appears only for bound users. The unbound branch hides it directly
            // instead of calling updateClearButtonVisibility.
            updateClearButtonVisibility()
        } else {
            unboundHint.visibility = View.VISIBLE
            submitButton.setText(convertScript("绑定"))
            clearButton.visibility = View.GONE
        }
    }
    
    // 邮箱状态监听器
    private val emailPrefs by lazy { context.getSharedPreferences("email_registration", android.content.Context.MODE_PRIVATE) }
    
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and the
     * same instance must be passed to unregister. Changes to other keys are ignored. The two
     * refreshes are posted to the main looper instead of running inside the preference callback.
     */
    private val emailPrefsChangeListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "email_registered", "registered_email" -> {
                handler.post {
                    updateBindUiState()
                    updateSubmitButtonState()
                }
            }
        }
    }
    
    /**
     * Order matters here. The layout is inflated before any lazy view is read. The watchers are
     * attached before any text is set. The persisted limit and last text are loaded before the
     * first button refresh, so the first state drawn already reflects them.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_feedback_card, this, true)
        submitButton.isClickable = true
        submitButton.isFocusable = true
        feedbackInputLayout.hint = convertScript("请输入您的问题或建议(必填)")
        // The hint is carried only by the TextInputLayout. Clearing the edit text's own hint keeps
        // it from showing twice.
        feedbackEdit.hint = null
        setupTextWatchers()
        setupHintText()
        // setText("") also fires the text watcher. The explicit refresh calls repeat that work,
        // and any failure is swallowed.
        clearButton.setOnClickListener {
            try {
                feedbackEdit.setText("")
                updateSubmitButtonState()
                updateClearButtonVisibility()
            } catch (_: Exception) {}
        }
        // getString is nullable in the Android API, so the elvis keeps the field non-null when the
        // key is absent.
        lastSubmittedContent = feedbackStatePrefs.getString(KEY_LAST_SUBMITTED_CONTENT, "") ?: ""
        isFeedbackLimitReached = feedbackStatePrefs.getBoolean(KEY_FEEDBACK_LIMIT_REACHED, false)
        updateSubmitButtonState()
        updateBindUiState()
    }
    
    /**
     * 当视图附加到窗口时调用
     */
    override fun onAttachedToWindow() {
        // setupHintText reads PaymentManager's temporary-activation state again on every attach,
        // so the contact link is added or removed to match its current value.
        super.onAttachedToWindow()
        // 重新设置提示文本及其超链接
        setupHintText()
        
        // 注册邮箱状态变化监听器
        try {
            // Paired with the unregister in onDetachedFromWindow. The listener is live only while
            // the view is attached, so preference changes never refresh a detached card.
            emailPrefs.registerOnSharedPreferenceChangeListener(emailPrefsChangeListener)
        } catch (e: Exception) {
            LogUtils.e("FeedbackComponent", "注册邮箱状态监听失败", e)
        }
    }
    
    /**
     * 当视图从窗口分离时调用
     */
    override fun onDetachedFromWindow() {
        // 取消注册监听器
        try {
            emailPrefs.unregisterOnSharedPreferenceChangeListener(emailPrefsChangeListener)
        } catch (e: Exception) {
            LogUtils.e("FeedbackComponent", "取消邮箱状态监听失败", e)
        }
        
        // The listener is removed before the parent detach runs, so no posted refresh is queued by
        // this listener once detaching begins.
        super.onDetachedFromWindow()
    }
    
    /**
     * 初始化留言功能
     * @param repository 留言仓库实例
     * @param coroutineScope 协程作用域
     */
    fun initialize(repository: com.renvoro.timer.data.FeedbackRepository, coroutineScope: CoroutineScope) {
        // Succeeds at most once. If anything throws, the flag and repository are reset so a later
        // call can retry. A draft is restored only when the field is still empty, so text typed
        // before initialize is kept.
        if (!isFeedbackInitialized) {
            try {
                feedbackRepository = repository
                // The listeners are installed before the flag is set. A click between these two
                // lines would still stop at the initialization check in handleSubmitButtonClick.
                setupSubmitButton(coroutineScope)
                isFeedbackInitialized = true
                
                // 检查是否有暂存的内容并恢复
                val savedContact = feedbackRepository?.getSavedContact() ?: ""
                val savedContent = feedbackRepository?.getSavedContent() ?: ""
                
                if (savedContact.isNotEmpty() && feedbackEdit.text.isNullOrEmpty()) {
                    // setText fires the text watcher, which converts the script and refreshes the
                    // buttons. validateContent here receives the untrimmed draft.
                    feedbackEdit.setText(savedContent)
                    validateContent(savedContent)
                } else if (savedContent.isNotEmpty() && feedbackEdit.text.isNullOrEmpty()) {
                    feedbackEdit.setText(savedContent)
                    validateContent(savedContent)
                }
                
                // 初始化时检查submitButton和clearButton状态
                updateSubmitButtonState()
                updateBindUiState()
            } catch (e: Exception) {
                LogUtils.e("FeedbackComponent", "初始化留言功能失败", e)
                Toast.makeText(context, convertScript("留言功能暂不可用"), Toast.LENGTH_SHORT).show()
                // 重置初始化状态，以便下次尝试
                isFeedbackInitialized = false
                feedbackRepository = null
            }
        }
    }

    /**
     * 设置提示文本（非临时激活时附带客服联系方式超链接）
     */
    private fun setupHintText() {
        // On temporary activation, shows only the plain base text. Otherwise it appends a suffix
        // drawn in the primary color. Inside that suffix, the contact keyword is made red, bold,
        // underlined and clickable, and a tap opens showContactInfoDialog.
        val baseText = convertScript("如果您在使用过程中发现任何问题或者有使用建议，欢迎在下方留言。我们会认真阅读您的反馈并给出回复，回复内容会发送至绑定邮箱。")
        // Any failure reading the activation state counts as not temporary, so the contact link is
        // shown.
        val isTemporary = try {
            com.renvoro.timer.utils.PaymentManager.getInstance(context).isTemporaryActivated()
        } catch (_: Exception) {
            false
        }

        if (isTemporary) {
            hintText.text = baseText
            // Clearing the movement method also drops link handling left by an earlier call that
            // built the clickable version.
            hintText.movementMethod = null
            return
        }

        val contactSuffixKeyword = convertScript("联系方式")
        val linkText = convertScript("(如回复不及时，可添加客服${contactSuffixKeyword}寻求帮助)")
        val fullText = baseText + linkText

        val defaultTextColor = ContextCompat.getColor(context, R.color.text_dark)
        val primaryAccentColor = ContextCompat.getColor(context, R.color.primary)
        val linkColor = Color.parseColor("#FF0000")

        val spannableString = SpannableStringBuilder(fullText)
        
        // The base span covers [0, baseText.length) and the suffix span covers [baseText.length,
        // fullText.length). For a base of 60 chars and a suffix of 20, the spans are 0–60 and
        // 60–80.
        spannableString.setSpan(
            ForegroundColorSpan(defaultTextColor),
            0,
            baseText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannableString.setSpan(
            ForegroundColorSpan(primaryAccentColor),
            baseText.length,
            fullText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        // indexOf returns the first occurrence in the whole string, base text included. If the
        // keyword is not found, it returns -1, and the suffix stays colored but not clickable.
        val linkStart = fullText.indexOf(contactSuffixKeyword)
        if (linkStart >= 0) {
            val linkEnd = linkStart + contactSuffixKeyword.length

            spannableString.setSpan(
                ForegroundColorSpan(linkColor),
                linkStart,
                linkEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                StyleSpan(android.graphics.Typeface.BOLD),
                linkStart,
                linkEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // The ClickableSpan also sets color and underline in updateDrawState, so the keyword
            // keeps the link color. Taps within contactLinkDebounceIntervalMs of the last accepted
            // tap are dropped.
            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val currentTime = System.currentTimeMillis()
                        if (currentTime - lastContactLinkClickTime < contactLinkDebounceIntervalMs) {
                            return
                        }
                        lastContactLinkClickTime = currentTime
                        showContactInfoDialog()
                    }
                    
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = linkColor
                        ds.isUnderlineText = true
                    }
                },
                linkStart,
                linkEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        hintText.text = spannableString
        // LinkMovementMethod is what routes touches to the ClickableSpan. The transparent
        // highlight color removes the default tinted background on press.
        hintText.movementMethod = LinkMovementMethod.getInstance()
        hintText.highlightColor = android.graphics.Color.TRANSPARENT
    }
    
    /**
     * 显示客服联系方式弹窗
     */
    private fun showContactInfoDialog() {
        // Builds the whole dialog in code: a title row with an icon and a copy button, a bordered
        // box of contact rows, an online-hours line and a tip, then a close button.
        // PaymentManager's payment-process flag is set to true just before show. It is cleared on
        // dismiss, or in the catch block if building the dialog fails.
        try {
            val density = context.resources.displayMetrics.density
            // Pixels are density times dp, truncated: 24 dp at density 2.0 gives 48 px of padding
            // on every side.
            val padding = (24 * density).toInt()
            
            val paymentManager = com.renvoro.timer.utils.PaymentManager.getInstance(context)
            
            // 创建主布局
            val mainLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                this.setPadding(padding, padding, padding, padding)
                background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
            }
            
            // 创建标题布局（带居中对称的复制按钮）
            val titleLayout = RelativeLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            
            // 创建标题文字布局
            val titleContainer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_START)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
            }
            
            // 创建图标ImageView（放在文字左侧）
            val iconImageView = ImageView(context).apply {
                val iconSize = (24 * context.resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(
                    iconSize,
                    iconSize
                )
                setImageResource(R.drawable.ic_contact_service)
                setColorFilter(Color.parseColor("#000000"))
            }
            
            // 创建标题文字
            val titleText = TextView(context).apply {
                text = convertScript("客服联系方式")
                setTextColor(Color.parseColor("#000000"))
                textSize = 20f
                setTypeface(null, Typeface.BOLD)
                setPadding(dpToPx(8), 0, 0, 0)
            }
            
            titleContainer.addView(iconImageView)
            titleContainer.addView(titleText)
            
            titleLayout.addView(titleContainer)
            
            // 创建复制图标按钮（右侧，对称设计）
            val copyButton = ImageView(context).apply {
                val buttonSize = (24 * context.resources.displayMetrics.density).toInt()
                val buttonPadding = (24 * context.resources.displayMetrics.density).toInt()
                layoutParams = RelativeLayout.LayoutParams(
                    buttonSize,
                    buttonPadding
                ).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                setImageResource(R.drawable.ic_copy)
                background = ContextCompat.getDrawable(context, android.R.drawable.list_selector_background)
                isClickable = true
                isFocusable = true
                setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
                contentDescription = convertScript("复制联系方式")
                
                // 设置复制图标的颜色为黑色
                imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#000000"))
                
                // 添加点击事件
                setOnClickListener {
                    copyContactInfo()
                }
            }
            titleLayout.addView(copyButton)
            mainLayout.addView(titleLayout)
            
            // 创建联系方式列表容器（带边框样式）
            val borderWidth = (1 * context.resources.displayMetrics.density + 0.5f).toInt()
            val borderDrawable = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#EEEEEE")) // 浅灰色背景
                setStroke(borderWidth, Color.parseColor("#3F51B5")) // 蓝色边框#3F51B5
                cornerRadius = dpToPx(4).toFloat()
            }
            
            val contactListLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = borderDrawable
                setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(16)
                }
            }
            
            // 创建联系方式项按钮列表
            val contactItems = listOf(
                Triple(convertScript("📱 微信联系："), "ExampleSupport", convertScript("微信号")),
                Triple(convertScript("📧 邮箱联系："), "support@mail.example", convertScript("邮箱"))
            )
            
            // 逐项创建联系方式行
            contactItems.forEachIndexed { index, (label, value, copyLabel) ->
                    
                // 创建按钮行布局
                val buttonLayout = LinearLayout(context).apply {
                    // Each Triple holds the converted label, the raw value that is shown and
                    // copied, and a converted copy label. The copy label names the clipboard entry
                    // and fills the toast.
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = dpToPx(6)
                    }
                }
                
                // 创建标签文字
                val labelText = TextView(context).apply {
                    text = label
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                }
                buttonLayout.addView(labelText)
                
                // 创建可点击的文字（微信号或邮箱，支持点击复制）
                val valueText = TextView(context).apply {
                    text = value
                    textSize = 13f
                    setTextColor(Color.parseColor("#2196F3"))
                    setTypeface(null, Typeface.BOLD)
                    // 设置点击背景效果
                    try {
                        // Reads the theme's selectableItemBackground to get a press effect. A null
                        // drawable or an exception leaves the default background, and the copy
                        // click still works.
                        val typedArray = context.obtainStyledAttributes(
                            intArrayOf(android.R.attr.selectableItemBackground)
                        )
                        val background = typedArray.getDrawable(0)
                        if (background != null) {
                            setBackground(background)
                        }
                        typedArray.recycle()
                    } catch (e: Exception) {
                        // 如果设置失败，跳过背景效果，不影响功能
                        LogUtils.w("FeedbackComponent", "设置 selectableItemBackground 背景失败，跳过: ${e.message}")
                    }
                    setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
                    isClickable = true
                    isFocusable = true
                    setOnClickListener {
                        // Copies only this row's value, unlike the title copy button, which copies
                        // the whole block.
                        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        val clip = android.content.ClipData.newPlainText(copyLabel, value)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(context, convertScript("${copyLabel}已复制到剪贴板"), Toast.LENGTH_SHORT).show()
                    }
                }
                buttonLayout.addView(valueText)
                
                // 为第一个联系方式添加右侧图标
                if (index == 0) {
                    // 添加弹性空间，将图标推到右侧
                    val spacer = Space(context).apply {
                        // A 0-size Space with weight 1 takes all leftover row width. That pushes
                        // the following image to the row's end, and only the first row gets it.
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            0,
                            1f
                        )
                    }
                    buttonLayout.addView(spacer)
                    
                    // 添加图标（右侧，与复制图标对称）
                    val redIconView = com.google.android.material.imageview.ShapeableImageView(context).apply {
                        // The image is 32 dp, larger than the 24 dp title icons. Tapping it opens
                        // a full-screen ImageZoomDialog, and any failure shows a retry toast
                        // instead.
                        val iconSize = dpToPx(32)
                        val iconMarginStart = dpToPx(8)
                        layoutParams = LinearLayout.LayoutParams(
                            iconSize,
                            iconSize
                        ).apply {
                            marginStart = iconMarginStart
                        }
                        setImageResource(R.drawable.renvoro_admin)
                        contentDescription = convertScript("客服管理员")
                        setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
                        // 设置点击背景效果，与复制图标一致
                        try {
                            val redIconTypedArray = context.obtainStyledAttributes(
                                intArrayOf(android.R.attr.selectableItemBackground)
                            )
                            val redIconBackground = redIconTypedArray.getDrawable(0)
                            if (redIconBackground != null) {
                                setBackground(redIconBackground)
                            }
                            redIconTypedArray.recycle()
                        } catch (e: Exception) {
                            // 如果设置失败，跳过背景效果，不影响功能
                            LogUtils.w("FeedbackComponent", "设置 selectableItemBackground 背景失败，跳过: ${e.message}")
                        }
                        isClickable = true
                        isFocusable = true
                        // 设置边框
                        strokeWidth = (context.resources.displayMetrics.density * 0.5f)
                        strokeColor = android.content.res.ColorStateList.valueOf(Color.parseColor("#FF69B4"))
                        
                        // 添加点击事件（全屏预览）
                        setOnClickListener {
                            try {
                                // 使用 ImageZoomDialog 显示全屏预览
                                val zoomDialog = com.renvoro.timer.ui.dialog.ImageZoomDialog(context, R.drawable.renvoro_admin)
                                zoomDialog.show()
                            } catch (e: Exception) {
                                Toast.makeText(context, convertScript("无法打开图片，请稍后重试"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    buttonLayout.addView(redIconView)
                }
                
                contactListLayout.addView(buttonLayout)
            }
            
            // 创建在线时间提示
            val timeLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dpToPx(6)
                }
            }
            
            val timeLabel = TextView(context).apply {
                text = convertScript("⏰ 在线时间：")
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.text_dark))
            }
            timeLayout.addView(timeLabel)
            
            val timeValue = TextView(context).apply {
                text = convertScript("工作日 9:00-17:00")
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.text_dark))
            }
            timeLayout.addView(timeValue)
            
            contactListLayout.addView(timeLayout)
            
            // 创建提示文字
            val tipText = TextView(context).apply {
                text = convertScript("💡 建议截图描述问题，便于快速定位解决")
                textSize = 12f
                setTextColor(Color.parseColor("#666666"))
                setPadding(0, dpToPx(8), 0, 0)
            }
            contactListLayout.addView(tipText)
            
            mainLayout.addView(contactListLayout)
            
            // 创建关闭按钮
            val closeButton = MaterialButton(context).apply {
                text = convertScript("关闭")
                setTextColor(Color.parseColor("#FFFFFF"))
                setBackgroundColor(Color.parseColor("#3F51B5"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(20)
                }
                setPadding(0, dpToPx(12), 0, dpToPx(12))
            }
            
            // 创建对话框
            val dialog = Dialog(context, R.style.DialogTheme).apply {
                // requestWindowFeature must be called before setContentView, which happens only
                // after the close button is added. The transparent window background lets the
                // rounded payment_dialog_background show through.
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setCancelable(true)
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                // The close button, back press and outside tap all end in dismiss, since a
                // cancelable dialog calls dismiss on cancel. Each path clears the payment-process
                // flag.
                setOnDismissListener {
                    // 重置支付处理状态
                    paymentManager.setPaymentProcessActive(false)
                }
            }
            
            // 设置关闭按钮点击事件
            closeButton.setOnClickListener {
                dialog.dismiss()
            }
            mainLayout.addView(closeButton)
            dialog.setContentView(mainLayout)
            
            // 标记支付处理状态为活跃，弹窗关闭时重置
            paymentManager.setPaymentProcessActive(true)
            // The flag is set to true just before show. The dismiss listener created above is what
            // clears it again.
            dialog.show()
            // Window attributes are applied after show. The width is the screen width minus 30 dp:
            // 1080 px at density 3.0 gives 990 px, centered, with height following the content.
            dialog.window?.let { dialogWindow ->
                val layoutParams = WindowManager.LayoutParams()
                layoutParams.copyFrom(dialogWindow.attributes)
                layoutParams.width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
                layoutParams.gravity = Gravity.CENTER
                dialogWindow.attributes = layoutParams
            }
        } catch (e: Exception) {
            LogUtils.e("FeedbackComponent", "显示联系方式弹窗失败", e)
            // 确保在异常情况下重置状态
            try {
                // Clears the flag in case the exception came after it was set to true. A second
                // failure here is ignored so the error log above still stands.
                PaymentManager.getInstance(context).setPaymentProcessActive(false)
            } catch (_: Exception) {
                // 忽略重置时的异常
            }
        }
    }
    
    /**
     * 复制联系方式到剪贴板并显示Toast提示
     */
    private fun copyContactInfo() {
        // Copies the four dialog lines as one clip, each ending in a newline, after converting the
        // whole block through convertScript in one call.
        try {
            // 创建联系方式文本内容
            val builder = StringBuilder()
            builder.appendLine("📱 微信联系：ExampleSupport")
            builder.appendLine("📧 邮箱联系：support@mail.example")
            builder.appendLine("⏰ 在线时间：工作日 9:00-17:00")
            builder.appendLine("💡 建议截图描述问题，便于快速定位解决")
            val contactInfo = convertScript(builder.toString())
            
            // 复制到剪贴板
            val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText(convertScript("联系方式"), contactInfo)
            clipboard.setPrimaryClip(clip)
            
            // 显示Toast提示
            Toast.makeText(context, convertScript("联系方式已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            LogUtils.e("FeedbackComponent", "复制联系方式失败", e)
        }
    }
    
    /**
     * 将dp转换为px
     */
    private fun dpToPx(dp: Int): Int {
        // Rounds half up: 8 dp at density 2.625 gives 21.5, which truncates to 21. 4 dp at 1.5
        // gives 6.5, which truncates to 6.
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }
    
    /**
     * 设置文本监听器
     */
    private fun setupTextWatchers() {
        // 输入框内容变化监听
        feedbackEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Setting converted text below fires this watcher again. The flag makes that
                // nested call return at once, so it neither converts again nor recurses. The outer
                // call then validates the converted text and refreshes the buttons.
                if (isApplyingFeedbackScript) return
                // Conversion runs only on non-empty text. If converting changes nothing, the code
                // falls through to the plain validate-and-refresh path below.
                val raw = s?.toString().orEmpty()
                if (raw.isNotEmpty()) {
                    val converted = convertScript(raw)
                    if (converted != raw) {
                        isApplyingFeedbackScript = true
                        try {
                            // selectionStart can be -1 with no selection, hence the floor of 0.
                            // The cursor is saved before setText, which moves it. It is clamped
                            // because the converted text may be shorter: cursor 10 with a
                            // converted length of 8 gives 8.
                            val cursor = feedbackEdit.selectionStart.coerceAtLeast(0)
                            feedbackEdit.setText(converted)
                            val safeCursor = cursor.coerceAtMost(converted.length)
                            // A failed setSelection is ignored. The text is already replaced, so
                            // only cursor placement is lost.
                            try {
                                feedbackEdit.setSelection(safeCursor)
                            } catch (_: Exception) {}
                        } finally {
                            isApplyingFeedbackScript = false
                        }
                        // Validation uses the converted, trimmed text. The early return skips the
                        // fallthrough path so the refresh runs only once per change.
                        validateContent(converted.trim())
                        updateSubmitButtonState()
                        updateClearButtonVisibility()
                        return
                    }
                }
                val content = s?.toString()?.trim().orEmpty()
                validateContent(content)
                updateSubmitButtonState()
                updateClearButtonVisibility()
            }
        })
    }
    
    /**
     * 设置提交按钮
     */
    private fun setupSubmitButton(coroutineScope: CoroutineScope) {
        // Both the normal and the disabled-click listener route to one handler with the scope
        // captured here. Which message appears is decided inside handleSubmitButtonClick, not by
        // the button's enabled state.
        submitButton.setOnClickListener {
            handleSubmitButtonClick(coroutineScope)
        }
        
        // 使用自定义的setOnDisabledClickListener方法，确保即使按钮不可用也能响应点击事件
        submitButton.setOnDisabledClickListener {
            handleSubmitButtonClick(coroutineScope)
        }
    }
    
    /**
     * 处理提交按钮点击事件
     */
    private fun handleSubmitButtonClick(coroutineScope: CoroutineScope) {
        // 初始化检查
        if (!isFeedbackInitialized || feedbackRepository == null) {
            Toast.makeText(context, convertScript("留言功能初始化中，请稍后再试"), Toast.LENGTH_SHORT).show()
            return
        }
        
        // Checks run in a fixed order: initialization, limit, bound email, duplicate, empty,
        // length. Only after all of them pass does the button lock and the 15 s timeout start.
        val currentTime = System.currentTimeMillis()
        
        // In the limit state, the toast is throttled, the button state is refreshed, and nothing
        // is sent.
        if (isFeedbackLimitReached) {
            if (currentTime - lastLimitToastTime >= limitToastDebounceIntervalMs) {
                lastLimitToastTime = currentTime
                Toast.makeText(context, convertScript("提交失败，累计留言次数已达上限"), Toast.LENGTH_LONG).show()
            }
            updateSubmitButtonState()
            return
        }

        // The trimmed text is saved as a local draft before the email check, so it survives the
        // registration flow and a later timeout.
        val content = feedbackEdit.text?.toString()?.trim().orEmpty()
        val email = EmailRegisterDialog.getRegisteredEmail(context)
        updateBindUiState()

        if (content.isNotEmpty()) {
            feedbackRepository?.saveContentLocally(content)
        }

        // Without an email, the registration dialog opens. On success, the click is posted again
        // to the main looper, so the handler re-runs the checks with the new email and submits.
        // Cancel does nothing beyond keeping the saved draft.
        if (email.isNullOrEmpty()) {
            updateBindUiState()
            EmailRegisterDialog.show(context, object : EmailRegistrationCallback {
                override fun onRegistrationSuccess(email: String) {
                    updateBindUiState()
                    updateSubmitButtonState()
                    handler.post {
                        handleSubmitButtonClick(coroutineScope)
                    }
                }
                override fun onRegistrationCancelled() {}
                override fun onRegistrationError(error: String) {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                }
            })
            return
        }

        // An empty lastSubmittedContent never counts as a duplicate, so the first submission
        // always reaches the empty and length checks.
        if (content == lastSubmittedContent && lastSubmittedContent.isNotEmpty()) {
            Toast.makeText(context, convertScript("已提交过相同的留言内容"), Toast.LENGTH_SHORT).show()
            return
        }
        if (content.isEmpty()) {
            Toast.makeText(context, convertScript("请填写留言内容"), Toast.LENGTH_SHORT).show()
            return
        }
        // Length counts UTF-16 chars of the trimmed text: "abcde" is rejected and "abcdef" passes.
        // This matches the > 5 rule in updateSubmitButtonState.
        if (content.length <= 5) {
            Toast.makeText(context, convertScript("留言内容需超过5个字"), Toast.LENGTH_SHORT).show()
            return
        }

        lastSubmitClickTime = currentTime
        // The button is made non-clickable during the request. The finally block or the timeout
        // runnable makes it clickable again.
        submitButton.isClickable = false
        submitButton.setText(convertScript("提交中..."))

        // isCompleted is shared by the timeout runnable and the coroutine. Whichever sets it first
        // shows its outcome, and the other skips its toast.
        val timeoutDuration = 15000L
        var isCompleted = false

        val timeoutRunnable = Runnable {
            if (!isCompleted) {
                isCompleted = true
                try {
                    Toast.makeText(context, convertScript("提交超时，留言已保存到本地"), Toast.LENGTH_LONG).show()
                    submitButton.isClickable = true
                    submitButton.isFocusable = true
                    submitButton.setText(convertScript("提交"))
                    updateBindUiState()
                    updateSubmitButtonState()
                } catch (e: Exception) {
                    LogUtils.e("FeedbackComponent", "恢复按钮状态失败", e)
                }
            }
        }

        // If the request takes longer than 15000 ms, the runnable reports a timeout. A result that
        // arrives later is then ignored apart from the button reset in finally.
        handler.postDelayed(timeoutRunnable, timeoutDuration)

        coroutineScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // The repository call runs on the IO dispatcher. A missing repository yields a
                    // failed pair carrying a message rather than throwing.
                    feedbackRepository?.submitFeedback(email, content) ?: Pair(false, "留言功能未就绪")
                }
                
                if (!isCompleted) {
                    isCompleted = true
                    handler.removeCallbacks(timeoutRunnable)
                    
                    // On success, the text is stored in memory and in preferences, so sending the
                    // same text again is refused even after a restart.
                    if (result.first) {
                        lastSubmittedContent = content
                        try {
                            feedbackStatePrefs.edit().putString(KEY_LAST_SUBMITTED_CONTENT, lastSubmittedContent).apply()
                        } catch (_: Exception) {}
                        Toast.makeText(context, convertScript("留言提交成功，感谢您的反馈！"), Toast.LENGTH_LONG).show()
                    } else {
                        val errorMessage = result.second
                        
                        when {
                            // && binds tighter than ||, so this matches "已达上限" on its own, or "次数"
                            // together with "上限". "次数超过上限" matches, while "次数" alone does not.
                            errorMessage.contains("已达上限") || errorMessage.contains("次数") && errorMessage.contains("上限") -> {
                                isFeedbackLimitReached = true
                                try {
                                    feedbackStatePrefs.edit().putBoolean(KEY_FEEDBACK_LIMIT_REACHED, true).apply()
                                } catch (_: Exception) {}
                                Toast.makeText(context, convertScript("提交失败，累计留言次数已达上限"), Toast.LENGTH_LONG).show()
                                updateSubmitButtonState()
                            }
                            // A server-side duplicate is recorded as the last submitted text, so
                            // the button disables for this content from now on.
                            errorMessage.contains("重复") -> {
                                Toast.makeText(context, convertScript("请勿重复提交相同内容"), Toast.LENGTH_LONG).show()
                                lastSubmittedContent = content
                                try {
                                    feedbackStatePrefs.edit().putString(KEY_LAST_SUBMITTED_CONTENT, lastSubmittedContent).apply()
                                } catch (_: Exception) {}
                            }
                            else -> {
                                Toast.makeText(context, convertScript("提交失败: $errorMessage"), Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                if (!isCompleted) {
                    isCompleted = true
                    handler.removeCallbacks(timeoutRunnable)
                    LogUtils.e("FeedbackComponent", "提交留言失败", e)
                    Toast.makeText(context, convertScript("提交失败: ${e.message}"), Toast.LENGTH_LONG).show()
                }
            } finally {
                if (!isCompleted) {
                    isCompleted = true
                    handler.removeCallbacks(timeoutRunnable)
                }
                
                submitButton.isClickable = true
                submitButton.isFocusable = true
                updateBindUiState()
                updateSubmitButtonState()
            }
        }
    }
    
    /**
     * 保留的接口，仅记录调用日志
     */
    fun resetFocusState() {
        LogUtils.d("FeedbackComponent", "resetFocusState被调用，但不再需要此功能")
    }
    
    // 辅助方法
    
    /**
     * 验证内容
     */
    private fun validateContent(content: String) {
        isContentValid = content.length > 5 // 要求内容超过5个字符
        // 不在这里更新submitButton状态，由updateSubmitButtonState()统一管理
    }
    
    /**
     * 更新清空按钮的显示状态
     * 当已绑定邮箱且留言框有内容时显示
     */
    private fun updateClearButtonVisibility() {
        // Whitespace-only text counts as empty because it is trimmed, so the clear button stays
        // hidden for it. Exceptions are swallowed.
        try {
            val email = EmailRegisterDialog.getRegisteredEmail(context)
            val isBound = !email.isNullOrEmpty()
            val hasContent = !feedbackEdit.text?.toString()?.trim().isNullOrEmpty()
            clearButton.visibility = if (isBound && hasContent) View.VISIBLE else View.GONE
        } catch (_: Exception) {}
    }
    
    /**
     * 将当前输入内容暂存到仓库
     */
    fun saveCurrentInput() {
        // Does nothing before a successful initialize. An empty or whitespace-only field writes
        // nothing, leaving whatever draft the repository already holds.
        if (!isFeedbackInitialized || feedbackRepository == null) {
            return
        }
        
        try {
            val currentContent = feedbackEdit.text?.toString()?.trim().orEmpty()
            
            // 保存到仓库中
            if (currentContent.isNotEmpty()) {
                feedbackRepository?.saveContentLocally(currentContent)
            }
        } catch (e: Exception) {
            LogUtils.e("FeedbackComponent", "保存留言数据失败", e)
        }
    }
}
