/*
 * Animated preview of a single line of styled text, driven by View redraws instead of a worker
 * thread. setConfig and onSizeChanged both call resetPosition to pick a start x, baseline and
 * direction from the config. Each onDraw paints the background, applies the gradient, glow, mirror
 * and stroke effects and draws the text. It then advances x by the time elapsed since the previous
 * frame and, while scrolling, requests the next frame with postInvalidateOnAnimation. The fields
 * x, direction and lastUpdate carry the animation state from one draw to the next.
 */
package com.renvoro.timer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * 轻量级弹幕预览view，基于Canvas + View刷新机制，不启动后台线程，
 * 用于设置界面的实时预览。
 */
public class BarragePreviewView extends View {

    /**
     * Shown instead of the configured text when that text is null, empty or whitespace only.
     */
    private static final String FALLBACK_TEXT = "请输入弹幕文案🥰";

    private final BarrageView.BarrageConfig config = new BarrageView.BarrageConfig();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    private float x = 0f;
    private float baseY = 0f;
    private float textWidth = 0f;
    /**
     * +1 moves right, -1 moves left, 0 keeps the text still.
     */
    private int direction = 1;
    /**
     * Zero means no frame has been drawn since the last reset, so the next frame uses a time step
     * of zero.
     */
    private long lastUpdate = 0L;
    private String displayText = "";

    public BarragePreviewView(Context context) { super(context); }
    public BarragePreviewView(Context context, AttributeSet attrs) { super(context, attrs); }
    public BarragePreviewView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public void setConfig(BarrageView.BarrageConfig newConfig) {
        config.copyFrom(newConfig);
        this.displayText = !TextUtils.isEmpty(newConfig.text)
                && !TextUtils.isEmpty(newConfig.text.trim())
                ? newConfig.text
                : FALLBACK_TEXT;
        // Clearing this stops the first frame after a config change from jumping by the time since
        // the previous frame.
        lastUpdate = 0L;
        // Before layout the size is zero; onSizeChanged places the text once the view has been
        // measured.
        if (getWidth() > 0 && getHeight() > 0) {
            resetPosition();
        }
        invalidate();
    }

    private void resetPosition() {
        if (getWidth() <= 0 || getHeight() <= 0) return;
        paint.setTextSize(config.fontSize);
        paint.setLetterSpacing(config.letterSpacing);
        textWidth = paint.measureText(displayText);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres the glyph box vertically; e.g. height 100, ascent -30 and descent 10 give baseY
        // = 50 + 10 = 60.
        baseY = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        // Direction 2 enters from the left edge, 1 from the right, 3 bounces starting at x = 0,
        // and any other value is static and centred, clamped to 0 when the text is wider than the
        // view.
        if (config.scrollDirection == 2) {
            x = -textWidth; direction = 1;
        } else if (config.scrollDirection == 1) {
            x = getWidth(); direction = -1;
        } else if (config.scrollDirection == 3) {
            x = 0f; direction = 1;
        } else {
            x = Math.max(0f, (getWidth() - textWidth) / 2f); direction = 0;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetPosition();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(config.backgroundColor);

        paint.setTextSize(config.fontSize);
        paint.setLetterSpacing(config.letterSpacing);

        // The wrap and bounce limits below use this width, measured with the paint settings of
        // this frame.
        final float currentTextWidth = paint.measureText(displayText);

        // 渐变效果
        if (config.effectType == 3 && config.gradientStartColor != config.gradientEndColor) {
            LinearGradient gradient = new LinearGradient(
                    x, 0, x + currentTextWidth, 0,
                    config.gradientStartColor, config.gradientEndColor,
                    Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            paint.setColor(config.textColor);
        } else {
            paint.setShader(null);
            paint.setColor(config.textColor);
        }
        // Applied after setColor, which also sets the alpha from the colour.
        paint.setAlpha(config.textAlpha);

        // 霓虹灯发光
        if (config.effectType == 2) {
            // Blur radius is a third of neonIntensity but at least 2; e.g. 30 gives 10 and 3 gives
            // 2.
            paint.setShadowLayer(Math.max(2f, config.neonIntensity / 3f), 0, 0, config.textColor);
        } else {
            paint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }

        // Save and restore keep the mirror scale from affecting later drawing.
        canvas.save();
        // 镜像
        if (config.mirrorType == 1) {
            // Mirror type 1 flips horizontally and type 2 flips vertically, both about the view's
            // centre.
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        } else if (config.mirrorType == 2) {
            canvas.scale(1f, -1f, getWidth() / 2f, getHeight() / 2f);
        }

        // 描边
        if (config.effectType == 1 || config.strokeWidth > 0) {
            strokePaint.set(paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(Math.max(1f, config.strokeWidth));
            strokePaint.setColor(config.backgroundColor == Color.BLACK ? Color.WHITE : Color.BLACK);
            strokePaint.setAlpha(config.textAlpha);
            strokePaint.setShader(null);
            strokePaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            canvas.drawText(displayText, x, baseY, strokePaint);
        }

        canvas.drawText(displayText, x, baseY, paint);
        canvas.restore();

        // 动画更新
        long now = System.currentTimeMillis();
        if (lastUpdate == 0L) lastUpdate = now;
        // Elapsed time in 16 ms units; e.g. 32 ms gives 2, so at speed 2 moving right x grows by 2
        // × 3 × 2 = 12 px.
        float delta = (now - lastUpdate) / 16f;
        lastUpdate = now;

        if (config.scrollDirection != 0) {
            x += (config.speed * direction) * 3f * delta;
            if (config.scrollDirection == 3) {
                // If the text fits, x bounces within [0, width − text]; if it is wider, e.g. 500
                // px in a 300 px view, it bounces within [−200, 0] so the overflow scrolls into
                // view.
                float maxX = Math.max(0, getWidth() - currentTextWidth);
                float minX = Math.min(0, getWidth() - currentTextWidth);
                if (direction > 0 && x > maxX) {
                    direction = -1;
                    x = maxX;
                } else if (direction < 0 && x < minX) {
                    direction = 1;
                    x = minX;
                }
            } else {
                // Once the text is fully off one side, it restarts just outside the other side.
                if (direction > 0 && x > getWidth()) {
                    x = -currentTextWidth;
                } else if (direction < 0 && x < -currentTextWidth) {
                    x = getWidth();
                }
            }
            // Only moving text schedules another frame; static text is redrawn only when setConfig
            // or a size change invalidates the view.
            postInvalidateOnAnimation();
        }
    }
}
