/*
 * Shows the splash screen: it plays a fade-in on three text views, applies the saved Chinese
 * script style, and then opens MainActivity once a deadline two seconds after onCreate has passed.
 * The deadline is stored once in onCreate, and both launch paths use it. If the policy was already
 * accepted, scheduleLaunchAtDeadline runs at once. If not, it runs from onAgree, so time spent on
 * the dialog counts against the two seconds. startMainActivitySafely is guarded by hasLaunched,
 * and onDestroy drops any launch still pending. Declining the policy closes the screen without
 * opening MainActivity.
 */
package com.renvoro.timer.ui.welcome

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager

import com.renvoro.timer.R
import com.renvoro.timer.ui.common.PrivacyPolicyDialog
import com.renvoro.timer.ui.main.MainActivity
import com.renvoro.timer.util.ChineseScriptUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 欢迎页面
 * 应用启动时首先显示的启动界面，包含品牌展示和隐私政策确认
 * 
 * ## 功能
 * - 品牌展示动画（标题和标语渐入效果）
 * - 隐私政策确认（首次启动时）
 * - 延迟跳转到主界面
 * 
 * ## 生命周期
 * 1. onCreate: 初始化界面，播放动画，显示隐私政策
 * 2. 用户同意隐私政策后，在 onCreate 起 2 秒的截止时间到达时跳转到 MainActivity
 * 3. 跳转时使用无动画转场（seamless transition）
 * 
 * ## 动画效果
 * - app_name: fade_in_up
 * - slogan_1: fade_in_up
 * - slogan_2: fade_in_up
 */
class WelcomeActivity : AppCompatActivity(), PrivacyPolicyDialog.PrivacyPolicyListener {

    /** 启动标记，防止重复跳转 */
    @Volatile
    private var hasLaunched = false
    
    /** 延迟时间（毫秒） */
    private val SPLASH_DELAY: Long = 2000

    /** 主线程 Handler */
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    
    /** 启动截止时间（uptimeMillis） */
    private var launchDeadlineUptimeMs: Long = 0L
    
    /**
     * 生命周期：创建
     * - 初始化界面元素
     * - 播放入场动画
     * - 应用字体样式
     * - 预热轻量级任务
     * - 检查隐私政策状态
     * 
     * @param savedInstanceState 保存的状态
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置布局
        setContentView(R.layout.activity_welcome)

        // 初始化组件
        val appNameTextView = findViewById<TextView>(R.id.app_name)
        // Each slogan gets its own Animation instance from a fresh load, because an Animation
        // object keeps its own timing state and is not shared between views here.
        val slogan1TextView = findViewById<TextView>(R.id.slogan_1)
        val slogan2TextView = findViewById<TextView>(R.id.slogan_2)

        // 加载淡入动画
        val fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_up)

        // 应用保存的中文字体样式
        try {
            // This runs after setContentView so the layout's TextViews exist to be converted.
            // Exceptions are swallowed so a conversion failure cannot stop the splash.
            ChineseScriptUtil.applySavedStyleToActivity(this)
        } catch (_: Exception) {}

        // 播放入场动画
        appNameTextView.startAnimation(fadeInAnimation)
        slogan1TextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_up))
        slogan2TextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_up))

        // 预热轻量级任务（WorkManager）
        prewarmLightweightTasks()
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        // 固定从 onCreate 开始计算 2 秒倒计时，无论是否需要显示隐私弹窗
        launchDeadlineUptimeMs = android.os.SystemClock.uptimeMillis() + SPLASH_DELAY

        // 根据隐私政策同意状态决定后续操作
        if (PrivacyPolicyDialog.hasAgreedPrivacyPolicy(this)) {
            // 已同意，到点后进入主页
            scheduleLaunchAtDeadline()
        } else {
            // 未同意，显示隐私政策弹窗
            showPrivacyPolicyDialog()
        }
    }
    
    /**
     * 预热轻量级任务
     * 提前获取WorkManager实例
     * 使用后台线程异步执行
     */
    private fun prewarmLightweightTasks() {
        // lifecycleScope cancels this work when the activity is destroyed. The agreement flag is
        // read when the coroutine runs, so on a first launch the WorkManager call is skipped even
        // if the user agrees later.
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                // 仅在用户已同意隐私政策时预热WorkManager
                if (PrivacyPolicyDialog.hasAgreedPrivacyPolicy(this@WelcomeActivity)) {
                    // 初始化WorkManager（这会触发单例实例的创建）
                    WorkManager.getInstance(applicationContext)
                }
            } catch (_: Exception) {
                // 忽略预热过程中的异常
            }
        }
    }

    /**
     * 生命周期：恢复
     * 重新应用保存的字体样式
     */
    override fun onResume() {
        super.onResume()
        try {
            ChineseScriptUtil.applySavedStyleToActivity(this)
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        // Passing null removes every pending post, including the postAtTime launch, so
        // startMainActivitySafely is not run after this activity is gone.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
    
    /**
     * 显示隐私政策弹窗
     * 使用 PrivacyPolicyDialog 组件
     */
    private fun showPrivacyPolicyDialog() {
        val dialog = PrivacyPolicyDialog.newInstance()
        dialog.setPrivacyPolicyListener(this)
        // The tag lets the fragment manager identify this dialog instance.
        dialog.show(supportFragmentManager, "PrivacyPolicyDialog")
    }

    /**
     * 在截止时间安排跳转
     * 如果已超过截止时间则立即跳转，否则设置 Handler 定时跳转
     */
    private fun scheduleLaunchAtDeadline() {
        val now = android.os.SystemClock.uptimeMillis()
        // Example: if onCreate ran at uptime 10000, the deadline is 12000. Agreeing at 11200
        // leaves 800 ms, so the launch is posted. Agreeing at 13500 gives -1500, so the launch
        // happens immediately.
        val remaining = launchDeadlineUptimeMs - now
        if (remaining <= 0L) {
            startMainActivitySafely()
        } else {
            // postAtTime takes an uptimeMillis timestamp, the same clock as the deadline, so no
            // conversion is needed.
            mainHandler.postAtTime({ startMainActivitySafely() }, launchDeadlineUptimeMs)
        }
    }

    /**
     * 安全启动主页面
     * 防止重复跳转，使用无动画转场
     * Android 14+ 使用新的 overrideActivityTransition API
     */
    private fun startMainActivitySafely() {
        // Every call after the first returns here, so MainActivity is started at most once per
        // instance.
        if (hasLaunched) return
        hasLaunched = true
        val intent = Intent(this, MainActivity::class.java)
        // Any reader of this extra must use the same key string.
        intent.putExtra("FROM_WELCOME_SCREEN", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)

        // 使用无动画转场
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The launch intent carries FLAG_ACTIVITY_NO_ANIMATION and the close transition is set
            // to 0, so neither MainActivity's entry nor this activity's exit animates.
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
            finish()
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            // On older versions, a zero-resource override issued right after startActivity
            // suppresses the transition for that launch.
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
            finish()
        }
    }
    
    /**
     * 隐私政策回调：用户同意
     * 记录同意状态并安排跳转
     */
    override fun onAgree() {
        // The agreement is stored before scheduling, so later checks of hasAgreedPrivacyPolicy
        // return true.
        PrivacyPolicyDialog.markPrivacyPolicyAgreed(this)
        // 用户同意后按剩余时长等待
        scheduleLaunchAtDeadline()
    }
    
    /**
     * 隐私政策回调：用户不同意
     * 关闭页面
     */
    override fun onDisagree() {
        // The activity finishes without starting MainActivity.
        finish()
    }
    
    /**
     * 禁用返回键
     * 欢迎页面不允许用户返回
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 不执行任何操作，禁用返回键
    }
}
