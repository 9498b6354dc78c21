package com.renvoro.timer.net

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.renvoro.timer.R
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.net.Net.app
import com.renvoro.timer.net.Net.await
import com.renvoro.timer.net.Net.click
import com.renvoro.timer.net.Net.dialogWith
import com.renvoro.timer.net.Net.texts
import com.renvoro.timer.net.Net.type
import com.renvoro.timer.net.Net.view
import com.renvoro.timer.net.Net.waitUntil
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.ui.AboutActivity
import com.renvoro.timer.utils.AdminRoleManager
import com.renvoro.timer.utils.AlarmHistoryManager
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.DeviceBindApi
import com.renvoro.timer.utils.DeviceBindDialog
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.EmailVerificationService
import com.renvoro.timer.utils.GoodReviewWelfareDialog
import com.renvoro.timer.utils.NetworkHelper
import com.renvoro.timer.utils.PaymentDialog
import com.renvoro.timer.utils.PaymentManager
import com.renvoro.timer.utils.SponsorApi
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The server jobs other than email and feedback, through the app's own classes against the running stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private lateinit var deviceId: String
    private val admin = "admin@mail.example" // stubs/server/server.properties: admin_emails

    @Before
    fun setUp() {
        deviceId = Net.start()
    }

    /** FileProvider keeps each authority's paths in a static cache: drop this test app's, which later tests can't use. */
    @After
    fun tearDown() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun about(): AboutActivity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    private fun recordSponsor(amount: Double, way: String): String {
        val order = "LST-T" + System.nanoTime()
        assertTrue(await("sponsor recorded") { var ok = false; SponsorApi.recordSponsor(app, amount, way, order) { ok = it }; ok })
        return order
    }

    @Test
    fun anHttpAddressFallsBackToHttpWhereTheServerHasNoHttps() {
        val reply = """{"success":true}"""
        val url = Net.plainHttpServer("application/json", reply.toByteArray()) + "/api.php"
        assertEquals(200 to reply, NetworkHelper.postJsonAndRead(url, "{}"))
        val (connection, protocol) = NetworkHelper.createConnectionWithHttpsFirst(url)!!
        assertEquals("HTTP" to 200, protocol to connection.responseCode)
        val emailRequest = EmailVerificationService::class.java
            .getDeclaredMethod("handleHttpRequest", String::class.java, JSONObject::class.java).apply { isAccessible = true }
        assertEquals(200 to reply, emailRequest.invoke(EmailVerificationService(app), url, JSONObject()))
    }

    @Test
    fun appStartRegistersTheDevice() {
        (app as RenvoRoTimerApp).initializeApp()
        waitUntil("first install recorded") { DeviceInfoManager(app).isFirstInstallRecorded() }
    }

    @Test
    fun bindingAnInviteeRecordsItAndActivationDialogShowsBoundPrice() {
        val activity = about()
        DeviceBindDialog(activity).show { }
        val dialog = dialogWith(R.id.etDeviceId)
        val invitee = "Pixel 7-" + UUID.randomUUID().toString().take(16) + "-1080x2400"
        type(dialog, R.id.etDeviceId, invitee)
        click(dialog.view(R.id.btnConfirm))
        waitUntil("bound") { !dialog.isShowing }
        assertEquals(DeviceBindApi.BindResult(true, invitee), DeviceBindApi.checkDeviceBind(app, deviceId, forceUserAction = true))

        PaymentDialog(activity).showFromButton { }
        val payment = dialogWith(R.id.tvPrice)
        val price = "¥%.2f".format(listOf(35.0, 40.0, 45.0)[PaymentManager.getInstance(app).getUserType().coerceIn(0, 2)])
        waitUntil("bound price shown") { payment.view<TextView>(R.id.tvPrice).text.toString() == price }
        assertEquals("绑定设备特价", payment.view<TextView>(R.id.tvDiscountTag).text.toString())
    }

    @Test
    fun sponsorLedgerShowsWhatWasRecorded() {
        val order = recordSponsor(12.5, "支付宝支付")
        val card = Net.myTabCard()
        waitUntil("sponsoring switched on") { AppUpdateChecker.isSponsorEnabledCached(app) }
        click(card.findViewById(R.id.sponsor_item))
        val sponsor = dialogWith(R.id.cardSponsorInfo)
        waitUntil("history shown") { texts(sponsor.window!!.decorView).any { "12.5" in it } }
        click(sponsor.view(R.id.cardSponsorInfo))
        val ledger = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(ledger.toString(), "累计赞助：¥12.50" in ledger)
        assertTrue(ledger.toString(), ledger.any { "支付宝支付  ¥12.50" in it && order in it })
    }

    @Test
    fun adminRoleOpensSponsorThanksList() {
        recordSponsor(3.0, "微信支付")
        assertFalse(await("role checked") { AdminRoleManager.forceRefresh(app, "someone@mail.example") })
        assertTrue(await("role checked") { AdminRoleManager.forceRefresh(app, admin) })
        assertTrue(AdminRoleManager.isAdminCached(app))

        val card = Net.myTabCard()
        click(card.findViewById(R.id.sponsor_item))
        click(dialogWith(R.id.rowSponsorThanksList).view(R.id.rowSponsorThanksList))
        waitUntil("thanks list shown") { texts(ShadowDialog.getLatestDialog().window!!.decorView).any { deviceId in it } }
    }

    @Test
    fun adminPaymentCheckLogsTodaysPaymentsFromTheServer() {
        val order = recordSponsor(6.6, "微信支付")
        app.getSharedPreferences("email_registration", Context.MODE_PRIVATE).edit()
            .putBoolean("email_registered", true).putString("registered_email", admin).commit()
        assertTrue(await("role checked") { AdminRoleManager.forceRefresh(app, admin) })

        val played = mutableListOf<String>()
        ShadowMediaPlayer.setMediaInfoProvider {
            played += DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(it) as String
            ShadowMediaPlayer.MediaInfo(50, 0)
        }
        app.sendBroadcast(Intent("com.renvoro.timer.ACTION_ADMIN_PAYMENT_CHECK").setPackage(app.packageName))
        Net.idle()
        val started = generateSequence { shadowOf(app as Application).nextStartedService }.first { it.action == "ACTION_CHECK_ADMIN_SUMMARY" }
        val service = Robolectric.buildService(UnifiedTimerService::class.java, started).create().startCommand(0, 1)
        waitUntil("payment logged") { AlarmHistoryManager.hasPaymentRecordForToday(app, order) }
        assertTrue(AlarmHistoryManager.getTodayBroadcastTotals(app).first >= 6.6)
        waitUntil("announced") { played.any { it.endsWith("/wxsk.wav") } } // "微信收款…元"
        service.destroy()
    }

    @Test
    fun userDataPushedIsPulledBackAndNeverPaid() {
        val pm = PaymentManager.getInstance(app)
        pm.getSharedPreferences().edit().putInt("login_count", 7).commit()
        pm.syncLocalDataToRemote(force = true)
        waitUntil("pushed") { pm.getSharedPreferences().getLong("last_sync_time", 0L) > 0L }

        pm.getSharedPreferences().edit().clear().commit() // as after a reinstall
        assertTrue(await("pulled") { pm.syncRemoteDataToLocal(deviceId) })
        assertEquals(7, pm.getLoginCount())
        assertFalse(pm.isPaid())
    }

    @Test
    fun updateCheckShowsTheServersVersion() {
        val about = about()
        click(about.findViewById(R.id.check_update_item))
        waitUntil("checked") { ShadowToast.getTextOfLatestToast() == "请前往应用商店或星河官网进行更新" }
        assertEquals("有新版本1.0.1可更新", about.findViewById<TextView>(R.id.tv_update_available).text.toString())
        assertTrue(AppUpdateChecker.isPaymentRequiredCached(app))
        assertTrue(AppUpdateChecker.isGoodReviewWelfareEnabledCached(app))
    }

    @Test
    fun activationTransferIsRefusedByTheLicenceServer() {
        val about = about()
        click(about.findViewById(R.id.activation_transfer_item))
        val dialog = dialogWith(R.id.etOrderNo)
        type(dialog, R.id.etDeviceId1, "Pixel 7-0123456789abcdef-1080x2400")
        type(dialog, R.id.etOrderNo, "LST-T202401011200-R1234")
        click(dialog.view(R.id.btnConfirm))
        waitUntil("refused") { ShadowToast.getTextOfLatestToast() == "激活服务不可用，请求已被拒绝" }
        assertFalse(PaymentManager.getInstance(app).isPaid())
        assertTrue(dialog.view<TextView>(R.id.btnConfirm).isEnabled)
    }

    @Test
    fun goodReviewScreenshotIsUploadedAndPreviewedFromTheServer() {
        val png = File(app.getExternalFilesDir("timer"), "review.png")
        val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        Random(1).let { r -> for (x in 0 until 160) for (y in 0 until 120) image.setRGB(x, y, r.nextInt()) }
        ImageIO.write(image, "png", png)
        val activity = about()
        GoodReviewWelfareDialog(activity).show { }
        val dialog = dialogWith(R.id.tvUploadHint)
        click(dialog.view(R.id.btnConfirm))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val uri = FileProvider.getUriForFile(app, "com.renvoro.timer.fileprovider", png)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() } // no file descriptors here
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil("uploaded") { dialog.view<TextView>(R.id.tvUploadHint).text.toString() == "好评截图已成功上传" }

        click(dialog.view(R.id.etDeviceId))
        val preview = dialogWith(R.id.ivPreview).view<ImageView>(R.id.ivPreview)
        waitUntil("previewed") { preview.drawable is BitmapDrawable }
        assertEquals(160, (preview.drawable as BitmapDrawable).bitmap.width)
    }
}
