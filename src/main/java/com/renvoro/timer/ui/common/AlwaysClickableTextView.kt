/*
 * Lets a text view report taps while disabled: when the view is off, a finished touch goes to a
 * stored callback instead of the normal touch handling.
 */
package com.renvoro.timer.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView

/**
 * 可在禁用狀態下接收點擊事件的 TextView
 * 
 * 當 TextView 被禁用（isEnabled = false）時，預設不會接收點擊事件。
 * 此自訂 View 透過重寫 onTouchEvent 來攔截所有觸控事件，
 * 即使在禁用狀態下也能偵測到點擊動作。
 */
class AlwaysClickableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    
    private var onDisabledClickListener: (() -> Unit)? = null
    
    /**
     * 設置在禁用狀態下被點擊時的回調
     */
    fun setOnDisabledClickListener(listener: () -> Unit) {
        onDisabledClickListener = listener
    }
    
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 當 View 被禁用時，手動調用點擊回調
        if (!isEnabled && event.action == MotionEvent.ACTION_UP) {
            // Only ACTION_UP calls the callback, so one tap gives one call; the event is consumed
            // even when no listener was set.
            onDisabledClickListener?.invoke()
            return true // 消費事件，防止傳遞到底層 View
        }
        
        // 啟用狀態下使用正常的觸控處理
        return super.onTouchEvent(event)
    }
}
