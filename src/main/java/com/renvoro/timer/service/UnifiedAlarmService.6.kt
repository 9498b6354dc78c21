package com.renvoro.timer.service

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.data.model.TimeFormat
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@AndroidEntryPoint
class UnifiedAlarmService : Hilt_UnifiedAlarmService() {

    /**
     * Must be assigned before speakTimeAtPoint runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var audioManager: AudioManager

    internal var currentSettings: AlarmSettings? = null
    internal var isAlarmScheduled = false
    internal var targetAlarmTime: Long = 0L
    private var mediaPlayer: MediaPlayer? = null

    // 保存当前用于TTS播放的音量值，0.0到1.0之间
    private var ttsVolume: Float = 1.0f

    // 原始闹钟音量
    private var originalVolume: Int = 0


    // 添加用于线程同步的对象
    private val speakMutex = Object()

    /**
     * Read and written only under speakMutex. While it is true, a new announcement is dropped, not
     * queued. This method resets it only when an exception is caught.
     */
    private var isSpeaking = false  // 添加播放状态标记

    /**
     * Guards the scheduling state. The whole decide-and-schedule step runs while it is held, so
     * nothing inside that block may suspend. getUserStatus is therefore called before the lock is
     * taken.
     */
    internal val scheduleMutex = Object()



    // 保存下次报时时间的文本
    internal var nextAlarmTimeText: String = ""

    private val TAG = ""


    /**
     * 高优先级计算请求标志
     */
    private val highPriorityCalculationRequested = AtomicBoolean(false)

    /**
     * 计算任务ID计数器及当前计算任务的ID
     */
    private val calculationTaskIdCounter = AtomicInteger(0)
    private var currentCalculationTaskId: Int = 0

    /**
     * 安排下一次报时
     * 根据设置安排下一次报时闹钟
     * 使用同步块和标志避免重复计算
     */
    internal suspend fun scheduleNextAlarm(settings: AlarmSettings, isHighPriority: Boolean) {
        
        // 如果是高优先级调用，生成新的任务ID并标记
        if (isHighPriority) {
            // 生成新的任务ID
            val taskId = calculationTaskIdCounter.incrementAndGet()
            // Assigned outside scheduleMutex. It holds the ID most recently handed out to a
            // high-priority call.
            currentCalculationTaskId = taskId
            
            // 标记收到高优先级计算请求
            highPriorityCalculationRequested.set(true)
            
            Log.d(TAG, "收到高优先级报时安排请求，任务ID:$taskId")
        }
        
        // 获取用户状态
        val (isPremium, isTrialActive, isLimitedUser) = getUserStatus()
        
        // 使用更细粒度的同步锁
        synchronized(scheduleMutex) {
            // 检查是否已经安排了下一次报时
            if (isHighPriority) {
                // 高优先级任务可以覆盖之前的安排
                // 重置高优先级请求标志
                highPriorityCalculationRequested.set(false)
            } else if (isAlarmScheduled && !highPriorityCalculationRequested.get()) {
                // 低优先级任务在没有高优先级任务请求时，如果已经安排过则跳过
                Log.d(TAG, "下一次报时任务已经安排过，忽略重复请求")
                // A high-priority caller raises the flag before it waits for the lock. A
                // low-priority call that gets the lock in between therefore recomputes instead of
                // skipping. Only the high-priority caller clears the flag again.
                return
            }
            
            // 如果是限制用户，直接安排到指定时间点
            if (isLimitedUser) {
                // Limited users always get the fixed time points below, whatever
                // settings.alarmType says. The return at the end of this branch skips the
                // normal-user logic.
                val calendar = Calendar.getInstance()
                // Hour and minute are read before any day is added, so the search compares against
                // the current time of day.
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)

            // 限制用户可用的报时时间点
            val limitedTimePoints = listOf(
                6 to 0, 6 to 30, 7 to 0, 7 to 30, // 6:00, 6:30, 7:00, 7:30
                12 to 0, // 12:00
                18 to 0, 19 to 0, 20 to 0 // 18点、19点、20点
            )

            // 找到最近的有效时间点
            var nextTimePoint: Pair<Int, Int>? = null
            for (timePoint in limitedTimePoints) {
                val (hour, minute) = timePoint
                // The list is in ascending order and the test is strictly later, so the first
                // match is the next point. At 12:15 this picks 18:00. At exactly 7:00 it picks
                // 7:30, not 7:00.
                if (hour > currentHour || (hour == currentHour && minute > currentMinute)) {
                    nextTimePoint = timePoint
                    break
                }
            }

                // 如果没有找到有效时间点，从第一个开始
                if (nextTimePoint == null) {
                    // No later point today, for example at 20:00 or later. Wrap to the first
                    // point, 6:00, on the following day.
                    nextTimePoint = limitedTimePoints[0]
                    // Adding to DAY_OF_MONTH rolls over month and year ends.
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                }

                val (hour, minute) = nextTimePoint
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                // Clearing seconds and milliseconds makes the target land exactly on the minute,
                // not at the current second offset.
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                // 设置目标时间
                this.targetAlarmTime = calendar.timeInMillis

                // 获取下次报时时间文本用于通知
                nextAlarmTimeText = getNextAlarmTimeText(this.targetAlarmTime)
                
                // 保存目标时间到SharedPreferences
                saveAlarmTimeToPrefs()
                
                // 创建带有目标时间的通知
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notification = createAlarmNotification()
                // Every path posts with id 1, so each update replaces the earlier notification
                // instead of adding another.
                notificationManager.notify(1, notification)

                // 使用AlarmManager安排精确闹钟
                scheduleWithAlarmManager(this.targetAlarmTime)
                
                // 启动精确时间检查
                startPreciseTimeCheck()

                // 保存当前设置
                currentSettings = settings

                // The minute is zero-padded, so 6:00 is logged as 6:00, not 6:0.
                Log.i(TAG, "已为限制用户安排下一次报时，时间：${Date(targetAlarmTime)}，下一个报时时间点：$hour:${"%02d".format(minute)}")
                return
            }

            // 正常用户的报时安排逻辑
        // 获取当前时间
        val calendar = Calendar.getInstance()
        val currentMinute = calendar.get(Calendar.MINUTE)
        val currentSecond = calendar.get(Calendar.SECOND)

        // 根据报时类型设置下一次报时时间
        when (settings.alarmType) {
            AlarmType.HOURLY -> {
                Log.d(TAG, "安排整点报时")
                // 设置为下一个整点时间
                calendar.add(Calendar.HOUR_OF_DAY, 1) // 设置为下一个小时
                calendar.set(Calendar.MINUTE, 0) // 设置为整点（0分）
                calendar.set(Calendar.SECOND, 0) // 秒设置为0
                calendar.set(Calendar.MILLISECOND, 0) // 毫秒设置为0
                
                // 设置目标闹钟时间
                targetAlarmTime = calendar.timeInMillis
                
                // 计算距离下次报时的时间
                val timeToAlarm = targetAlarmTime - System.currentTimeMillis()
                
                // 获取下次报时时间文本用于通知
                nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)
                
                // 保存目标时间到SharedPreferences
                saveAlarmTimeToPrefs()
                
                // 创建带有目标时间的通知
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notification = createAlarmNotification()
                notificationManager.notify(1, notification)
                
                // 使用AlarmManager安排精确闹钟
                scheduleWithAlarmManager(targetAlarmTime)
                
                // 启动精确时间检查
                startPreciseTimeCheck()
                
                // 保存当前设置
                currentSettings = settings
                
                Log.i(TAG, "已安排下一次整点报时，时间：${Date(targetAlarmTime)}，并启动精确时间检查")
            }

            AlarmType.HALF_HOUR -> {
                // 设置为下一个半点或整点时间
                if (currentMinute < 30) {
                    // 当前分钟小于30，设置为本小时的30分
                    calendar.set(Calendar.MINUTE, 30)
                } else {
                    // 当前分钟大于等于30，设置为下一个小时的0分
                    calendar.add(Calendar.HOUR_OF_DAY, 1) // 设置为下一个小时
                    calendar.set(Calendar.MINUTE, 0) // 设置为整点（0分）
                }
                calendar.set(Calendar.SECOND, 0) // 秒设置为0
                calendar.set(Calendar.MILLISECOND, 0) // 毫秒设置为0
                
                // 设置目标闹钟时间
                targetAlarmTime = calendar.timeInMillis
                
                // 计算距离下次报时的时间
                val timeToAlarm = targetAlarmTime - System.currentTimeMillis()
                
                // 获取下次报时时间文本用于通知
                nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)

                // 保存目标时间到SharedPreferences
                saveAlarmTimeToPrefs()

                // 创建带有目标时间的通知
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notification = createAlarmNotification()
                notificationManager.notify(1, notification)

                // 使用AlarmManager安排精确闹钟
                scheduleWithAlarmManager(targetAlarmTime)
                
                // 启动精确时间检查
                startPreciseTimeCheck()
                
                // 保存当前设置
                currentSettings = settings
                
                Log.i(TAG, "已安排下一次半小时报时，时间：${Date(targetAlarmTime)}，并启动精确时间检查")
            }

            // This branch sets neither targetAlarmTime nor currentSettings itself. The
            // notification is built only after handleCustomTimes returns.
            AlarmType.CUSTOM -> {
                Log.d(TAG, "安排自定义报时")
                // 使用自定义时间点处理下次报时
                handleCustomTimes(settings.customTimes)

                // 创建带有下次报时文本的通知
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notification = createAlarmNotification()
                notificationManager.notify(1, notification)
            }
        }
    }
    }

    /**
     * 在指定的时间点播报时间
     */
    private fun speakTimeAtPoint(
        calendar: Calendar,
        timeFormat: TimeFormat,
        is24HourFormat: Boolean,
        announceBatteryInfo: Boolean
    ) {
        synchronized(speakMutex) {
            // 检查是否已经在播放
            if (isSpeaking) {
                Log.d(TAG, "已有语音正在播放，忽略重复请求")
                return
            }

            // Set before playback starts, so a second call arriving during the long setup below is
            // also rejected.
            isSpeaking = true  // 设置播放状态为true

            // 获取通知管理器并更新通知
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = createAlarmNotification()
            notificationManager.notify(1, notification)

            // 释放已有的MediaPlayer
            mediaPlayer?.stop()
            // Any previous player is released before a new sequence starts, so two players never
            // overlap.
            mediaPlayer?.release()
            mediaPlayer = null

            try {
                // 保存原始音量 - 只有在未保存过时才保存
                if (originalVolume <= 0) {
                    // Saved only while the stored value is 0 or less. The first observed alarm
                    // volume survives repeated announcements that change the stream volume. If
                    // that first reading is 0, it is read again next time.
                    originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
                    Log.d(TAG, "首次保存原始闹钟音量: $originalVolume")
                }

                // 检查是否有其他媒体正在播放
                val isOtherMediaPlaying = isOtherMediaPlaying()
                // Other media is lowered only when something is already playing. The alarm stream
                // is set regardless.
                if (isOtherMediaPlaying) {
                    // 降低其他媒体音频流的音量
                    adjustMediaVolume()
                    Log.d(TAG, "检测到有其他媒体播放，已将媒体音量降低")
                } else {
                    Log.d(TAG, "无其他媒体播放，原始闹钟音量: $originalVolume")
                }

                // 设置当前音量
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                // ttsVolume (0.0 to 1.0) is scaled to the stream's range and truncated. A maximum
                // of 7 at 0.5 gives 3.
                val newVolume = (maxVolume * ttsVolume).toInt()
                // Flags 0 means no volume UI is shown and no sound is played for the change.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, newVolume, 0)

                // 确定语音文件播放顺序并播放
                val voiceFiles = ArrayList<String>()

                // 1. 根据时间格式类型播放基础话术
                when (timeFormat) {
                    TimeFormat.FULL -> {
                        // 完整时间格式: timenow.wav + 日期文件 + 时间文件
                        val currentYear = calendar.get(Calendar.YEAR)
                        // Calendar.MONTH counts from 0, so January becomes 1.
                        val month = calendar.get(Calendar.MONTH) + 1  // 从0开始的，需要+1
                        val day = calendar.get(Calendar.DAY_OF_MONTH)
                        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)

                        // 星期映射：Calendar.SUNDAY = 1，转换为 1-7 (星期一到星期日)
                        val weekDay = when (dayOfWeek) {
                            // Calendar starts the week at Sunday = 1. The voice files number
                            // Monday as 1 and Sunday as 7.
                            Calendar.SUNDAY -> "7"      // 星期日
                            Calendar.MONDAY -> "1"      // 星期一
                            Calendar.TUESDAY -> "2"     // 星期二
                            Calendar.WEDNESDAY -> "3"   // 星期三
                            Calendar.THURSDAY -> "4"    // 星期四
                            Calendar.FRIDAY -> "5"      // 星期五
                            Calendar.SATURDAY -> "6"    // 星期六
                            else -> ""
                        }

                        // 解析日期为语音文件（包含年份）
                        val dateFiles =
                            voiceResourceManager.parseDateToVoiceFiles(
                                currentYear,
                                month,
                                day,
                                weekDay
                            )

                        // 解析小时分钟为语音文件
                        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                        val currentMinute = calendar.get(Calendar.MINUTE)
                        val timeFiles = voiceResourceManager.parseTimeToVoiceFiles(
                            currentHour,
                            currentMinute,
                            0, // 秒
                            is24HourFormat
                        )

                        // 组合：timenow.wav + 日期文件 + 时间文件
                        voiceFiles.addAll(listOf("timenow.wav") + dateFiles + timeFiles)
                    }
                    TimeFormat.DATE_TIME -> {
                        // 日期时间格式: timenow.wav + 日期文件 + 时间文件
                        val month = calendar.get(Calendar.MONTH) + 1  // 从0开始的，需要+1
                        val day = calendar.get(Calendar.DAY_OF_MONTH)
                        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)

                        // 星期映射
                        val weekDay = when (dayOfWeek) {
                            Calendar.SUNDAY -> "7"      // 星期日
                            Calendar.MONDAY -> "1"      // 星期一
                            Calendar.TUESDAY -> "2"     // 星期二
                            Calendar.WEDNESDAY -> "3"   // 星期三
                            Calendar.THURSDAY -> "4"    // 星期四
                            Calendar.FRIDAY -> "5"      // 星期五
                            Calendar.SATURDAY -> "6"    // 星期六
                            else -> ""
                        }

                        // 解析日期为语音文件（不包含年份）
                        val dateFiles =
                            voiceResourceManager.parseDateToVoiceFiles(0, month, day, weekDay)

                        // 解析小时分钟为语音文件
                        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                        val currentMinute = calendar.get(Calendar.MINUTE)
                        val timeFiles = voiceResourceManager.parseTimeToVoiceFiles(
                            currentHour,
                            currentMinute,
                            0, // 秒
                            is24HourFormat
                        )

                        // 组合：timenow.wav + 日期文件 + 时间文件
                        voiceFiles.addAll(listOf("timenow.wav") + dateFiles + timeFiles)
                    }
                    // Year, month and day are passed as 0, so only the weekday is turned into
                    // files.
                    TimeFormat.WEEK_TIME -> {
                        // 星期时间格式: timenow.wav + 星期文件 + 时间文件
                        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)

                        // 星期映射
                        val weekDay = when (dayOfWeek) {
                            Calendar.SUNDAY -> "7"      // 星期日
                            Calendar.MONDAY -> "1"      // 星期一
                            Calendar.TUESDAY -> "2"     // 星期二
                            Calendar.WEDNESDAY -> "3"   // 星期三
                            Calendar.THURSDAY -> "4"    // 星期四
                            Calendar.FRIDAY -> "5"      // 星期五
                            Calendar.SATURDAY -> "6"    // 星期六
                            else -> ""
                        }

                        // 解析星期为语音文件
                        val weekFiles =
                            voiceResourceManager.parseDateToVoiceFiles(0, 0, 0, weekDay)

                        // 解析小时分钟为语音文件
                        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                        val currentMinute = calendar.get(Calendar.MINUTE)
                        val timeFiles = voiceResourceManager.parseTimeToVoiceFiles(
                            currentHour,
                            currentMinute,
                            0, // 秒
                            is24HourFormat
                        )

                        // 组合：timenow.wav + 星期文件 + 时间文件
                        voiceFiles.addAll(listOf("timenow.wav") + weekFiles + timeFiles)
                    }
                    TimeFormat.TIME_ONLY -> {
                        // 仅时间格式: timenow.wav + 时间文件
                        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                        val currentMinute = calendar.get(Calendar.MINUTE)
                        val timeFiles = voiceResourceManager.parseTimeToVoiceFiles(
                            currentHour,
                            currentMinute,
                            0, // 秒
                            is24HourFormat
                        )

                        // 组合：timenow.wav + 时间文件
                        voiceFiles.addAll(listOf("timenow.wav") + timeFiles)
                    }
                    else -> {
                        // 不播放基础时间
                    }
                }

                // 2. 根据用户设置决定是否播放电量信息
                if (announceBatteryInfo) {
                    // Battery files are appended after the time files, so they are spoken last.
                    val batteryFiles = getBatteryVoiceFiles()
                    // 直接添加电量文件到播放列表
                    voiceFiles.addAll(batteryFiles)
                }

                // 播放语音报时
                playVoiceFileSequence(voiceFiles, 0)
            } catch (e: Exception) {
                Log.e(TAG, "报时过程中发生错误", e)
                // Without this reset every later announcement would be rejected as already
                // playing.
                isSpeaking = false // 出错时重置播放状态
            }
        }
    }

}
