/*
 * Maps each font size seek bar step to a font scale and updates the title; on user drags it also
 * saves the scale, previews it and rescales the visible text.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.util.FontScaleUtil
import java.util.Locale

class FontScaleSeekBarListener(
    private val tvFontSizeTitle: android.widget.TextView?,
    private val owner: MyFragment,
    private val rootView: android.view.View
) : android.widget.SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: android.widget.SeekBar, progress: Int, fromUser: Boolean) {
        // 计算新的字体倍率：0.8 到 1.3
        val newScale = (0.8f + (progress.coerceIn(0, 5) * 0.1f)).coerceIn(0.8f, 1.3f)

        // 更新标题显示
        tvFontSizeTitle?.text = owner.cs(String.format(Locale.getDefault(), "软件字体大小:%.1fx", newScale))
        // Stores the formatted title on the view under tag_font_script_base_text.
        tvFontSizeTitle!!.setTag(R.id.tag_font_script_base_text, tvFontSizeTitle.text)

        // 若为用户拖动则立即预览并保存
        if (fromUser) {
            // Read before the preview is applied, so visible text is scaled relative to the
            // previous scale; the floor keeps it above zero.
            val oldScale = owner.requireContext().resources.configuration.fontScale.coerceAtLeast(0.100f)
            try {
                val sp = owner.requireContext().getSharedPreferences("font_scale_prefs", android.content.Context.MODE_PRIVATE)
                sp.edit().putFloat("font_scale", newScale).apply()
            } catch (e: Exception) {
                // ignore
            }

            // Save and preview failures are swallowed so visible text is still rescaled.
            try {
                FontScaleUtil.applyFontScalePreview(owner.requireContext(), newScale)
            } catch (e: Exception) {
                // ignore
            }

            // 按新旧倍率缩放当前可见的文本视图
            owner.applyFontPreviewToVisibleText(rootView, newScale, oldScale)

            ChineseScriptUtil.applySavedStyleToVisibleText(rootView, owner.requireContext())
        }
    }
    override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) {}
    override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {}
}
