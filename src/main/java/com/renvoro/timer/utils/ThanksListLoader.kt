/*
 * Checks eligibility before showing the sponsor thanks list. Admins skip the check; anyone else
 * needs a positive ledger total, or a toast explains why. It then fetches the list rows and this
 * device's ID and opens SponsorThanksListDialog.
 */
package com.renvoro.timer.utils

import android.widget.Toast
import com.renvoro.timer.ui.dialog.SponsorThanksListDialog

/**
 * 异步完成资格校验，再展示赞助致谢名单。
 */
internal class ThanksListLoader(
    private val dialog: SponsorDialog,
) {
    suspend fun load() {
        // 管理员跳过赞助金额校验；读取失败时按非管理员处理
        val isAdmin =
            try {
                val appCtx = dialog.context.applicationContext
                AdminRoleManager.isAdminCached(appCtx)
            } catch (_: Exception) {
                false
            }
        if (!isAdmin) {
            val snap = SponsorApi.fetchSponsorLedger(dialog.context)
            // A total of exactly 0.0 or a negative total stops here, and the list is not fetched.
            if (snap.totalAmount <= 0.0) {
                Toast.makeText(
                    dialog.context,
                    dialog.convertChineseScript("进行赞助后才可被列入致谢名单"),
                    Toast.LENGTH_SHORT,
                ).show()
                return
            }
        }
        val rows = SponsorApi.fetchSponsorThanksList(dialog.context)
        val localId = DeviceInfoManager(dialog.context).getDeviceId()
        // Only creating and showing the list dialog is guarded; exceptions from the fetches above
        // reach the caller.
        try {
            SponsorThanksListDialog(dialog.context, rows, localId).show()
        } catch (e: Exception) {
            LogUtils.e("SponsorDialog", "打开赞助致谢名单失败", e)
            Toast.makeText(
                dialog.context,
                dialog.convertChineseScript("无法打开赞助致谢名单"),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
