package com.renvoro.timer.util

import android.content.Context
import android.content.res.Configuration

/**
 * The app's own font size (0.8x–1.3x), kept in "font_scale_prefs"/"font_scale" apart from the
 * system setting. MyFragment's font slider previews and saves it.
 */
object FontScaleUtil {
    private const val FONT_PREFS = "font_scale_prefs"
    private const val KEY_FONT_SCALE = "font_scale"

    /**
     * Sets the font scale of [context]'s resources, so sp sizes resolved from now on (new views,
     * setTextSize in sp) use it.
     */
    fun applyFontScalePreview(context: Context, scale: Float) {
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.fontScale = scale.coerceIn(0.8f, 1.3f)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /** Applies the saved scale (1.0 when none is saved), e.g. before an activity inflates its views. */
    fun applySavedFontScale(context: Context) {
        val scale = context.getSharedPreferences(FONT_PREFS, Context.MODE_PRIVATE).getFloat(KEY_FONT_SCALE, 1.0f)
        applyFontScalePreview(context, scale)
    }
}
