/*
 * Reports the user's registered email through a callback, fetching user data over the network only
 * when neither local storage nor the launch sync has provided it. A shared launch-sync guard lets
 * only one caller start that fetch. Short-circuit results reach the callback on the caller's
 * thread, while fetched results are posted to Main.
 */
package com.renvoro.timer.utils

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 邮箱等用户身份同步：**仅**在启动数据同步尚未完成且本地没有已注册邮箱时，
 * 才用独立 IO 拉取用户数据。
 */
object UserDataSyncer {
    private const val TAG = "UserDataSyncer"

    fun syncEmailFromServer(context: Context, onComplete: (success: Boolean, email: String?) -> Unit) {
        val prefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
        val localEmail = prefs.getString("registered_email", null)?.trim().orEmpty()
        // The flag alone is not enough: a registered flag with a blank stored email counts as not
        // registered.
        val localOk = prefs.getBoolean("email_registered", false) && localEmail.isNotEmpty()

        if (PersonalInfoNetworkGuard.isLaunchDataSyncDone() || localOk) {
            LogUtils.d(TAG, "跳过邮箱网络同步（已由启动合并拉取或本地已有）")
            onComplete(localOk, localEmail.ifEmpty { null })
            return
        }
        // If another caller already holds the guard, this one reports failure at once instead of
        // waiting.
        if (!PersonalInfoNetworkGuard.tryAcquireLaunchDataSync()) {
            onComplete(false, localEmail.ifEmpty { null })
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            var ok = false
            try {
                ok = PaymentManager.getInstance(context.applicationContext)
                    .pullUserDataFromServerForEmailSync()
            } catch (e: Exception) {
                LogUtils.e(TAG, "邮箱同步失败: ${e.message}", e)
            }
            if (ok) {
                // Only a successful pull marks the data as transmitted.
                PersonalInfoNetworkGuard.markTransmitted(context, "get_user_data_launch")
            }
            // The email is read again after the pull and, unlike localEmail, is neither trimmed
            // nor blank-checked.
            val email = prefs.getString("registered_email", null)
            withContext(Dispatchers.Main) {
                onComplete(ok, email)
            }
        }
    }
}
