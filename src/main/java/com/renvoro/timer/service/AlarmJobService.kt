/*
 * Runs when JobScheduler fires this job and, if the stored privacy-policy consent is present,
 * starts UnifiedTimerService in the foreground with action ALARM_TRIGGERED. Before starting it,
 * the job reads the wall-clock minute, second and millisecond. It then tags the intent with
 * EXACT_TIME_POINT and a PRECISION_LEVEL of HIGH, MEDIUM or LOW. Every path calls jobFinished and
 * returns false, so no work stays pending after onStartJob.
 */
package com.renvoro.timer.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent

import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.utils.LogUtils

import java.util.Calendar

/**
 * 报时任务的JobService实现
 * 用作备用机制，由JobScheduler触发后启动主报时服务
 * 支持精确时间点检测，在整点或半点标记精度级别
 */
class AlarmJobService : JobService() {
    
    private val TAG = "AlarmJobService"
    
    /**
     * 实现onStartJob方法，在JobScheduler调用时触发
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        LogUtils.d(TAG, "报时任务JobService启动")

        // 隐私合规门禁：未同意用户协议与隐私政策，不启动主报时服务
        if (!RenvoRoTimerApp.readPrivacyPolicyAgreedFromStorage(this)) {
            LogUtils.d(TAG, "用户未同意隐私政策，不启动报时服务")
            // Without consent the job ends here and no service is started; passing false to
            // jobFinished asks for no reschedule.
            jobFinished(params, false)
            return false
        }

        val calendar = Calendar.getInstance()
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)
        val millisecond = calendar.get(Calendar.MILLISECOND)
        
        // 检查是否为精确整点/半点，或在整点/半点附近（0-30秒范围内）
        val isPreciseTimePoint = (minute == 0 || minute == 30) && second == 0 && millisecond < 500
        // This includes second 30 itself, and it is also true in every HIGH case, which is why the
        // when checks the precise case first. Example: 12:30:00.200 is HIGH, 12:30:00.700 is
        // MEDIUM and 12:30:31 is LOW.
        val isNearTimePoint = (minute == 0 || minute == 30) && second <= 30
        
        // 准备基本Intent
        val mainServiceIntent = Intent(this, UnifiedTimerService::class.java).apply {
            action = "ALARM_TRIGGERED"
        }
        
        // 设置精确时间点标记，告知主服务当前时间点的精度
        when {
            isPreciseTimePoint -> {
                mainServiceIntent.putExtra("EXACT_TIME_POINT", true)
                mainServiceIntent.putExtra("PRECISION_LEVEL", "HIGH")
                LogUtils.d(TAG, "当前时间是精确${if (minute == 0) "整点" else "半点"}(${second}秒${millisecond}毫秒)，标记为高精度时间点")
            }
            isNearTimePoint -> {
                mainServiceIntent.putExtra("EXACT_TIME_POINT", true)
                mainServiceIntent.putExtra("PRECISION_LEVEL", "MEDIUM")
                LogUtils.d(TAG, "当前时间接近${if (minute == 0) "整点" else "半点"}(${second}秒)，标记为中等精度时间点")
            }
            else -> {
                // LOW still starts the service; only the extras differ.
                mainServiceIntent.putExtra("EXACT_TIME_POINT", false)
                mainServiceIntent.putExtra("PRECISION_LEVEL", "LOW")
                LogUtils.d(TAG, "当前时间非整点或半点的0-30秒内(${minute}分${second}秒)，使用备用检查机制")
            }
        }
        
        try {
            // 以前台服务方式启动主服务
            startForegroundService(mainServiceIntent)
            LogUtils.d(TAG, "使用startForegroundService启动主服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "启动主服务失败: ${e.message}")
        }
        
        // 告知系统此任务已完成，释放资源
        jobFinished(params, false)
        
        // 返回false表示任务已处理完成，应用不需要持续执行
        return false
    }
    
    /**
     * 实现onStopJob方法，在JobScheduler取消作业时触发
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        LogUtils.d(TAG, "报时任务JobService被系统停止")
        
        // 返回false表示不需要重新调度
        return false
    }
}
