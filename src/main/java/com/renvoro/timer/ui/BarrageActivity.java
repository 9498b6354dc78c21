/*
 * Shows a full-screen barrage render view configured from a JSON intent extra, with close and
 * rotate buttons over it. onCreate parses the config, falling back to a default one when the extra
 * is absent or fails to parse. It then hands the config to the render view, keeps the screen on,
 * requests landscape, hides the system bars and wires the buttons. Rendering runs from onResume to
 * onPause. Both buttons share one main-thread hide timer: showButtons restarts it, and
 * hideButtons, onPause and onDestroy cancel it.
 */
package com.renvoro.timer.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.renvoro.timer.R;
import com.renvoro.timer.view.BarrageRenderView;
import com.renvoro.timer.view.BarrageView;

/**
 * 弹幕全屏页面
 * 支持横竖屏切换
 */
public class BarrageActivity extends AppCompatActivity {

    /**
     * Intent extra key whose value is the JSON text that onCreate passes to
     * BarrageConfig.fromJson.
     */
    public static final String EXTRA_CONFIG = "barrage_config";

    private BarrageRenderView renderView;
    private ImageButton btnClose;
    private ImageButton btnRotate;
    private View touchLayer;

    /**
     * Assigned on every branch of onCreate, so it is non-null once onCreate has run.
     */
    private BarrageView.BarrageConfig config;
    /**
     * The rotate button flips this, and onConfigurationChanged resets it from the orientation
     * actually applied.
     */
    private boolean isLandscape = false;

    /** 按钮自动隐藏的 Handler */
    private final Handler autoHideHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel the exact job that postDelayed queued.
     */
    private final Runnable autoHideRunnable = this::hideButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barrage);

        // 解析配置
        String configJson = getIntent().getStringExtra(EXTRA_CONFIG);
        if (configJson != null) {
            try {
                config = BarrageView.BarrageConfig.fromJson(configJson);
            } catch (Exception e) {
                config = new BarrageView.BarrageConfig();
            }
        } else {
            config = new BarrageView.BarrageConfig();
        }

        // These lookups depend on setContentView having inflated activity_barrage first.
        renderView = findViewById(R.id.barrageRenderView);
        btnClose = findViewById(R.id.btnBarrageClose);
        btnRotate = findViewById(R.id.btnBarrageRotate);
        touchLayer = findViewById(R.id.touchLayer);

        // 将配置交给渲染 View
        renderView.setConfig(config);

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 默认横屏
        isLandscape = true;
        // Sensor landscape allows either landscape direction; isLandscape is already true, so the
        // first rotate press asks for portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // 设置全屏
        setupFullscreen();

        // 设置按钮事件
        setupButtons();

        // 显示按钮并启动自动隐藏计时器
        showButtons();
    }

    /**
     * Uses WindowInsetsController on API 30 and above and system UI flags below that; it is also
     * called on configuration changes and focus gain to hide the bars again.
     */
    private void setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // A swipe reveals the bars only briefly, then they hide again.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // Null when the theme has no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void setupButtons() {
        btnClose.setOnClickListener(v -> finish());

        // Requests the opposite of the tracked orientation and then flips the flag; for example,
        // true requests sensor portrait and leaves false.
        btnRotate.setOnClickListener(v -> {
            if (isLandscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            isLandscape = !isLandscape;
            // 旋转后重新显示按钮
            showButtons();
        });

        // 点击屏幕切换按钮显隐
        touchLayer.setOnClickListener(v -> {
            // If either button is visible, a tap hides both, including one still fading, since
            // visibility only becomes GONE after the fade.
            if (btnClose.getVisibility() == View.VISIBLE
                    || btnRotate.getVisibility() == View.VISIBLE) {
                hideButtons();
                autoHideHandler.removeCallbacks(autoHideRunnable);
            } else {
                showButtons();
            }
        });
    }

    private void showButtons() {
        // 确保按钮在最上层，不被弹幕遮挡
        btnClose.bringToFront();
        btnRotate.bringToFront();
        btnClose.setVisibility(View.VISIBLE);
        btnRotate.setVisibility(View.VISIBLE);
        // Cancelling a running fade stops its end action from setting GONE after the buttons were
        // shown again; alpha is reset because the fade may have stopped partway.
        btnClose.animate().cancel();
        btnRotate.animate().cancel();
        btnClose.setAlpha(1f);
        btnRotate.setAlpha(1f);
        // 2 秒后自动隐藏
        autoHideHandler.removeCallbacks(autoHideRunnable);
        // Removing first keeps only one pending hide, so each call restarts the full 2000 ms
        // window.
        autoHideHandler.postDelayed(autoHideRunnable, 2000);
    }

    private void hideButtons() {
        autoHideHandler.removeCallbacks(autoHideRunnable);
        btnClose.animate().cancel();
        btnRotate.animate().cancel();
        // GONE is applied only when the 300 ms fade finishes normally, so a cancelled fade leaves
        // the button in place.
        btnClose.animate().alpha(0f).setDuration(300).withEndAction(() ->
                btnClose.setVisibility(View.GONE));
        btnRotate.animate().alpha(0f).setDuration(300).withEndAction(() ->
                btnRotate.setVisibility(View.GONE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering runs only while the activity is resumed and is stopped again in onPause.
        renderView.start();
        // 页面恢复时显示按钮并启动自动隐藏
        showButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        renderView.stop();
        // Drops the pending hide; onResume posts a new one through showButtons.
        autoHideHandler.removeCallbacks(autoHideRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any hide still queued so the handler keeps no job for this destroyed activity.
        autoHideHandler.removeCallbacks(autoHideRunnable);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        setupFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus reapplies full screen and keeps the buttons drawn above the render view.
        if (hasFocus) {
            setupFullscreen();
            // 确保按钮始终在弹幕 View 之上
            btnClose.bringToFront();
            btnRotate.bringToFront();
        }
    }
}
