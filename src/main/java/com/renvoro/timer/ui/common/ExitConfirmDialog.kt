/*
 * Shows a confirm dialog that cannot be cancelled and offers two choices. Reconsider dismisses it,
 * tells the listener, and opens a privacy policy dialog, passing on the privacy listener if one
 * was set. Exit tells the listener, dismisses, finishes the activity and ends the process. Both
 * listeners are plain fields that are not saved, so a recreated dialog starts without them.
 */
package com.renvoro.timer.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import kotlin.system.exitProcess

class ExitConfirmDialog : DialogFragment() {
    
    private var exitConfirmListener: ExitConfirmListener? = null
    private var privacyPolicyListener: PrivacyPolicyDialog.PrivacyPolicyListener? = null

    companion object {
        const val TAG = "ExitConfirmDialog"
        
        fun newInstance(): ExitConfirmDialog {
            return ExitConfirmDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
        // Back presses and outside taps cannot close it, so the user must pick one of the two
        // buttons.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_exit_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnReconsider = view.findViewById<MaterialButton>(R.id.btn_reconsider)
        val btnExit = view.findViewById<MaterialButton>(R.id.btn_exit)

        // Reconsider Button: Dismiss this dialog and open Privacy Policy Dialog
        btnReconsider.setOnClickListener {
            // Uses the activity's manager rather than this fragment's own, so the privacy dialog
            // is shown by the activity after this dialog goes away.
            val parentFragmentManager = requireActivity().supportFragmentManager
            dismiss()
            exitConfirmListener?.onReconsider() // Notify listener about reconsideration

            val privacyDialog = PrivacyPolicyDialog.newInstance()
            privacyPolicyListener?.let {
                privacyDialog.setPrivacyPolicyListener(it)
            }
            privacyDialog.show(parentFragmentManager, "PrivacyPolicyDialog")
        }

        // Exit Button: Exit the application immediately
        btnExit.setOnClickListener {
            // The listener runs first, because exitProcess(0) below ends the process at once.
            exitConfirmListener?.onConfirmExit()
            dismiss()
            
            requireActivity().finish()
            
            // Force exit the process
            exitProcess(0)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            val screenWidth = resources.displayMetrics.widthPixels
            // The dialog is 80% of the screen width, so a 1080 px screen gives 864 px; its height
            // wraps the content.
            val dialogWidth = (screenWidth * 0.8).toInt()
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Applies ChineseScriptUtil's saved style to the window's views; any exception is dropped,
        // so the dialog still shows.
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog?.window?.decorView, requireContext())
        } catch (ignored: Exception) {
        }
    }

    fun setExitConfirmListener(listener: ExitConfirmListener) {
        this.exitConfirmListener = listener
    }
    
    /**
     * Unlike the exit listener setter, this one accepts null, so a caller can clear it; it is only
     * handed on to the privacy dialog.
     */
    fun setPrivacyPolicyListener(listener: PrivacyPolicyDialog.PrivacyPolicyListener?) {
        this.privacyPolicyListener = listener
    }

    interface ExitConfirmListener {
        /**
         * Called when the user clicks "Exit". The application will terminate afterward.
         */
        fun onConfirmExit()
        
        /**
         * Called when the user clicks "Reconsider". The dialog will be dismissed.
         */
        fun onReconsider()
    }
}
