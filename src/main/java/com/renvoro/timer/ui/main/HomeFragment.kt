/*
 * Builds the home screen from several parts: a read-only user info card, the time tools card, a
 * month calendar, a reminder list, and optional music and barrage cards that are inflated lazily
 * from ViewStubs. Card visibility comes from the "ComponentVisibilityPrefs" preferences. It is
 * reapplied on view creation, on every resume and whenever one of three status broadcasts arrives.
 * When a card should show but its view does not exist yet, inflation is posted to run later. A
 * temporary activation reported by PaymentManager hides and blocks the music and barrage cards.
 * The calendar marks holidays and solar terms, shows the day difference to a tapped date, and
 * animates a scrolling gradient over its title; onDestroyView tears down the receiver, the
 * animator and all view references.
 */
package com.renvoro.timer.ui.main

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.haibin.calendarview.SolarTermUtil
import com.renvoro.timer.R
import com.renvoro.timer.ui.common.TimeToolsCardComponent
import com.renvoro.timer.ui.common.UserInfoCardComponent
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AdminRoleManager
import com.renvoro.timer.utils.ChineseDateUtils
import com.renvoro.timer.utils.DebounceUtils.setOnDebounceClickListener
import com.renvoro.timer.utils.PaymentManager
import com.renvoro.timer.view.BarrageView
import com.renvoro.timer.view.DateReminderView
import com.renvoro.timer.view.MusicView
import java.io.File
import org.joda.time.DateTime

/**
 * 主页Fragment
 * 显示用户信息、时间工具、日历、音乐和弹幕卡片
 */
class HomeFragment : Fragment() {
    
    /**
     * Assigned in onViewCreated before setupUserInfoCard runs, which depends on it being set.
     */
    private lateinit var userInfoCard: UserInfoCardComponent
    /**
     * Nullable so onDestroyView can drop it; onResume calls into it only through safe calls.
     */
    private var timeToolsCard: TimeToolsCardComponent? = null
    /**
     * Stays null until inflateVisibleCards inflates the music stub, so every use goes through a
     * safe call.
     */
    private var musicView: MusicView? = null
    private var barrageView: BarrageView? = null
    /**
     * Cleared right after inflation because a ViewStub can be inflated only once and removes
     * itself from the hierarchy.
     */
    private var stubMusicView: ViewStub? = null
    private var stubBarrageView: ViewStub? = null
    /**
     * Reloaded in onResume and from the status receiver, so it must be assigned in onViewCreated
     * before either can run.
     */
    private lateinit var dateReminderView: DateReminderView
    // 选择音乐文件的回调处理
    private val pickAudioLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        musicView?.onAudioFilePicked(uri)
    }
    // 日历标题渐变动画
    private var calendarTitleView: TextView? = null
    /**
     * The gradient, its matrix, the animator and the last measured width are shared between
     * startCalendarTitleGradient and stopCalendarTitleGradient.
     */
    private var calendarTitleGradient: LinearGradient? = null
    private var calendarTitleGradientMatrix: Matrix? = null
    private var calendarTitleGradientAnimator: ValueAnimator? = null
    /**
     * Width the current gradient was built for; a repeat call with the same width and a running
     * animator is skipped.
     */
    private var calendarTitleLastWidth: Int = 0

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it lives exactly as long
     * as the view.
     */
    private var statusReceiver: BroadcastReceiver? = null
    /**
     * Reentrancy guard for inflateVisibleCards; it is reset in a finally block so an early return
     * or exception cannot leave it stuck.
     */
    private var isInflatingVisibleCards: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        timeToolsCard = view.findViewById(R.id.timeToolsCard)
        
        // 初始化用户信息卡片
        userInfoCard = view.findViewById(R.id.userInfoCard)
        // Reads stored name, signature and avatar and pushes them into the card.
        setupUserInfoCard()
        
        // 设置日历卡片
        setupCalendarCard(view)
        
        // 初始化音乐和弹幕视图
        stubMusicView = view.findViewById(R.id.stubMusicView)
        // These stubs are only inflated later, in inflateVisibleCards.
        stubBarrageView = view.findViewById(R.id.stubBarrageView)
        dateReminderView = view.findViewById(R.id.dateReminderView)
        
        // 设置点击空白处清除焦点的触摸事件
        setupTouchListeners(view)
        // Container visibility is set first; stub inflation follows in the posted call below.
        applyHomeComponentVisibility()
        registerHomeStatusReceiver()

        // Posted so the stubs are inflated after onViewCreated returns, not during the first setup
        // pass.
        view.post {
            inflateVisibleCards()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reminders are reloaded on every resume so changes made elsewhere show up.
        dateReminderView.loadReminders()
        try {
            // Each refresh is wrapped separately so a failure in one does not skip the ones after
            // it.
            ChineseScriptUtil.applyStyleChange(view, requireContext())
        } catch (e: Exception) {
        }
        timeToolsCard?.applyDisplaySettings()
        try {
            timeToolsCard?.refreshCountdownVoiceHint()
        } catch (e: Exception) {
        }
        try {
            timeToolsCard?.refreshStopwatchVoiceHint()
        } catch (e: Exception) {
        }
        musicView?.applyDisplaySettings()
        barrageView?.applyDisplaySettings()
        // Reapplied so any preference or activation change since the view was created takes
        // effect.
        applyHomeComponentVisibility()
    }

    private fun applyHomeComponentVisibility() {
        try {
            // Defaults: the timer card shows unless its key is false, while the music and barrage
            // cards stay hidden unless their keys are true.
            val prefs = requireContext().getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)

            val showTimer = prefs.getBoolean("show_timer_card", true)
            val showMusicBase = prefs.getBoolean("show_music_player_card", false)
            val showBarrageBase = prefs.getBoolean("show_barrage_card", false)

            // If the payment check throws, the user is treated as not temporarily activated.
            val isTempActivated = try {
                PaymentManager.getInstance(requireContext()).isTemporaryActivated()
            } catch (e: Exception) {
                false
            }

            // Temporary activation overrides the preference, for example
            // show_music_player_card=true with activation true leaves the music card GONE.
            val showMusic = showMusicBase && !isTempActivated
            val showBarrage = showBarrageBase && !isTempActivated

            // view is null once the view is destroyed, and the safe calls then make these lines
            // no-ops.
            view?.findViewById<View>(R.id.timerCard)?.visibility = if (showTimer) View.VISIBLE else View.GONE
            view?.findViewById<View>(R.id.musicPlayerCard)?.visibility = if (showMusic) View.VISIBLE else View.GONE
            view?.findViewById<View>(R.id.barrageCard)?.visibility = if (showBarrage) View.VISIBLE else View.GONE

            // Inflation is posted only when a card should show and its view does not exist yet;
            // once inflated, the field is non-null and no further post happens.
            if ((showMusic && musicView == null) || (showBarrage && barrageView == null)) {
                view?.post {
                    inflateVisibleCards()
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun inflateVisibleCards() {
        // Stops a nested call from inflating while an earlier call is still in progress.
        if (isInflatingVisibleCards) return
        isInflatingVisibleCards = true
        try {
            val prefs = requireContext().getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)

            val isTempActivated = try {
                PaymentManager.getInstance(requireContext()).isTemporaryActivated()
            } catch (e: Exception) {
                false
            }

            // The finally block still clears the guard on this early return.
            if (isTempActivated) {
                return
            }

            // The raw preference is used here because temporary activation was already ruled out
            // above.
            if (showMusic(prefs) && musicView == null) {
                // If the stub was already consumed it is null, inflated becomes null, and the as?
                // cast leaves musicView null.
                val inflated = stubMusicView?.inflate()
                musicView = inflated as? com.renvoro.timer.view.MusicView
                stubMusicView = null

                musicView?.setAudioPermissionHandler(object : com.renvoro.timer.view.MusicView.AudioPermissionHandler {
                    override fun requestAudioPermission(callback: com.renvoro.timer.view.MusicView.PermissionResultCallback) {
                    }
                })
                musicView?.setPickAudioHandler(object : com.renvoro.timer.view.MusicView.PickAudioHandler {
                    override fun pickAudioFile() {
                        try {
                            pickAudioLauncher.launch(arrayOf("audio/*"))
                        } catch (e: Exception) {
                        }
                    }
                })

                // Newly inflated views have not received the saved script style yet, so it is
                // applied to them here, followed by their display settings.
                try {
                    ChineseScriptUtil.applySavedStyleToVisibleText(inflated, requireContext())
                    musicView?.applyDisplaySettings()
                } catch (e: Exception) {
                }
            }

            if (showBarrage(prefs) && barrageView == null) {
                val inflated = stubBarrageView?.inflate()
                barrageView = inflated as? com.renvoro.timer.view.BarrageView
                stubBarrageView = null

                try {
                    ChineseScriptUtil.applySavedStyleToVisibleText(inflated, requireContext())
                    barrageView?.applyDisplaySettings()
                } catch (e: Exception) {
                }
            }

            // Syncs container visibility with the new state; because the fields are now set, this
            // does not post another inflation.
            applyHomeComponentVisibility()
        } catch (e: Exception) {
        } finally {
            isInflatingVisibleCards = false
        }
    }

    /**
     * Defaults match those in applyHomeComponentVisibility, so both paths agree when a key is
     * absent.
     */
    private fun showMusic(prefs: android.content.SharedPreferences): Boolean = prefs.getBoolean("show_music_player_card", false)
    private fun showBarrage(prefs: android.content.SharedPreferences): Boolean = prefs.getBoolean("show_barrage_card", false)

    private fun registerHomeStatusReceiver() {
        try {
            // Any of the three actions below triggers a visibility refresh and a reminder reload,
            // each guarded separately.
            statusReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    try {
                        applyHomeComponentVisibility()
                    } catch (e: Exception) {
                    }
                    try {
                        dateReminderView.loadReminders()
                    } catch (e: Exception) {
                    }
                }
            }

            val filter = IntentFilter().apply {
                addAction("com.renvoro.timer.ACTION_USER_STATUS_CHANGED")
                addAction("com.renvoro.timer.ACTION_PAYMENT_STATUS_CHANGED")
                addAction("com.renvoro.timer.ACTION_SYNC_USER_STATUS")
            }

            // The overload that takes an export flag exists from TIRAMISU on; older versions use
            // the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(statusReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                requireContext().registerReceiver(statusReceiver, filter)
            }
        } catch (_: Exception) {
        }
    }

    private fun setupTouchListeners(view: View) {
        // The same focus-clearing listener goes on the root coordinator and on the scroll view,
        // since touches in the scrolling area reach the scroll view.
        val coordinatorLayout = view.findViewById<CoordinatorLayout>(R.id.home_coordinator_layout)

        // 为根容器（CoordinatorLayout）设置触摸监听，点击空白处清除焦点
        coordinatorLayout?.setOnTouchListener { _, event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                if (shouldClearFocusForTouch(event)) {
                    activity?.currentFocus?.clearFocus()
                }
            }
            // Returning false leaves the event unconsumed, so children and scrolling still receive
            // it.
            return@setOnTouchListener false
        }

        // 为 NestedScrollView 设置触摸监听（处理滚动区域的触摸）
        val nestedScrollView = view.findViewById<NestedScrollView>(R.id.home_scroll_view)

        nestedScrollView?.setOnTouchListener { _, event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                if (shouldClearFocusForTouch(event)) {
                    activity?.currentFocus?.clearFocus()
                }
            }
            return@setOnTouchListener false
        }
    }

    /**
     * Returns false when the fragment has no view, so focus is kept in that case.
     */
    private fun shouldClearFocusForTouch(event: MotionEvent): Boolean {
        val root = view ?: return false
        return !isTouchInsideAnyEditText(root, event)
    }

    private fun isTouchInsideAnyEditText(root: View, event: MotionEvent): Boolean {
        // Raw event coordinates are compared against each EditText's global visible rectangle
        // rather than its local bounds.
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        val rect = Rect()
        val editTexts = mutableListOf<View>()
        // The whole view tree is walked again on every ACTION_DOWN, so EditTexts in cards inflated
        // later are included.
        collectEditTexts(root, editTexts)
        for (v in editTexts) {
            // INVISIBLE and GONE fields are skipped, so touching where a hidden field would be
            // still clears focus.
            if (v.visibility != View.VISIBLE) continue
            v.getGlobalVisibleRect(rect)
            if (rect.contains(x, y)) return true
        }
        return false
    }

    /**
     * Depth-first walk that adds the root itself when it is an EditText and then recurses into
     * every child of a ViewGroup.
     */
    private fun collectEditTexts(root: View, out: MutableList<View>) {
        if (root is EditText) {
            out.add(root)
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                collectEditTexts(root.getChildAt(i), out)
            }
        }
    }
    
    /**
     * 设置用户信息卡片
     */
    private fun setupUserInfoCard() {
        // Missing name or signature keys fall back to the built-in defaults; the elvis operators
        // cover a stored null.
        val prefs = requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
        var userName = prefs.getString("user_name", "朋友") ?: "朋友"
        val userSignature = prefs.getString("user_signature", "声动每一刻 · 时间电量 · 一听即知 🌿") ?: "声动每一刻 · 时间电量 · 一听即知 🌿"
        val avatarUriString = prefs.getString("avatar_uri", null)
        // A stored URI is kept only if its path component names an existing, readable file on
        // disk; anything else, including a parse failure, gives null and the card uses its local
        // image.
        val avatarUri = avatarUriString?.let {
            try {
                val uri = Uri.parse(it)
                // 验证URI是否仍然有效（文件是否存在且可读）
                val file = uri.path?.let { path -> File(path) }
                if (file != null && file.exists() && file.canRead()) {
                    uri
                } else {
                    null // 文件不存在或不可读，返回null使用本地图片
                }
            } catch (e: Exception) {
                null // URI格式无效，返回null使用本地图片
            }
        }

        try {
            // For a cached admin role the displayed name is replaced; if the check throws, the
            // stored name is kept.
            if (AdminRoleManager.isAdminCached(requireContext())) {
                userName = convertChineseScript("示例管理员")
            }
        } catch (_: Exception) {
        }
        
        // 设置用户信息
        userInfoCard.setUserData(userName, userSignature, avatarUri)
        
        // 首页不提供编辑功能
        userInfoCard.setEditable(false)

        // The first handler belongs to the name and the second to the signature; each shows a
        // script-converted hint instead of opening an editor.
        userInfoCard.setReadOnlyClickHandlers(
            {
                Toast.makeText(requireContext(), convertChineseScript("请在\"我的\"菜单页更换用户名"), Toast.LENGTH_SHORT).show()
            },
            {
                Toast.makeText(requireContext(), convertChineseScript("请在\"我的\"菜单页更换个性签名"), Toast.LENGTH_SHORT).show()
            }
        )
    }


    
    /**
     * 转换中文字符为其他书写样式
     */
    private fun convertChineseScript(text: String): String {
        // Every user-visible string in this fragment goes through here so it follows the saved
        // script style.
        return ChineseScriptUtil.convertText(requireContext(), text)
    }

    override fun onDestroyView() {
        try {
            // Unregistration happens before super.onDestroyView; an exception from unregistering
            // is swallowed, and the finally block always drops the reference.
            statusReceiver?.let { requireContext().unregisterReceiver(it) }
        } catch (_: Exception) {
        } finally {
            statusReceiver = null
        }
        super.onDestroyView()
        // Cancelling here stops the infinite animator from invalidating a view that is being
        // destroyed.
        stopCalendarTitleGradient()
        calendarTitleView = null
        timeToolsCard = null
        musicView = null
        barrageView = null
        stubMusicView = null
        stubBarrageView = null
        // Reset so a view created later can inflate its cards again.
        isInflatingVisibleCards = false
    }

    /**
     * 设置日历卡片
     */
    private fun setupCalendarCard(view: View) {
        val calendarView = view.findViewById<CalendarView>(R.id.calendarView)

        // 设置单选模式
        try {
            // Switches to single-select mode and clears it so no date starts out selected.
            calendarView.setSelectSingleMode()
            calendarView.clearSingleSelect()
        } catch (e: Exception) {
        }

        val calendarTitle = view.findViewById<TextView>(R.id.calendarTitle)
        calendarTitleView = calendarTitle
        // The gradient start is posted internally because the title has no width before layout.
        startCalendarTitleGradient()
        val tvDaysInfo = view.findViewById<TextView>(R.id.tvDaysInfo)
        val flToday = view.findViewById<FrameLayout>(R.id.fl_today)

        // 设置每周第一天为周一
        try {
            calendarView.setWeekStarWithMon()
        } catch (e: Exception) {
        }

        // 设置日历标题为当前选中月
        val todayCalendar = calendarView.selectedCalendar
        // When the selected calendar has year or month 0, updateCalendarTitle falls back to the
        // system date.
        updateCalendarTitle(calendarTitle, todayCalendar)

        // 初始化显示信息隐藏
        tvDaysInfo.visibility = View.GONE

        // 日期选择监听
        calendarView.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            // isClick separates user taps from programmatic selection: a tap shows the day
            // difference, while any other selection hides it and clears every selection mode.
            override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
                updateCalendarTitle(calendarTitle, calendar)
                if (isClick) {
                    updateDaysInfo(tvDaysInfo, calendar, true)
                } else {
                    tvDaysInfo.visibility = View.GONE
                }
                if (!isClick) {
                    try {
                        calendarView.clearSelectRange()
                        calendarView.clearMultiSelect()
                        calendarView.clearSingleSelect()
                    } catch (e: Exception) {
                    }
                }
            }

            override fun onCalendarOutOfRange(calendar: Calendar) {}
        })

        // 年份改变时：更新顶部标题与假日角标，并清除选择
        calendarView.setOnYearChangeListener { year ->
            val selected = calendarView.selectedCalendar
            updateCalendarTitle(calendarTitle, selected)
            tvDaysInfo.visibility = View.GONE
            val month = selected.month
            setupHolidayMarks(calendarView, year, month)
            try {
                calendarView.clearSelectRange()
                calendarView.clearMultiSelect()
                calendarView.clearSingleSelect()
            } catch (e: Exception) {
            }
        }

        // 月份改变时：根据年月生成一个基准日历更新标题与假日角标
        calendarView.setOnMonthChangeListener(object : CalendarView.OnMonthChangeListener {
            override fun onMonthChange(year: Int, month: Int) {
                // A day-1 Calendar is built only to feed updateCalendarTitle with the new year and
                // month.
                val base = Calendar()
                base.year = year
                base.month = month
                base.day = 1
                updateCalendarTitle(calendarTitle, base)
                tvDaysInfo.visibility = View.GONE
                setupHolidayMarks(calendarView, year, month)
                try {
                    calendarView.clearSelectRange()
                    calendarView.clearMultiSelect()
                    calendarView.clearSingleSelect()
                } catch (e: Exception) {
                }
            }
        })

        // "今"字点击，回到今日
        flToday.setOnDebounceClickListener {
            // Scrolls back to today and clears every selection mode, so no date stays highlighted.
            calendarView.scrollToCurrent()
            calendarView.clearSelectRange()
            calendarView.clearMultiSelect()
            calendarView.clearSingleSelect()
            tvDaysInfo.visibility = View.GONE
        }

        // 初始化首次标注
        calendarView.post {
            // Posted so the calendar has its state before the first marks are set; if year or
            // month is not positive, the system clock is used instead, with its zero-based MONTH
            // shifted by one.
            val sel = calendarView.selectedCalendar
            val y = if (sel != null) sel.year else calendarView.curYear
            val m = if (sel != null) sel.month else calendarView.curMonth
            if (y > 0 && m > 0) {
                setupHolidayMarks(calendarView, y, m)
            } else {
                // 兜底用系统当前时间
                val now = java.util.Calendar.getInstance()
                val year = now.get(java.util.Calendar.YEAR)
                val month = now.get(java.util.Calendar.MONTH) + 1
                setupHolidayMarks(calendarView, year, month)
            }
        }
    }

    private fun updateCalendarTitle(titleView: TextView, calendar: Calendar) {
        // Year or month 0 means the calendar has no date set, so the system's current year and
        // month are shown instead.
        if (calendar.year != 0 && calendar.month != 0) {
            ChineseScriptUtil.setStyledText(titleView, requireContext(), "${calendar.year}年${calendar.month}月")
        } else {
            val now = java.util.Calendar.getInstance()
            val year = now.get(java.util.Calendar.YEAR)
            val month = now.get(java.util.Calendar.MONTH) + 1
            ChineseScriptUtil.setStyledText(titleView, requireContext(), "${year}年${month}月")
        }
        // The new text may change the width; startCalendarTitleGradient returns early when width
        // and shader are unchanged.
        if (titleView == calendarTitleView) {
            startCalendarTitleGradient()
        }
    }

    /**
     * 更新相差天数显示
     */
    private fun updateDaysInfo(tvDaysInfo: TextView, calendar: Calendar, isUserClick: Boolean) {
        try {
            // 只有用户点击才显示信息
            if (!isUserClick) {
                // Only user taps show the difference; all other calls hide the view.
                tvDaysInfo.visibility = View.GONE
                return
            }

            val todayCal = java.util.Calendar.getInstance()
            val todayYear = todayCal.get(java.util.Calendar.YEAR)
            val todayMonth = todayCal.get(java.util.Calendar.MONTH) + 1
            val todayDay = todayCal.get(java.util.Calendar.DAY_OF_MONTH)
            
            val selectedYear = calendar.year
            val selectedMonth = calendar.month
            val selectedDay = calendar.day
            
            // 如果点击的是今天，隐藏天数信息
            if (selectedYear == todayYear && selectedMonth == todayMonth && selectedDay == todayDay) {
                // Tapping today shows nothing, so a zero difference never reaches the branch
                // below.
                tvDaysInfo.visibility = View.GONE
                return
            }
            
            val today = java.util.Calendar.getInstance()
            // java.util.Calendar months are zero-based, hence month - 1; both dates are set to
            // local midnight so only the date part counts.
            today.set(todayYear, todayMonth - 1, todayDay, 0, 0, 0)
            today.set(java.util.Calendar.MILLISECOND, 0)
            
            val selected = java.util.Calendar.getInstance()
            selected.set(selectedYear, selectedMonth - 1, selectedDay, 0, 0, 0)
            selected.set(java.util.Calendar.MILLISECOND, 0)
            
            val diff = selected.timeInMillis - today.timeInMillis
            // Both ends are set to local midnight, but a daylight-saving change between them can
            // shift the span by an hour, so it is rounded to the nearest whole day. Two days ahead
            // gives 172,800,000 / 86,400,000 = 2.
            val diffDays = Math.round(diff / (24.0 * 60 * 60 * 1000)).toInt()
            
            tvDaysInfo.visibility = View.VISIBLE
            
            // 根据日期关系决定显示文字和颜色
            val displayText: String
            // Set in one of the two branches below.
            val textColor: Int
            val numberText: String
            
            // Zero is excluded by the today check above, so the else branch covers only past
            // dates; for example, today the 10th and a tap on the 7th gives diffDays -3 and the
            // text "7日已过去3天".
            if (diffDays > 0) {
                // 未来日期
                displayText = convertChineseScript("${selectedDay}日还剩下${diffDays}天")
                textColor = Color.parseColor("#db08e1")
                numberText = diffDays.toString()
            } else {
                // 过去日期
                displayText = convertChineseScript("${selectedDay}日已过去${-diffDays}天")
                textColor = Color.parseColor("#9C27B0")
                numberText = (-diffDays).toString()
            }
            
            // 创建富文本，数字部分单独设置大小
            val spannableString = SpannableString(displayText)
            
            // 设置整个文本的颜色
            spannableString.setSpan(ForegroundColorSpan(textColor), 0, displayText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            
            // 找到数字在文本中的位置
            val numberIndex = displayText.lastIndexOf(numberText)
            // If conversion changed the digits, nothing is found and only the color span applies.
            if (numberIndex >= 0) {
                // 设置数字部分的字体大小
                spannableString.setSpan(AbsoluteSizeSpan(14, true), numberIndex, numberIndex + numberText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            
            // If any step throws, the catch hides the view instead of showing partial text.
            tvDaysInfo.text = spannableString
        } catch (e: Exception) {
            tvDaysInfo.visibility = View.GONE
        }
    }

    private fun startCalendarTitleGradient() {
        // Returns when setupCalendarCard has not set the title view or onDestroyView has cleared
        // it.
        val view = calendarTitleView ?: return

        view.post {
            try {
                val width = view.width
                // Before layout the width is 0 and the gradient is skipped; the next title update
                // tries again.
                if (width <= 0) return@post
                val running = calendarTitleGradientAnimator?.isRunning == true
                // Skips the rebuild when an animation is already running at the same width with
                // this shader still on the paint.
                if (running && width == calendarTitleLastWidth && view.paint.shader == calendarTitleGradient) {
                    return@post
                }

                // 颜色序列 + MIRROR 镜像过渡
                val colors = intArrayOf(
                    Color.parseColor("#FF5252"),
                    Color.parseColor("#9C27B0"),
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#000000"),
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#9C27B0"),
                    Color.parseColor("#FF5252")
                )

                // The gradient spans exactly the text width horizontally; MIRROR tiling keeps the
                // colors continuous when the matrix shifts it beyond that width.
                calendarTitleGradient = LinearGradient(
                    0f,
                    0f,
                    width.toFloat(),
                    0f,
                    colors,
                    null,
                    Shader.TileMode.MIRROR
                )
                // A fresh matrix is created, and the animator's listener reads whatever matrix and
                // gradient the fields hold at that moment.
                calendarTitleGradientMatrix = Matrix()
                view.paint.shader = calendarTitleGradient
                calendarTitleLastWidth = width

                // A running animator is kept, and because its listener reads the fields, it now
                // drives the newly built gradient.
                if (calendarTitleGradientAnimator?.isRunning == true) return@post

                calendarTitleGradientAnimator?.cancel()
                // Shifts the gradient from 0 to the width over 5000 ms, restarting without end;
                // for example, a 300-pixel title moves 60 pixels per second.
                calendarTitleGradientAnimator = ValueAnimator.ofFloat(0f, width.toFloat()).apply {
                    duration = 5000L
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    repeatMode = ValueAnimator.RESTART
                    addUpdateListener { animation ->
                        val translation = animation.animatedValue as Float
                        calendarTitleGradientMatrix?.setTranslate(translation, 0f)
                        calendarTitleGradient?.setLocalMatrix(calendarTitleGradientMatrix)
                        view.invalidate()
                    }
                }
                // Each update invalidates the title so the shifted shader is redrawn.
                calendarTitleGradientAnimator?.start()
            } catch (_: Exception) {
            }
        }
    }

    private fun stopCalendarTitleGradient() {
        try {
            // Cancelling the animator before clearing the fields stops the listener from running
            // with a null matrix.
            calendarTitleGradientAnimator?.cancel()
            calendarTitleGradientAnimator = null
            calendarTitleGradientMatrix = null
            calendarTitleGradient = null
            // Removing the shader makes the title draw with its plain text color again.
            calendarTitleView?.paint?.shader = null
            calendarTitleView?.invalidate()
            // Resetting the width makes the next start rebuild the gradient rather than skip it.
            calendarTitleLastWidth = 0
        } catch (_: Exception) {
        }
    }
    
    /**
     * 设置假日标记
     */
    private fun setupHolidayMarks(calendarView: CalendarView, year: Int, month: Int) {
        // Entries are keyed by the Calendar's toString(), which the calendar view uses to match
        // marks to days.
        val schemeMap = HashMap<String, Calendar>()
        // Built once per call, mapping yyyyMMdd keys to solar term names for the whole year.
        val solarTermsByDate = buildSolarTermIndex(year)

        // 获取当月所有日期的假日信息
        for (day in 1..31) {
            try {
                val calendar = Calendar()
                calendar.year = year
                calendar.month = month
                calendar.day = day

                val lastDay = java.util.Calendar.getInstance()
                // month - 1 because java.util.Calendar months are zero-based while this calendar
                // library uses 1 to 12.
                lastDay.set(year, month - 1, 1)
                val maxDays = lastDay.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
                if (day > maxDays) break

                val holidayName = getHolidayNameForDate(year, month, day)
                // The zero-padded key has the same yyyyMMdd form as the keys from
                // buildSolarTermIndex.
                val dateKey = String.format("%04d%02d%02d", year, month, day)
                val solarTermName = solarTermsByDate[dateKey]

                // A holiday takes priority over a solar term on the same day; a name of more than
                // four characters is skipped in favor of the next candidate.
                val schemeText: String? = when {
                    canShowOnCalendar(holidayName) -> holidayName
                    canShowOnCalendar(solarTermName) -> solarTermName
                    else -> null
                }

                if (!schemeText.isNullOrEmpty()) {
                    calendar.scheme = schemeText
                    // Every mark gets the same color no matter where it came from.
                    calendar.schemeColor = 0xFF9C27B0.toInt() // 统一紫色
                    val key = calendar.toString()
                    schemeMap[key] = calendar
                }
            } catch (e: Exception) {
                // 忽略单个日期的错误，继续处理其他日期
                continue
            }
        }
        
        // 设置标记
        calendarView.setSchemeDate(schemeMap)
    }

    /**
     * Null or empty gives false, so the empty string from getHolidayNameForDate never becomes a
     * mark; names of five or more characters are also rejected.
     */
    private fun canShowOnCalendar(name: String?): Boolean {
        if (name.isNullOrEmpty()) return false
        return name.length <= 4
    }

    /**
     * Each raw entry is split into an 8-character date key and the remaining name; entries shorter
     * than 9 characters are dropped, a repeated date keeps the last entry, and an exception yields
     * an empty map so that only holidays are marked.
     */
    private fun buildSolarTermIndex(year: Int): Map<String, String> {
        return try {
            SolarTermUtil.getSolarTerms(year)
                .mapNotNull { raw ->
                    if (raw.length < 9) return@mapNotNull null
                    val dateKey = raw.substring(0, 8)
                    val termName = raw.substring(8)
                    if (dateKey.isEmpty() || termName.isEmpty()) return@mapNotNull null
                    dateKey to termName
                }
                .toMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }
    
    /**
     * 获取指定日期的假日名称，若不存在返回空字符串
     */
    private fun getHolidayNameForDate(year: Int, month: Int, day: Int): String {
        // Noon on the given local date is passed to the lookup; a null result becomes "", which
        // canShowOnCalendar rejects.
        val chineseDate = DateTime(year, month, day, 12, 0)
        return ChineseDateUtils.getHolidayNameForDate(chineseDate, true) ?: ""
    }
}
