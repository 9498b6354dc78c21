/*
 * Converts Chinese text shown in views between simplified and traditional script, following a
 * style string stored in SharedPreferences. It uses android.icu Transliterator, reached by
 * reflection and cached once created. For each TextView and TextInputLayout in a view tree, it
 * stores the original text or hint in a view tag as the base. The displayed value is re-derived
 * from that base on every pass, so repeated switches do not stack conversions. A base is replaced
 * when the shown text matches neither script conversion of it, which means the app has set new
 * content. clearScriptTags drops the bases, and setStyledText sets a base explicitly.
 */
package com.renvoro.timer.util

import android.app.Activity
import android.content.Context
import android.text.Spanned
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout

import com.renvoro.timer.R

import kotlin.jvm.JvmStatic

object ChineseScriptUtil {
    private const val FONT_PREFS = "font_scale_prefs"
    private const val KEY_SCRIPT_STYLE = "font_chinese_style" // "simplified" | "traditional"
    private const val TRANSLITERATOR_SIMPLIFIED_TO_TRADITIONAL = "Simplified-Traditional"
    private const val TRANSLITERATOR_TRADITIONAL_TO_SIMPLIFIED = "Traditional-Simplified"

    /**
     * The instances are held as Any because the ICU class is only known through reflection.
     */
    @Volatile
    private var simplifiedTraditionalTransliterator: Any? = null

    @Volatile
    private var traditionalSimplifiedTransliterator: Any? = null

    fun getSavedStyle(context: Context): String {
        return try {
            val prefs = context.getSharedPreferences(FONT_PREFS, Context.MODE_PRIVATE)
            // A missing key, a null value or any failure yields "simplified". transliterateChinese
            // treats every value other than "traditional" as simplified.
            prefs.getString(KEY_SCRIPT_STYLE, "simplified") ?: "simplified"
        } catch (_: Exception) { "simplified" }
    }

    private fun transliterateChinese(text: String, style: String): String {
        val converted = try {
            // The Class and Method lookups repeat on every call, and only the transliterator
            // instances are cached. Any reflection failure falls through to the catch, which
            // returns the input unchanged.
            val transliteratorClass = Class.forName("android.icu.text.Transliterator")
            val getInstance = transliteratorClass.getMethod("getInstance", String::class.java)
            val transliterate = transliteratorClass.getMethod("transliterate", String::class.java)
            val transliterator = if (style == "traditional") {
                simplifiedTraditionalTransliterator ?: getInstance
                    .invoke(null, TRANSLITERATOR_SIMPLIFIED_TO_TRADITIONAL)
                    .also { simplifiedTraditionalTransliterator = it }
            } else {
                traditionalSimplifiedTransliterator ?: getInstance
                    .invoke(null, TRANSLITERATOR_TRADITIONAL_TO_SIMPLIFIED)
                    .also { traditionalSimplifiedTransliterator = it }
            }
            // A result that is not a String also falls back to the original text.
            transliterate.invoke(transliterator, text) as? String ?: text
        } catch (_: Exception) {
            text
        }
        // 将时间格式中的“周/週”统一为目标脚本的写法
        return if (style == "traditional") {
            // These replacements run even when transliteration failed, so week-day labels still
            // switch script. For example, "周一" becomes "週一".
            converted
                .replace("周一", "週一")
                .replace("周二", "週二")
                .replace("周三", "週三")
                .replace("周四", "週四")
                .replace("周五", "週五")
                .replace("周六", "週六")
                .replace("周日", "週日")
                .replace("周天", "週天")
        } else {
            converted
                .replace("週一", "周一")
                .replace("週二", "周二")
                .replace("週三", "周三")
                .replace("週四", "周四")
                .replace("週五", "周五")
                .replace("週六", "周六")
                .replace("週日", "周日")
                .replace("週天", "周天")
        }
    }

    @JvmStatic
    fun convertText(context: Context, text: String): String {
        return transliterateChinese(text, getSavedStyle(context))
    }

    private fun convertKeepingSpans(source: CharSequence, style: String): CharSequence {
        val sourceText = source.toString()
        val converted = transliterateChinese(sourceText, style)
        // A plain CharSequence comes back as the converted String with no span handling.
        if (source !is Spanned) return converted

        val result = SpannableString(converted)
        val sourceLength = sourceText.length
        val targetLength = converted.length
        for (span in source.getSpans(0, sourceLength, Any::class.java)) {
            val start = source.getSpanStart(span)
            val end = source.getSpanEnd(span)
            val flags = source.getSpanFlags(span)
            // A span with a negative start or zero length is skipped.
            if (start < 0 || end <= start) continue

            // Offsets are copied by position and clamped to the new length. Example: with a
            // converted length of 4, a span at 2..5 becomes 2..4, and a span starting at 6
            // collapses to 4..4 and is dropped.
            val mappedStart = start.coerceIn(0, targetLength)
            val mappedEnd = end.coerceIn(mappedStart, targetLength)
            if (mappedEnd > mappedStart) {
                result.setSpan(span, mappedStart, mappedEnd, flags)
            }
        }
        return result
    }

    private fun applyHintStyleGeneric(
        host: View,
        getHint: () -> CharSequence?,
        setHint: (CharSequence) -> Unit,
        style: String
    ) {
        // A null hint stops here, but an empty hint continues.
        val currentHintSeq = getHint() ?: return

        val currentHint = currentHintSeq.toString()
        val cachedBaseHint = host.getTag(R.id.tag_font_script_base_hint) as? CharSequence
        // Example: the base is "设置" and the style is traditional. A current hint of "設置" or "设置"
        // keeps the base. A hint of "Settings", set elsewhere, becomes the new base. An empty hint
        // also keeps the base, so the converted base is shown again.
        val effectiveBaseHint = if (cachedBaseHint == null) {
            host.setTag(R.id.tag_font_script_base_hint, currentHintSeq)
            currentHintSeq
        } else {
            val cachedConverted = transliterateChinese(cachedBaseHint.toString(), style)
            if (currentHint.isEmpty() || currentHint == cachedConverted ||
                currentHint == transliterateChinese(cachedBaseHint.toString(), otherStyle(style))) {
                cachedBaseHint
            } else {
                host.setTag(R.id.tag_font_script_base_hint, currentHintSeq)
                currentHintSeq
            }
        }

        val convertedHint = convertKeepingSpans(effectiveBaseHint, style)
        // Hints are compared as strings, so an unchanged hint is not set again.
        if (getHint()?.toString() != convertedHint.toString()) {
            setHint(convertedHint)
        }
    }

    // 清除视图递归中的脚本基准缓存
    fun clearScriptTags(root: View?) {
        if (root == null) return
        // Clearing both tags makes the next pass treat whatever is displayed then as the original.
        clearTagsRecursively(root)
    }

    private fun clearTagsRecursively(view: View) {
        // 同时清除文本与hint的基准缓存，确保能够重新获取原始内容
        view.setTag(R.id.tag_font_script_base_text, null)
        view.setTag(R.id.tag_font_script_base_hint, null)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                clearTagsRecursively(view.getChildAt(i))
            }
        }
    }

    // 应用样式变更：按缓存基准重新转换
    fun applyStyleChange(root: View?, context: Context) {
        // The style is read fresh on every call, so a change just saved takes effect.
        val style = getSavedStyle(context)
        // Cached bases are kept, so each view is converted from its original text rather than
        // from the text now shown.
        applyToVisibleText(root, style)
    }

    fun applyStyleChangeToActivity(activity: android.app.Activity) {
        // A null window gives a null root, and nothing is converted.
        applyStyleChange(activity.window?.decorView, activity)
    }

    // 对指定根视图下的 TextView 应用目标脚本文本
    fun applyToVisibleText(root: View?, style: String) {
        if (root == null) return
        applyToVisibleTextRecursively(style, root)
    }

    private fun applyToVisibleTextRecursively(style: String, view: View) {
        // 处理TextInputLayout的hint
        if (view is TextInputLayout) {
            applyHintStyleGeneric(view,
                { view.hint },
                { view.hint = it }, style)
        }
        
        // 处理TextView的hint和text
        if (view is TextView) {
            // 对于普通TextView（不在TextInputLayout中），如果有hint属性，也需要处理
            if (view.parent !is TextInputLayout) {
                // A TextView whose direct parent is a TextInputLayout leaves its hint to the
                // TextInputLayout branch.
                applyHintStyleGeneric(view,
                    { view.hint },
                    { view.hint = it }, style)
            }
            
            // Null text is handled as an empty string.
            val currentSeq = view.text ?: ""
            val current = currentSeq.toString()
            val cachedBase = view.getTag(R.id.tag_font_script_base_text) as? CharSequence
            val effectiveBase = if (cachedBase == null) {
                // 首次访问时，将当前文本作为原始内容缓存，保留 Span
                view.setTag(R.id.tag_font_script_base_text, currentSeq)
                currentSeq
            } else {
                // 若当前文本已被外部修改为非转换结果，则覆盖基准
                val cachedConverted = transliterateChinese(cachedBase.toString(), style)
                // The same base rule as for hints applies here. Text matching either script's
                // conversion of the base keeps the base, and anything else replaces it.
                if (current.isEmpty() || current == cachedConverted ||
                    current == transliterateChinese(cachedBase.toString(), otherStyle(style))) cachedBase else {
                    view.setTag(R.id.tag_font_script_base_text, currentSeq)
                    currentSeq
                }
            }
            val converted = convertKeepingSpans(effectiveBase, style)
            // Skipping setText when nothing differs avoids resetting the view, and for EditText it
            // keeps the cursor where it is.
            if (needsTextUpdate(view.text, converted)) {
                if (view is android.widget.EditText) {
                    // 1. 记录当前光标位置
                    var selection = view.selectionStart
                    // 可能 selectionStart 为 -1（未设置），安全处理
                    if (selection < 0) selection = 0
                    // 2. 设置新文本
                    view.setText(converted)
                    // 3. 恢复光标位置（确保不超过新文本长度）
                    val newLength = view.text?.length ?: 0
                    // Example: a cursor at 10 with a new text length of 6 is moved to 6.
                    selection = selection.coerceAtMost(newLength)
                    try {
                        view.setSelection(selection)
                    } catch (e: Exception) {
                        // 设置光标失败时忽略
                    }
                } else {
                    view.setText(converted)
                }
            }
        }
        // Children are visited after the view itself, so the TextView inside a TextInputLayout is
        // reached through this loop.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyToVisibleTextRecursively(style, view.getChildAt(i))
            }
        }
    }

    // 按当前保存样式应用
    fun applySavedStyleToVisibleText(root: View?, context: Context) {
        applyToVisibleText(root, getSavedStyle(context))
    }

    // 便捷：按当前保存样式应用到整棵 Activity 视图
    fun applySavedStyleToActivity(activity: android.app.Activity) {
        // This converts every view under the decor view from its cached base.
        applyStyleChangeToActivity(activity)
    }

    private fun otherStyle(style: String): String =
        if (style == "traditional") "simplified" else "traditional"

    /**
     * An update is needed when the strings differ, or when they match but only the target carries
     * spans. Example: the same string with a styled target and a plain current returns true.
     */
    private fun needsTextUpdate(current: CharSequence?, target: CharSequence): Boolean {
        if (current == null || current.toString() != target.toString()) {
            return true
        }
        val targetHasSpan = target is Spanned && target.getSpans(0, target.length, Any::class.java).isNotEmpty()
        if (!targetHasSpan) {
            return false
        }
        val currentHasSpan = current is Spanned && current.getSpans(0, current.length, Any::class.java).isNotEmpty()
        return !currentHasSpan
    }

    @JvmStatic
    fun setStyledText(textView: TextView?, context: Context, rawText: String?) {
        if (textView == null) return
        val base = rawText ?: ""
        // The tag is overwritten unconditionally, so later passes convert from rawText. A null
        // rawText stores "".
        textView.setTag(R.id.tag_font_script_base_text, base)
        val converted = convertKeepingSpans(base, getSavedStyle(context))
        if (needsTextUpdate(textView.text, converted)) {
            textView.setText(converted)
        }
    }

    @JvmStatic
    fun setStyledText(textView: TextView?, context: Context, rawText: CharSequence?) {
        if (textView == null) return
        val base = rawText ?: ""
        // This overload stores the CharSequence as given, so its spans reach convertKeepingSpans
        // and are copied onto the converted text.
        textView.setTag(R.id.tag_font_script_base_text, base)
        val converted = convertKeepingSpans(base, getSavedStyle(context))
        if (needsTextUpdate(textView.text, converted)) {
            textView.setText(converted)
        }
    }
}
