/*
 * Builds a settings card for scrolling on-screen text (a barrage) and keeps one BarrageConfig in
 * step with its widgets, a live preview and SharedPreferences. Construction inflates the layout,
 * finds the views, loads any saved JSON config, attaches listeners, pushes the config into the
 * widgets and draws the preview, in that order. Each widget listener writes one field of the
 * shared config, refreshes the preview and saves the whole config as JSON. The fullscreen action
 * passes the same JSON to BarrageActivity through an Intent extra. User-facing strings go through
 * ChineseScriptUtil so they follow the chosen Chinese script.
 */
package com.renvoro.timer.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.renvoro.timer.R;
import com.renvoro.timer.ui.BarrageActivity;
import com.renvoro.timer.util.ChineseScriptUtil;
import com.renvoro.timer.utils.ButtonClickChecker;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * 高级弹幕管理视图
 * 已集成: 中文自动转换 (简体/繁体)
 */
public class BarrageView extends LinearLayout {

    // ═══════════════════════════════════════════════
    // 实体类
    // ═══════════════════════════════════════════════
    private static final String DEFAULT_TEXT = "请输入弹幕文案🥰";

    /**
     * Plain data holder that Gson serialises field by field, so renaming a field changes the
     * stored and Intent JSON keys and drops values saved under the old name.
     */
    public static class BarrageConfig {
        public String text = DEFAULT_TEXT;
        /**
         * Besides the codes listed, bindConfigToViews shows any value other than 0, 1 or 3 as the
         * Right radio.
         */
        public int scrollDirection = 1; // 0=Fixed, 1=Left, 2=Right, 3=Reciprocal
        /**
         * Kept in step with sbSpeed as (progress + 1) / 10, so progress 14 gives 1.5.
         */
        public float speed = 1.5f;
        public boolean singlePlay = false;
        /**
         * Kept in step with sbFontSize as progress + 20, so the default 50 sits at progress 30.
         */
        public float fontSize = 50f;
        public float letterSpacing = 0f;
        public float strokeWidth = 0f;
        public int effectType = 0;
        public int textColor = 0xFFFFFFFF;
        public int backgroundColor = 0xFF000000;
        /**
         * Index into SCHEME_BG, SCHEME_TEXT and schemeRadios, which each hold nine entries.
         */
        public int selectedScheme = 0;
        public int gradientStartColor = 0xFFFF5252;
        public int gradientEndColor = 0xFFFFFFFF;
        public int textAlpha = 255;
        public float neonIntensity = 20f;
        public int beatSpeed = 500;
        public int mirrorType = 0;
        public boolean screenAlwaysOn = true;
        public boolean orientationLocked = false;

        /**
         * Copies every field, so the preview can get a altered copy while the live config stays
         * untouched.
         */
        public void copyFrom(BarrageConfig o) {
            this.text = o.text;
            this.scrollDirection = o.scrollDirection;
            this.speed = o.speed;
            this.singlePlay = o.singlePlay;
            this.fontSize = o.fontSize;
            this.letterSpacing = o.letterSpacing;
            this.strokeWidth = o.strokeWidth;
            this.effectType = o.effectType;
            this.textColor = o.textColor;
            this.backgroundColor = o.backgroundColor;
            this.selectedScheme = o.selectedScheme;
            this.gradientStartColor = o.gradientStartColor;
            this.gradientEndColor = o.gradientEndColor;
            this.textAlpha = o.textAlpha;
            this.neonIntensity = o.neonIntensity;
            this.beatSpeed = o.beatSpeed;
            this.mirrorType = o.mirrorType;
            this.screenAlwaysOn = o.screenAlwaysOn;
            this.orientationLocked = o.orientationLocked;
        }

        public String toJson() {
            return new Gson().toJson(this);
        }

        public static BarrageConfig fromJson(String json) {
            return new Gson().fromJson(json, BarrageConfig.class);
        }
    }

    /**
     * The same string is used as the Intent extra name in openFullscreenPreview.
     */
    private static final String KEY_CONFIG = "barrage_config";
    private static final String PREFS = "BarragePrefs";

    /**
     * Shared by all listeners and replaced wholesale by loadConfig, so other code should read it
     * through this field and not cache the old instance.
     */
    private BarrageConfig config = new BarrageConfig();

    private EditText etText;
    private TextView tvCharCount;
    /**
     * The nine radios are kept mutually exclusive by hand in the click listeners, not by a group.
     */
    private RadioButton[] schemeRadios = new RadioButton[9];
    private RadioButton rbDirFixed, rbDirLeft, rbDirRight, rbDirReciprocal;
    private SeekBar sbSpeed, sbFontSize, sbLetterSpacing;
    private TextView tvSpeed, tvFontSize, tvLetterSpacing;
    private MaterialButton btnFullscreen;
    private BarragePreviewView previewView;
    private FrameLayout previewContainer;

    // 方案配色表
    private static final int[] SCHEME_BG = {
            0xFF000000, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFF000000, // 0,1,2,3,4
            0xFF000000, 0xFF8B0000, 0xFF001F3F, 0xFF2E004F             // 5,6,7,8
    };
    /**
     * Paired by index with SCHEME_BG. For example, scheme 6 gives a 0xFF8B0000 background with
     * 0xFFFFD700 text.
     */
    private static final int[] SCHEME_TEXT = {
            0xFFFFFFFF, 0xFF000000, 0xFF39FF14, 0xFFFF10F0, 0xFF00F0FF, // 0,1,2,3,4
            0xFFFFFF00, 0xFFFFD700, 0xFF7FDBFF, 0xFFE040FB             // 5,6,7,8
    };

    public BarrageView(Context context) {
        super(context);
        init(context);
    }

    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BarrageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 简写辅助方法：根据当前设置转换简繁中文
     */
    private String cs(String text) {
        // On any exception from the converter, falls back to the unconverted text so a label is
        // never left blank.
        try {
            return ChineseScriptUtil.convertText(getContext(), text);
        } catch (Exception e) {
            return text;
        }
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // Inflates with attachToRoot true, so the card's views become children of this
        // LinearLayout and findViewById can reach them.
        LayoutInflater.from(context).inflate(R.layout.layout_barrage_card, this, true);
        findViews();
        // Loading must run before bindConfigToViews, or the widgets would show defaults and their
        // listeners would then save those defaults over the stored config.
        loadConfig();
        // Listeners are attached before binding, so bindConfigToViews fires them: setText triggers
        // afterTextChanged, and each setProgress triggers its seek callback, which recomputes and
        // saves the config.
        setupListeners();
        bindConfigToViews();
        updatePreview();
    }

    private void findViews() {
        etText = findViewById(R.id.etBarrageText);
        tvCharCount = findViewById(R.id.tvBarrageCharCount);
        schemeRadios[0] = findViewById(R.id.rbScheme0);
        schemeRadios[1] = findViewById(R.id.rbScheme1);
        schemeRadios[2] = findViewById(R.id.rbScheme2);
        schemeRadios[3] = findViewById(R.id.rbScheme3);
        schemeRadios[4] = findViewById(R.id.rbScheme4);
        schemeRadios[5] = findViewById(R.id.rbScheme5);
        schemeRadios[6] = findViewById(R.id.rbScheme6);
        schemeRadios[7] = findViewById(R.id.rbScheme7);
        schemeRadios[8] = findViewById(R.id.rbScheme8);
        rbDirLeft = findViewById(R.id.rbDirLeft);
        rbDirRight = findViewById(R.id.rbDirRight);
        rbDirReciprocal = findViewById(R.id.rbDirReciprocal);
        rbDirFixed = findViewById(R.id.rbDirFixed);
        sbSpeed = findViewById(R.id.sbSpeed);
        tvSpeed = findViewById(R.id.tvSpeedValue);
        sbFontSize = findViewById(R.id.sbFontSize);
        tvFontSize = findViewById(R.id.tvFontSizeValue);
        sbLetterSpacing = findViewById(R.id.sbLetterSpacing);
        tvLetterSpacing = findViewById(R.id.tvLetterSpacingValue);
        btnFullscreen = findViewById(R.id.btnFullscreenPlay);
        previewView = findViewById(R.id.barragePreview);
        previewContainer = findViewById(R.id.previewContainer);
        previewContainer = findViewById(R.id.previewContainer);
        schemeHeader = findViewById(R.id.schemeHeader);
        schemeContent = findViewById(R.id.schemeContent);
        schemeArrow = findViewById(R.id.schemeExpandArrow);
        directionHeader = findViewById(R.id.directionHeader);
        directionContent = findViewById(R.id.directionContent);
        directionArrow = findViewById(R.id.directionExpandArrow);
        otherHeader = findViewById(R.id.otherHeader);
        otherContent = findViewById(R.id.otherContent);
        otherArrow = findViewById(R.id.otherExpandArrow);


        // 清空按钮
        findViewById(R.id.btnBarrageClear).setOnClickListener(v -> {
            // Resets to the converted default rather than an empty string; the TextWatcher then
            // stores and saves it like any typed text.
            etText.setText(cs(DEFAULT_TEXT));
        });
    }

    private void setupListeners() {
        // 弹幕文本
        etText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is stored as empty; only the preview swaps in the default wording.
                config.text = s.toString();
                // The count is the raw character length of the field, such as "12 / 100"; only the
                // suffix is script-converted.
                tvCharCount.setText(s.length() + cs(" / 100"));
                updatePreview();
                saveConfig();
            }
        });

        // 方案切换
        for (int i = 0; i < schemeRadios.length; i++) {
            final int idx = i;
            schemeRadios[i].setOnClickListener(v -> {
                // Checks the clicked radio and unchecks the other eight.
                for (RadioButton rb : schemeRadios) rb.setChecked(rb == v);
                config.backgroundColor = SCHEME_BG[idx];
                config.textColor = SCHEME_TEXT[idx];
                config.selectedScheme = idx;
                updatePreview();
                saveConfig();
            });
        }

        // 滚动方向
        int[][] dirMap = {{R.id.rbDirFixed, 0}, {R.id.rbDirLeft, 1}, {R.id.rbDirRight, 2}, {R.id.rbDirReciprocal, 3}};
        // Order here does not matter; the id-to-code lookup in dirMap decides the stored
        // direction.
        RadioButton[] dirRadios = {rbDirLeft, rbDirRight, rbDirReciprocal, rbDirFixed};
        for (RadioButton rb : dirRadios) {
            rb.setOnClickListener(v -> {
                for (RadioButton r : dirRadios) r.setChecked(r == v);
                // Maps the clicked view's id to its direction code, for example rbDirReciprocal to
                // 3; an id not in the table leaves the direction unchanged.
                for (int[] m : dirMap) {
                    if (v.getId() == m[0]) {
                        config.scrollDirection = m[1];
                        break;
                    }
                }
                updatePreview();
                saveConfig();
            });
        }

        // Seek bars
        sbSpeed.setOnSeekBarChangeListener(seekListener(progress -> {
            // Progress is shifted by one so the lowest speed is 0.1, never 0. Progress 0 gives 0.1
            // and progress 14 gives 1.5.
            config.speed = (progress + 1) / 10f;
            tvSpeed.setText(String.format(Locale.getDefault(), "%.1f", config.speed));
            updatePreview();
            saveConfig();
        }));
        sbFontSize.setOnSeekBarChangeListener(seekListener(progress -> {
            config.fontSize = progress + 20;
            tvFontSize.setText(String.valueOf((int) config.fontSize));
            updatePreview();
            saveConfig();
        }));
        sbLetterSpacing.setOnSeekBarChangeListener(seekListener(progress -> {
            // Progress counts hundredths, so progress 5 gives a spacing of 0.05.
            config.letterSpacing = progress / 100f;
            tvLetterSpacing.setText(String.format(Locale.getDefault(), "%.2f", config.letterSpacing));
            updatePreview();
            saveConfig();
        }));

        // 全屏
        btnFullscreen.setOnClickListener(v -> openFullscreenPreview());
        // 整个预览区域也可以点击全屏
        if (previewContainer != null) {
            previewContainer.setOnClickListener(v -> openFullscreenPreview());
        }
        // 配色方案折叠面板
        if (schemeHeader != null) {
            schemeHeader.setOnClickListener(v -> {
                // The current visibility decides the toggle, so the panel's starting state comes
                // from the layout.
                boolean expanded = schemeContent.getVisibility() == View.VISIBLE;
                schemeContent.setVisibility(expanded ? View.GONE : View.VISIBLE);
                // 箭头旋转动画
                schemeArrow.animate().rotation(expanded ? 0f : 180f).setDuration(200).start();
            });
        }

        // 弹幕方向折叠面板
        if (directionHeader != null) {
            directionHeader.setOnClickListener(v -> {
                boolean expanded = directionContent.getVisibility() == View.VISIBLE;
                directionContent.setVisibility(expanded ? View.GONE : View.VISIBLE);
                directionArrow.animate().rotation(expanded ? 0f : 180f).setDuration(200).start();
            });
        }

        // 其他设置折叠面板
        if (otherHeader != null) {
            otherHeader.setOnClickListener(v -> {
                boolean expanded = otherContent.getVisibility() == View.VISIBLE;
                otherContent.setVisibility(expanded ? View.GONE : View.VISIBLE);
                otherArrow.animate().rotation(expanded ? 0f : 180f).setDuration(200).start();
            });
        }
    }

    /**
     * The collapsible panel views are looked up in findViews. setupListeners skips a panel when
     * its header is missing, but uses the content and arrow views without a null check.
     */
    private ImageView schemeArrow;
    private View directionHeader, directionContent;
    private ImageView directionArrow;
    private View otherHeader, otherContent;
    private ImageView otherArrow;

    // 折叠面板 view 引用
    private View schemeHeader, schemeContent;

    /**
     * 简写辅助方法，减少 SeekBar 监听器的样板代码
     */
    private SeekBar.OnSeekBarChangeListener seekListener(
            Consumer<Integer> onChange) {
        // Forwards every progress change, from the user or from setProgress alike, which is why
        // binding also writes back to the config.
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                onChange.accept(p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        };
    }

    private void openFullscreenPreview() {
        // When the checker returns true, the launch is skipped.
        if (ButtonClickChecker.checkAndShowPaymentDialog(getContext(), ButtonClickChecker.ButtonType.BARRAGE_FULLSCREEN)) {
            return;
        }
        Intent intent = new Intent(getContext(), BarrageActivity.class);
        // The config travels as JSON, so the activity gets a snapshot; later edits here do not
        // reach an activity that is already running.
        intent.putExtra("barrage_config", config.toJson());
        getContext().startActivity(intent);
    }

    private void bindConfigToViews() {
        etText.setText(config.text);
        // Sets the count directly as well, though the setText above has already updated it through
        // the TextWatcher.
        tvCharCount.setText(config.text.length() + cs(" / 100"));
        // 方案
        for (RadioButton rb : schemeRadios) rb.setChecked(false);
        // Only the upper bound is clamped, so a stored index above 8 shows scheme 8.
        int schemeIdx = Math.min(config.selectedScheme, schemeRadios.length - 1);
        schemeRadios[schemeIdx].setChecked(true);
        // 方向
        RadioButton[] dirRadios = {rbDirLeft, rbDirRight, rbDirReciprocal, rbDirFixed};
        for (RadioButton rb : dirRadios) rb.setChecked(false);
        if (config.scrollDirection == 1) rbDirLeft.setChecked(true);
        else if (config.scrollDirection == 3) rbDirReciprocal.setChecked(true);
        else if (config.scrollDirection == 0) rbDirFixed.setChecked(true);
        else rbDirRight.setChecked(true);
        // SeekBar
        sbSpeed.setProgress((int) (config.speed * 10 - 1));
        // Uses the default-locale overload, the same as the seek callback.
        tvSpeed.setText(String.format("%.1f", config.speed));
        // Reverses fontSize = progress + 20, for example 50 gives 30.
        sbFontSize.setProgress((int) config.fontSize - 20);
        tvFontSize.setText(String.valueOf((int) config.fontSize));
        // Reverses spacing = progress / 100, for example 0.05 gives 5.
        sbLetterSpacing.setProgress((int) (config.letterSpacing * 100));
        tvLetterSpacing.setText(String.format("%.2f", config.letterSpacing));
    }

    private void updatePreview() {
        if (previewView != null) {
            // When the text is empty, a copy with the converted default text is previewed, so the
            // saved config keeps its empty text.
            if (config.text.isEmpty()) {
                // 临时配置用于预览，不修改原配置
                BarrageConfig miniConfig = new BarrageConfig();
                miniConfig.copyFrom(config);
                miniConfig.text = cs(DEFAULT_TEXT);
                previewView.setConfig(miniConfig);
            } else {
                previewView.setConfig(config);
            }
        }
        updatePreviewBorder();
    }

    private void updatePreviewBorder() {
        if (previewContainer == null) return;
        // Scheme 1 is the only entry in SCHEME_BG with a white background. It gets a border
        // drawable in the foreground, and every other scheme clears it.
        if (config.selectedScheme == 1) {
            previewContainer.setForeground(
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.preview_border, null));
        } else {
            previewContainer.setForeground(null);
        }
    }

    /**
     * Re-binds the widgets, redraws the preview and restyles visible text. Because binding fires
     * the listeners, this also saves the config again. Any exception is swallowed, so a partial
     * refresh fails silently.
     */
    public void applyDisplaySettings() {
        try {
            bindConfigToViews();
            updatePreview();
            ChineseScriptUtil.INSTANCE.applySavedStyleToVisibleText(this, getContext());
        } catch (Exception e) { /* ignore */ }
    }

    private void loadConfig() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Missing key leaves the defaults from the field initialiser in place.
        String json = prefs.getString(KEY_CONFIG, null);
        if (json != null) {
            try {
                // Unreadable JSON falls back to a fresh default config instead of failing
                // construction.
                config = BarrageConfig.fromJson(json);
            } catch (Exception e) {
                config = new BarrageConfig();
            }
        }
    }

    private void saveConfig() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Writes the whole config as one JSON string with apply(), so the write runs in the
        // background. Every slider step and keystroke rewrites it.
        prefs.edit().putString(KEY_CONFIG, config.toJson()).apply();
    }
}
