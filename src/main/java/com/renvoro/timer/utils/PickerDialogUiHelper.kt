/*
 * Builds a square icon button for picker dialog headers: 40dp on each side with 8dp padding. It
 * uses the theme's borderless selectable background for press feedback when the theme defines one.
 * Its RelativeLayout params center it vertically, so it is meant to be added to a RelativeLayout.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat

/**
 * 选择器对话框：头部图标按钮样式
 */
object PickerDialogUiHelper {

    fun createHeaderIconButton(
        context: Context,
        iconRes: Int,
        contentDescription: CharSequence,
    ): ImageButton {
        // Converts dp to px by screen density and truncates the result. At density 2.75 the button
        // is 110 px and the padding is 22 px.
        val sizePx = (40 * context.resources.displayMetrics.density).toInt()
        val paddingPx = (8 * context.resources.displayMetrics.density).toInt()
        val pressedBackground: Drawable? = run {
            val tv = TypedValue()
            if (context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless,
                    tv,
                    true
                )
            ) {
                ContextCompat.getDrawable(context, tv.resourceId)
            } else {
                null
            }
        }
        return ImageButton(context).apply {
            setImageResource(iconRes)
            this.contentDescription = contentDescription
            background = pressedBackground
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            layoutParams = RelativeLayout.LayoutParams(sizePx, sizePx).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }
    }
}
