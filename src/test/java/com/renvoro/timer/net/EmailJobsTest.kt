package com.renvoro.timer.net

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.renvoro.stubserver.AppServer
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.R
import com.renvoro.timer.net.Net.click
import com.renvoro.timer.net.Net.dialogWith
import com.renvoro.timer.net.Net.texts
import com.renvoro.timer.net.Net.type
import com.renvoro.timer.net.Net.view
import com.renvoro.timer.net.Net.waitUntil
import com.renvoro.timer.ui.AboutActivity
import com.renvoro.timer.utils.EmailRegisterDialog
import com.renvoro.timer.utils.PaymentManager
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Email binding, unbinding, the device list by email and feedback, against the running server stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmailJobsTest {
    private lateinit var deviceId: String
    private val email = "u" + UUID.randomUUID().toString().take(8) + "@mail.example"

    @Before
    fun setUp() {
        deviceId = Net.start()
    }

    /** In the open email dialog: asks for a code, waits for the stand-in to "mail" it; returns the code. */
    private fun requestCode(dialog: Dialog, emailField: Int? = R.id.etEmail): String {
        emailField?.let { type(dialog, it, email) }
        click(dialog.view(R.id.btnGetCode))
        waitUntil("code sent") { ShadowToast.getTextOfLatestToast() == "验证码已发送至邮箱" }
        return AppServer.emailCode(email)
    }

    private fun enterCode(dialog: Dialog, code: String, button: Int) {
        type(dialog, R.id.etVerifyCode, code)
        click(dialog.view(button))
    }

    /** Binds [email] through the email dialog that is showing. */
    private fun bindInDialog() {
        val dialog = dialogWith(R.id.etEmail)
        enterCode(dialog, requestCode(dialog), R.id.btnRegister)
        waitUntil("bound") { !dialog.isShowing }
    }

    @Test
    fun bindingEmailFromCardSendsCodeRefusesWrongCodeAndShowsEmail() {
        val card = Net.myTabCard()
        click(card.findViewById(R.id.ll_bind_email))
        val dialog = dialogWith(R.id.etEmail)
        val code = requestCode(dialog)

        enterCode(dialog, "%04d".format((code.toInt() + 1) % 10000), R.id.btnRegister)
        val error = dialog.view<TextView>(R.id.tvError)
        waitUntil("wrong code refused") { error.visibility == View.VISIBLE }
        assertEquals("验证码错误或已过期，请重新获取", error.text.toString())
        assertNull(EmailRegisterDialog.getRegisteredEmail(Net.app))

        enterCode(dialog, code, R.id.btnRegister)
        waitUntil("bound") { !dialog.isShowing }
        assertEquals(email, EmailRegisterDialog.getRegisteredEmail(Net.app))
        assertEquals("绑定邮箱: $email", card.findViewById<TextView>(R.id.tv_bind_email).text.toString())
    }

    @Test
    fun boundEmailListsThisDeviceFromCard() {
        val card = Net.myTabCard()
        click(card.findViewById(R.id.ll_bind_email))
        bindInDialog()

        click(card.findViewById(R.id.ll_bind_email))
        val list = ShadowDialog.getLatestDialog()
        waitUntil("device listed") { deviceId in texts(list.window!!.decorView) }
        assertTrue(texts(list.window!!.decorView).any { email in it })
    }

    @Test
    fun aDeviceListTheServerRefusesShowsTheLoadErrorNotAnEmptyList() {
        Net.app.getSharedPreferences("email_registration", Context.MODE_PRIVATE).edit()
            .putBoolean("email_registered", true).putString("registered_email", "not-an-email").commit()
        val card = Net.myTabCard()
        click(card.findViewById(R.id.ll_bind_email))
        val list = ShadowDialog.getLatestDialog()
        waitUntil("load error shown") { "加载失败，请稍后重试" in texts(list.window!!.decorView) }
    }

    @Test
    fun unbindingFromAboutClearsEmailOnServerAndDevice() {
        val card = Net.myTabCard()
        click(card.findViewById(R.id.ll_bind_email))
        bindInDialog()

        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        click(about.findViewById(R.id.email_bind_item))
        val dialog = dialogWith(R.id.btnUnbind)
        assertTrue(texts(dialog.window!!.decorView).any { email in it })
        enterCode(dialog, requestCode(dialog, emailField = null), R.id.btnUnbind)
        waitUntil("unbound") { !dialog.isShowing }
        assertFalse(EmailRegisterDialog.isEmailRegistered(Net.app))
        assertEquals("未绑定", about.findViewById<TextView>(R.id.tv_bound_email_status).text.toString())
    }

    @Test
    fun anEmailBoundOnTheServerShowsAfterASecondStart() {
        val card = Net.myTabCard()
        click(card.findViewById(R.id.ll_bind_email))
        bindInDialog()
        // a later start of an install that holds no email but has synced with the server before
        Net.app.getSharedPreferences("email_registration", Context.MODE_PRIVATE).edit().clear().commit()
        PaymentManager.getInstance(Net.app).getSharedPreferences().edit().putBoolean("has_synced_from_remote", true).commit()
        (Net.app as RenvoRoTimerApp).initializeApp()

        waitUntil("email refreshed") { EmailRegisterDialog.getRegisteredEmail(Net.app) == email }
        assertEquals("绑定邮箱: $email", Net.myTabCard().findViewById<TextView>(R.id.tv_bind_email).text.toString())
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals(email, about.findViewById<TextView>(R.id.tv_bound_email_status).text.toString())
    }

    @Test
    fun feedbackTypedUnderTheTraditionalScriptCanBeSubmitted() {
        val card = Net.myTabCard()
        click(card.findViewById(R.id.ll_bind_email))
        bindInDialog()
        Net.app.getSharedPreferences("font_scale_prefs", Context.MODE_PRIVATE).edit().putString("font_chinese_style", "traditional").commit()
        click(card.findViewById(R.id.feedback_item))
        val edit = card.findViewById<TextInputEditText>(R.id.feedback_edit)
        edit.setText("报时声音偶尔偏小")
        assertEquals("報時聲音偶爾偏小", edit.text.toString())
        assertTrue(card.findViewById<View>(R.id.submit_feedback_btn).isEnabled)
    }

    @Test
    fun feedbackAsksForEmailFirstThenIsStoredByServer() {
        val card = Net.myTabCard()
        click(card.findViewById(R.id.feedback_item))
        val content = "报时声音偶尔偏小 " + UUID.randomUUID()
        card.findViewById<TextInputEditText>(R.id.feedback_edit).setText(content)
        click(card.findViewById(R.id.submit_feedback_btn))
        bindInDialog()

        waitUntil("feedback stored") { AppServer.feedback().any { it["content"] == content } }
        val stored = AppServer.feedback().last { it["content"] == content }
        assertEquals(deviceId, stored["device_id"])
        assertEquals(email, stored["contact"])
        waitUntil("success shown") { ShadowToast.getTextOfLatestToast() == "留言提交成功，感谢您的反馈！" }
    }
}
