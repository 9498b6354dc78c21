/*
 * Draws a line of styled, scrolling text onto a SurfaceView from a dedicated render thread. The
 * surface callbacks manage the thread. surfaceCreated builds a RenderThread, copies the config
 * into it and starts it. surfaceChanged passes the size, which marks the surface ready and
 * computes the start position. surfaceDestroyed clears the running flag and waits briefly for the
 * thread. About every 16 ms the thread locks the canvas, draws one frame with the configured
 * effects (stroke, neon glow, gradient, pulsing beat alpha, mirroring) and advances x by a fixed
 * step. In single-play mode the loop ends once the text has left the screen.
 */
package com.renvoro.timer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BarrageRenderView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Null until the surface is created and again after it is destroyed; start and stop do nothing
     * while it is null.
     */
    private RenderThread renderThread;
    private final BarrageView.BarrageConfig config = new BarrageView.BarrageConfig();
    private boolean isRunning = false;

    public BarrageRenderView(Context context) {
        super(context);
        init();
    }

    public BarrageRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarrageRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Keeps the surface at its default position behind the window rather than on top of it.
        setZOrderMediaOverlay(false);
        setZOrderOnTop(false);

        // A translucent format lets the alpha of the background colour drawn each frame take
        // effect.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
    }

    /**
     * Updates the view's own config; the render thread receives a copy of it when the surface is
     * created.
     */
    public void setConfig(BarrageView.BarrageConfig newConfig) {
        config.copyFrom(newConfig);
    }

    /**
     * Both only toggle the flag that the render loop checks.
     */
    public void start() {
        if (renderThread != null) {
            renderThread.setRunning(true);
        }
    }
    public void stop() {
        if (renderThread != null) {
            renderThread.setRunning(false);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new thread for each surface; its setConfig call computes no position yet, because the
        // size is still zero.
        renderThread = new RenderThread(holder);
        renderThread.setConfig(config);
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (renderThread != null) {
            // The first size report marks the surface ready, and only then does the loop start
            // drawing.
            renderThread.setSize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread != null) {
            renderThread.setRunning(false);
            try {
                // Waits at most 200 ms for the loop to notice the flag, so the UI thread is never
                // blocked for longer than that.
                renderThread.join(200);
            } catch (InterruptedException ignored) {}
            renderThread = null;
        }
    }

    private static class RenderThread extends Thread {
        private final SurfaceHolder holder;
        private final BarrageView.BarrageConfig config = new BarrageView.BarrageConfig();
        /**
         * Volatile because the UI thread writes it and the render loop reads it.
         */
        private volatile boolean running = false;
        /**
         * Written in setSize and read in drawFrame, both under this thread object's lock.
         */
        private int width = 0, height = 0;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        private float x = 0f; // draw x
        private float baseY = 0f; // baseline y
        private float textWidth = 0f;
        private int direction = 1;
        private long lastFrameTime = 0L;
        /**
         * Pulse factor between 0 and 1 that scales the text alpha in effect type 4.
         */
        private float beatPhase = 0f;
        private long beatStart = 0L;
        private final Matrix gradientMatrix = new Matrix();
        /**
         * False until setSize runs; until then the loop only sleeps and polls.
         */
        private volatile boolean surfaceReady = false;

        RenderThread(SurfaceHolder holder) {
            this.holder = holder;
        }

        void setConfig(BarrageView.BarrageConfig cfg) {
            this.config.copyFrom(cfg);
            resetPosition();
        }

        /**
         * Synchronized with the draw block in run, so the size and start position never change in
         * the middle of a frame.
         */
        synchronized void setSize(int w, int h) {
            this.width = w; this.height = h;
            this.surfaceReady = true;
            resetPosition();
        }

        void setRunning(boolean v) { this.running = v; }

        private void resetPosition() {
            if (width <= 0 || height <= 0) return;
            paint.setTextSize(config.fontSize);
            paint.setLetterSpacing(config.letterSpacing);
            Rect bounds = new Rect();
            // Uses the tight ink bounds of the text; e.g. height 100 with top -30 and bottom 6
            // gives baseY = 50 + 12 = 62.
            paint.getTextBounds(config.text, 0, config.text.length(), bounds);
            textWidth = bounds.width();
            // 以视图中心对齐文本基线
            baseY = height / 2f - (bounds.top + bounds.bottom) / 2f;
            if (config.scrollDirection == 2) {
                // LEFT_TO_RIGHT - 从左侧开始
                x = -textWidth;
                direction = 1;
            } else if (config.scrollDirection == 1) {
                // RIGHT_TO_LEFT - 从右侧开始
                x = width;
                direction = -1;
            } else if (config.scrollDirection == 3) {
                // BOUNCE - 从左侧开始
                x = 0;
                direction = 1;
            } else {
                // 静止，居中显示
                x = (width - textWidth) / 2f;
            }
            // Restarts the beat cycle, so the pulse begins at half alpha, because sin(0) × 0.5 +
            // 0.5 = 0.5.
            beatStart = System.currentTimeMillis();
        }

        @Override
        public void run() {
            while (running) {
                // 等待Surface就绪
                if (!surfaceReady) {
                    try { sleep(16); } catch (InterruptedException ignored) {}
                    continue;
                }
                
                Canvas canvas = null;
                try {
                    // lockCanvas can return null, for example while the surface is going away;
                    // that frame is skipped.
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        synchronized (this) {
                            drawFrame(canvas);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (canvas != null) {
                        try {
                            holder.unlockCanvasAndPost(canvas);
                        } catch (Exception ignored) {}
                    }
                }
                // 控制帧率
                try { sleep(16); } catch (InterruptedException ignored) {}
            }
        }

        private void drawFrame(Canvas canvas) {
            // 用背景色覆盖整个绘制区域
            canvas.drawColor(config.backgroundColor, PorterDuff.Mode.SRC);

            // 设置画笔属性
            paint.setTextSize(config.fontSize);
            paint.setLetterSpacing(config.letterSpacing);
            // 设置文本渲染效果
            if (config.effectType == 3 && config.gradientStartColor != config.gradientEndColor) {
                // 渐变
                LinearGradient gradient = new LinearGradient(
                        x, 0, x + textWidth, 0,
                        config.gradientStartColor, config.gradientEndColor,
                        Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                paint.setColor(config.textColor);
            } else {
                // 无
                paint.setShader(null);
                paint.setColor(config.textColor);
            }
            paint.setAlpha(config.textAlpha);
            if (config.effectType == 2) {
                // 开启霓虹灯
                paint.setShadowLayer(config.neonIntensity, 0, 0, config.textColor);
            } else {
                paint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            }

            if (config.effectType == 4) {
                long now = System.currentTimeMillis();
                float period = Math.max(100, config.beatSpeed);
                // The period is beatSpeed in ms, at least 100; e.g. with 1000, 250 ms after the
                // start gives sin(π/2) = 1 for full alpha, and 750 ms gives 0, which hides the
                // fill while the outline keeps textAlpha.
                beatPhase = (float) Math.sin((now - beatStart) % (long) period / period * 2 * Math.PI) * 0.5f + 0.5f;
                int alpha = (int) (config.textAlpha * beatPhase);
                paint.setAlpha(alpha);
            }

            // 绘制文本
            canvas.save();
            if (config.mirrorType == 1) {
                canvas.scale(-1, 1, width / 2f, height / 2f);
            } else if (config.mirrorType == 2) {
                canvas.scale(1, -1, width / 2f, height / 2f);
            }

            if (config.effectType == 1 || config.strokeWidth > 0) {
                // 描边
                strokePaint.set(paint);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(Math.max(1f, config.strokeWidth));
                strokePaint.setColor(config.backgroundColor == Color.BLACK ? Color.WHITE : Color.BLACK);
                strokePaint.setAlpha(config.textAlpha);
                strokePaint.setShader(null);
                strokePaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                canvas.drawText(config.text, x, baseY, strokePaint);
            }

            canvas.drawText(config.text, x, baseY, paint);
            canvas.restore();

            // 更新位置
            if (config.scrollDirection != 0) {
                // A fixed step per frame that ignores elapsed time; e.g. speed 2 moves the text 6
                // px per frame.
                float delta = config.speed * direction * 3f;
                x += delta;
                if (config.scrollDirection == 3) {
                    // Bounce limits are the same as in the preview: [0, width − text] when the
                    // text fits, [width − text, 0] when it is wider.
                    float maxX = Math.max(0, width - textWidth);
                    float minX = Math.min(0, width - textWidth);
                    if (direction > 0 && x > maxX) {
                        direction = -1; x = maxX;
                    } else if (direction < 0 && x < minX) {
                        direction = 1; x = minX;
                    }
                } else {
                    // Single play leaves x where it is and ends the loop once the text is fully
                    // off-screen.
                    if (config.singlePlay) {
                        // 单次播放：滚出屏幕后停止
                        if (direction > 0 && x > width) {
                            // 向右滚出，停止
                            requestStop();
                        } else if (direction < 0 && x < -textWidth) {
                            // 向左滚出，停止
                            requestStop();
                        }
                    } else {
                        // 循环播放
                        if (direction > 0 && x > width) {
                            x = -textWidth;
                        } else if (direction < 0 && x < -textWidth) {
                            x = width;
                        }
                    }
                }
            }
        }

        /**
         * Only clears the flag; run() returns after the sleep that follows the current frame.
         */
        private void requestStop() {
            // 单次播放完成，停止动画
            running = false;
        }
    }
}
