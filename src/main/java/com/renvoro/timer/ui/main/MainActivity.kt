/*
 * Hosts the app's three bottom-navigation tabs and starts the background timer service. onCreate
 * restores the timer session first. Only when the stored privacy agreement reads as accepted does
 * it record the launch after layout and, 1200 ms later, check foreground-service permissions; both
 * the granted and the requested paths end in startAlarmService. Tab taps pick slide animations
 * from each tab's position in menuOrder, and the destination-changed listener keeps currentNavId
 * and the checked item matched to the real destination. Menu titles are cached once and converted
 * again between Chinese scripts whenever the "font_chinese_style" preference changes or the
 * activity resumes.
 */
package com.renvoro.timer.ui.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.R
import com.renvoro.timer.util.FontScaleUtil
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentDialog
import com.renvoro.timer.utils.ToolsTimerSession
import com.renvoro.timer.view.MusicView
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    private val viewModel: MainViewModel by viewModels()
    private lateinit var prefs: SharedPreferences
    /**
     * Starts as the timer tab, matching the selectedItemId set at the end of onCreate, so that
     * first selection is seen as a tap on the current tab and does not navigate.
     */
    private var currentNavId: Int = R.id.timerFragment // 默认显示番茄钟页面
    /**
     * Captured before any reselect can clear the ripple, so a later tap on a different tab can put
     * the normal ripple back.
     */
    private var originalItemRippleColor: ColorStateList? = null
    private lateinit var bottomNavigationView: BottomNavigationView

    /**
     * Tab order from left to right; isNavigatingToRight compares positions in this list, so a tab
     * missing from it always slides as if moving right.
     */
    private val menuOrder = listOf(
        R.id.homeFragment,
        R.id.timerFragment,
        R.id.myFragment
    )

    /**
     * Kept in a field so the same instance can be unregistered in onDestroy, and so it stays
     * strongly referenced while the preferences hold it.
     */
    private var scriptPrefsListener: android.content.SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Untranslated titles keyed by menu item id, filled the first time applyNavScriptStyle sees
     * each item.
     */
    private val navMenuBaseTitles = mutableMapOf<Int, String>()

    override fun onDestroy() {
        super.onDestroy()
        // 清理监听器与播放器，防止内存泄漏
        try {
            // Must use the same "font_scale_prefs" file the listener was registered on, or it
            // stays attached after the activity is gone.
            scriptPrefsListener?.let { listener ->
                val sp = getSharedPreferences("font_scale_prefs", MODE_PRIVATE)
                sp.unregisterOnSharedPreferenceChangeListener(listener)
            }
            scriptPrefsListener = null
        } catch (_: Exception) {}

        try {
            // Each cleanup step has its own try, so a failure in one does not skip the others.
            MusicView.stopGlobalPlayback()
        } catch (_: Exception) {}

        try {
            PaymentDialog.resetShowingFlag()
        } catch (_: Exception) {}
    }

    /**
     * Created as a field initializer because activity result launchers must be registered before
     * the activity starts; the grant results are ignored.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // 无论权限是否通过，都继续后续流程
        checkBatteryOptimization()
    }

    /**
     * A passing voice-data check starts the timer service; any other result opens the system TTS
     * data installer instead.
     */
    private val checkTtsDataLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            // 符合要求的文字转语音安装包已经安装，可以正常使用文字转语音功能。
            startAlarmService()
        } else {
            // 未安装符合要求的文字转语音安装包，需要通过安装 Intent 安装文字转语音安装包
            val installIntent = Intent().apply {
                action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
            }
            startActivity(installIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FontScaleUtil.applySavedFontScale(this)
        setContentView(R.layout.activity_main)
        
        // 设置状态栏和导航栏颜色为黑色
        window.navigationBarColor = ContextCompat.getColor(this, R.color.black)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        
        // 初始化SharedPreferences
        prefs = getSharedPreferences("RenvoRoTimerPrefs", Context.MODE_PRIVATE)

        // 尽早绑定并恢复当前会话
        ToolsTimerSession.bindContext(applicationContext)
        // The same two calls run again in onResume, so the session is bound again every time the
        // activity returns to the foreground.
        ToolsTimerSession.ensureTickingActive(applicationContext)

        // 统计应用启动
        val fromWelcomeScreen = intent.getBooleanExtra("FROM_WELCOME_SCREEN", false)
        // 仅在用户已同意隐私政策后才继续
        val agreed = RenvoRoTimerApp.readPrivacyPolicyAgreedFromStorage(this)
        // Without agreement, this activity records no launch, requests no permissions and starts
        // no service.
        if (agreed) {
            // 延后到窗口布局之后再记录启动与后续操作
            window?.decorView?.post {
                try {
                    // Failures here are swallowed so they cannot stop the permission check
                    // scheduled below.
                    val paymentManager = (application as RenvoRoTimerApp).paymentManager
                    paymentManager.recordAppLaunch(fromWelcomeScreen)
                } catch (_: Exception) { }
                // 再稍微延后检查权限
                Handler(Looper.getMainLooper()).postDelayed({
                    try { checkPermissions() } catch (_: Exception) {}
                }, 1200)
            }
        }
        
        // 初始化导航控制器
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        
        // 初始化BottomNavigationView
        bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        originalItemRippleColor = bottomNavigationView.itemRippleColor
        
        // 设置重选监听器
        bottomNavigationView.setOnItemReselectedListener {
        // 重选时设置为无色波纹
        bottomNavigationView.itemRippleColor = ColorStateList.valueOf(Color.TRANSPARENT)
        }
        
        // 设置导航监听器
         bottomNavigationView.setOnItemSelectedListener { item ->
             // 如果点击的是当前已选中的项，则不执行任何操作
             if (currentNavId == item.itemId) {
                 // Returning true keeps the tapped item checked without navigating to it a second
                 // time.
                 return@setOnItemSelectedListener true
             }
             
             // 恢复原始波纹效果
             bottomNavigationView.itemRippleColor = originalItemRippleColor
             
             // 聚合判定：根据菜单顺序决定动画方向
            val isGoingRight = isNavigatingToRight(currentNavId, item.itemId)
            // Example: from timerFragment (index 1) to homeFragment (index 0), 0 > 1 is false, so
            // the new page enters from the left and the old one leaves to the right.
            val navOptions = if (isGoingRight) {
                NavOptions.Builder()
                    .setEnterAnim(R.anim.nav_slide_in_right)
                    .setExitAnim(R.anim.nav_slide_out_left)
                    .setPopEnterAnim(R.anim.nav_slide_in_left)
                    .setPopExitAnim(R.anim.nav_slide_out_right)
                    .build()
            } else {
                NavOptions.Builder()
                    .setEnterAnim(R.anim.nav_slide_in_left)
                    .setExitAnim(R.anim.nav_slide_out_right)
                    .setPopEnterAnim(R.anim.nav_slide_in_right)
                    .setPopExitAnim(R.anim.nav_slide_out_left)
                    .build()
            }
            
            // 导航到指定页面（统一使用navigate，确保按目标id准确跳转）
            val navigated = when (item.itemId) {
                R.id.homeFragment -> {
                    navController.navigate(R.id.homeFragment, null, navOptions)
                    true
                }
                R.id.timerFragment -> {
                    navController.navigate(R.id.timerFragment, null, navOptions)
                    true
                }
                R.id.myFragment -> {
                    navController.navigate(R.id.myFragment, null, navOptions)
                    true
                }
                else -> false
            }
            
            // 导航成功时更新当前导航ID
            if (navigated) {
                // The destination listener below sets the same value again once navigation
                // settles.
                currentNavId = item.itemId
            }
             
             navigated
         }

        // 监听导航目标变化，确保currentNavId始终与实际目标一致
        navController.addOnDestinationChangedListener { _, destination, _ ->
            currentNavId = destination.id
            bottomNavigationView.menu.findItem(destination.id)?.isChecked = true
        }
        
        // 设置默认选中的tab
        bottomNavigationView.selectedItemId = R.id.timerFragment
        
        // 初次应用底部导航菜单的中文风格
        applyNavScriptStyle(bottomNavigationView)
        // Registered after the first title pass, so the cache already holds the original menu
        // strings.
        registerScriptPrefsListener()
    }

    /**
     * 将底部导航菜单项的标题按当前中文风格(简体/繁体)转换后展示。
     * 以缓存的基础标题为源，避免多次应用导致的叠加变更。
     */
    private fun applyNavScriptStyle(navView: BottomNavigationView) {
        val menu = navView.menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // On the first pass the cache is empty, so the current title is stored as the base;
            // later passes always convert from that base and never from text that was already
            // converted.
            val base = navMenuBaseTitles[item.itemId]
                ?: run {
                    val t = item.title?.toString()
                    // A null title is neither cached nor converted, so it is tried again on the
                    // next pass.
                    if (t != null) navMenuBaseTitles[item.itemId] = t
                    t
                }
            if (base != null) {
                val converted = ChineseScriptUtil.convertText(this, base)
                item.title = converted
            }
        }
    }

    /**
     * 监听中文风格变更，实时刷新底部导航标题。
     */
    private fun registerScriptPrefsListener() {
        val sp = getSharedPreferences("font_scale_prefs", MODE_PRIVATE)
        // Only the "font_chinese_style" key triggers a refresh; changes to any other key in this
        // file are ignored.
        scriptPrefsListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "font_chinese_style" -> {
                    try {
                        // 1) 更新底部导航标题
                        applyNavScriptStyle(bottomNavigationView)
                        // 2) 让当前Activity下的所有TextView/Button/EditText立即切换
                        ChineseScriptUtil.applySavedStyleToActivity(this)
                    } catch (_: Exception) {}
                }
            }
        }
        sp.registerOnSharedPreferenceChangeListener(scriptPrefsListener)
    }
    
    /**
     * 判断导航方向是否向右
     * @param currentId 当前页面ID
     * @param targetId 目标页面ID
     * @return true表示向右导航，false表示向左导航
     */
    private fun isNavigatingToRight(currentId: Int, targetId: Int): Boolean {
        // indexOf gives -1 for an id that is not in menuOrder, which the check below treats as
        // moving right.
        val currentIndex = menuOrder.indexOf(currentId)
        val targetIndex = menuOrder.indexOf(targetId)
        
        if (currentIndex == -1 || targetIndex == -1) {
            // 如果找不到ID，默认向右
            return true
        }
        
        return targetIndex > currentIndex
    }

    private fun checkBatteryOptimization() {
        // 直接启动闹钟服务
        startAlarmService()
        
        // 标记权限已检查完成
        prefs.edit().putBoolean("has_checked_permissions", true).apply()
    }

    private fun checkTtsData() {
        // 检查TTS数据是否可用
        val checkIntent = Intent().apply {
            action = TextToSpeech.Engine.ACTION_CHECK_TTS_DATA
        }
        checkTtsDataLauncher.launch(checkIntent)
    }

    private fun startAlarmService() {
        val serviceIntent = Intent(this, UnifiedTimerService::class.java)
        // A service started this way is expected to call startForeground soon after it starts.
        startForegroundService(serviceIntent)
    }

    /**
     * Builds the list of needed permissions and drops those already granted; when every one is
     * granted, no dialog is shown and the flow goes straight to checkBatteryOptimization.
     */
    private fun checkPermissions() {
        val permissions = mutableListOf<String>()
        
        // 检查前台服务权限（所有版本都需要）
        permissions.add(Manifest.permission.FOREGROUND_SERVICE)
        
        // Android 14+ 需要额外的前台服务权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On Android 14 and later the list holds three entries, so up to three permissions can
            // be requested in one dialog.
            permissions.add("android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK")
            permissions.add("android.permission.FOREGROUND_SERVICE_SPECIAL_USE")
        }
        
        val permissionsToRequest = permissions.filter {
            // Permissions that are already granted are dropped here, so they are never requested
            // again.
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            requestPermissionLauncher.launch(permissionsToRequest.toTypedArray())
        } else {
            checkBatteryOptimization()
        }
    }

    // 检查通知权限 - 通知功能已禁用
    fun hasNotificationPermission(): Boolean {
        return true // 总是返回true，因为通知功能已禁用
    }

    // 请求通知权限 - 通知功能已禁用
    fun requestNotificationPermission() {
        LogUtils.d("MainActivity", "通知权限请求已禁用")
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and after every return to the foreground.
        LogUtils.d("MainActivity", "onResume: 应用恢复到前台")
        ToolsTimerSession.bindContext(applicationContext)
        ToolsTimerSession.ensureTickingActive(applicationContext)

        // 检查是否需要显示支付弹窗
        checkPaymentDialog()

        // 再次确保当前界面套用保存的中文风格
        try { ChineseScriptUtil.applySavedStyleToActivity(this) } catch (_: Exception) {}

        // 回到前台时也刷新底部导航标题
        try { applyNavScriptStyle(bottomNavigationView) } catch (_: Exception) {}
    }

    override fun onPause() {
        super.onPause()
    }

    private fun checkPaymentDialog() {
        // 支付弹出机制已完全取消
        return
    }
    
    /**
     * 不保存任何实例状态
     */
    override fun onSaveInstanceState(outState: Bundle) {
        try {
            // 清空 outState
            outState.clear()
        } catch (_: Exception) {
            // 忽略异常
        }
    }
}
