/*
 * Maps voice types and clock or calendar values to voice-clip asset names and paths. The active
 * type is read once from persisted settings at construction and changed by setVoiceType.
 * lockVoiceType pins a type that overrides it and turns setVoiceType into a no-op until
 * unlockVoiceType. parseTimeToVoiceFiles and parseDateToVoiceFiles build clip names in spoken
 * order and drop any that hasVoiceFile cannot open under the effective type's directory.
 * getVoiceFilePath then prefixes a name with that directory, or with tts: for SYSTEM_TTS.
 */
package com.renvoro.timer.util

import android.content.Context
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.VoiceType
import com.renvoro.timer.utils.AssetDecryptor
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.TimePeriod
import com.renvoro.timer.utils.TimePeriodUtils
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * 语音资源管理器
 * 设计要点：
 * 1. 根据当前语音类型动态选择对应的语音资源目录
 * 2. 支持多种语音类型
 * 3. 提供统一的接口来获取不同语音类型的语音文件路径
 */
@Singleton
class VoiceResourceManager @Inject constructor(
    private val context: Context,
    private val alarmPreferences: AlarmPreferences
) {
    /**
     * Blocks the constructing thread until the first value of alarmSettings arrives on the IO
     * dispatcher; if reading throws, voice_2 is used.
     */
    private var currentVoiceType: VoiceType = runBlocking(Dispatchers.IO) {
        try {
            alarmPreferences.alarmSettings.first().voiceType
        } catch (e: Exception) {
            LogUtils.w(TAG, "读取持久化语音类型失败，使用默认: ${e.message}")
            VoiceType.voice_2
        }
    }
    /**
     * While true and lockedVoiceType is set, the locked type replaces currentVoiceType in
     * getVoiceDir and getCurrentVoiceType, and so in everything built on them.
     */
    private var isVoiceTypeLocked = false
    private var lockedVoiceType: VoiceType? = null

    companion object {
        private const val TAG = "VoiceResourceManager"
        private const val DEFAULT_VOICE_DIR = "voices/type_2"
    }

    /**
     * 获取当前语音类型对应的语音目录
     */
    private fun getVoiceDir(): String {
        val typeToUse = if (isVoiceTypeLocked && lockedVoiceType != null) {
            lockedVoiceType!!
        } else {
            currentVoiceType
        }

        // This when is an expression, so it must cover every VoiceType constant; adding a constant
        // needs a branch here, in getVoiceDirForType and in getVoiceTypeName.
        return when (typeToUse) {
            VoiceType.voice_1 -> "voices/type_1"
            VoiceType.voice_2 -> "voices/type_2"
            VoiceType.voice_3 -> "voices/type_3"
            VoiceType.voice_4 -> "voices/type_4"
            VoiceType.voice_5 -> "voices/type_5"
            VoiceType.voice_6 -> "voices/type_6"
            VoiceType.voice_7 -> "voices/type_7"
            VoiceType.voice_8 -> "voices/type_8"
            VoiceType.voice_9 -> "voices/type_9"
            VoiceType.voice_10 -> "voices/type_10"
            VoiceType.voice_11 -> "voices/type_11"
            VoiceType.SYSTEM_TTS -> "system_tts"
            VoiceType.TTS_VOICE -> "tts_voice"
        }
    }

    /**
     * 获取当前使用的语音类型
     */
    fun getCurrentVoiceType(): VoiceType {
        return if (isVoiceTypeLocked && lockedVoiceType != null) {
            LogUtils.d(TAG, "返回锁定的语音类型: $lockedVoiceType")
            lockedVoiceType!!
        } else {
            currentVoiceType
        }
    }

    /**
     * 根据语音类型获取对应的语音目录
     */
    fun getVoiceDirForType(voiceType: VoiceType): String {
        // Same table as getVoiceDir, but for the given type, ignoring both the lock and
        // currentVoiceType.
        return when (voiceType) {
            VoiceType.voice_1 -> "voices/type_1"
            VoiceType.voice_2 -> "voices/type_2"
            VoiceType.voice_3 -> "voices/type_3"
            VoiceType.voice_4 -> "voices/type_4"
            VoiceType.voice_5 -> "voices/type_5"
            VoiceType.voice_6 -> "voices/type_6"
            VoiceType.voice_7 -> "voices/type_7"
            VoiceType.voice_8 -> "voices/type_8"
            VoiceType.voice_9 -> "voices/type_9"
            VoiceType.voice_10 -> "voices/type_10"
            VoiceType.voice_11 -> "voices/type_11"
            VoiceType.SYSTEM_TTS -> "system_tts"
            VoiceType.TTS_VOICE -> "tts_voice"
        }
    }

    /**
     * 设置语音类型
     * @param voiceType 语音类型
     */
    fun setVoiceType(voiceType: VoiceType) {
        // A change requested while locked is dropped, not queued, so after unlockVoiceType the
        // type is whatever was set before the lock.
        if (isVoiceTypeLocked) {
            LogUtils.d(TAG, "语音类型已锁定为 $lockedVoiceType，阻止修改为 $voiceType")
            return
        }
        currentVoiceType = voiceType
    }

    /**
     * 锁定语音类型
     * @param voiceType 要锁定的语音类型
     */
    fun lockVoiceType(voiceType: VoiceType) {
        lockedVoiceType = voiceType
        isVoiceTypeLocked = true
        LogUtils.d(TAG, "语音类型已锁定为: $voiceType")
    }

    /**
     * 解锁语音类型
     */
    fun unlockVoiceType() {
        val wasLocked = isVoiceTypeLocked
        val previousLocked = lockedVoiceType
        // Clearing both fields sends lookups back to currentVoiceType; calling this while not
        // locked changes nothing and logs nothing.
        isVoiceTypeLocked = false
        lockedVoiceType = null
        if (wasLocked) {
            LogUtils.d(TAG, "语音类型已解锁，从锁定的 $previousLocked 恢复为 $currentVoiceType")
        }
    }

    /**
     * 获取语音类型名称
     */
    private fun getVoiceTypeName(voiceType: VoiceType): String {
        return when (voiceType) {
            VoiceType.voice_1 -> "少年音(女)"
            VoiceType.voice_2 -> "青年音(女)"
            VoiceType.voice_3 -> "少年音(男)"
            VoiceType.voice_4 -> "青年音(男)"
            VoiceType.voice_5 -> "粤语音(男)"
            VoiceType.voice_6 -> "佟小玉"
            VoiceType.voice_7 -> "娱小莉"
            VoiceType.voice_8 -> "幺小苗"
            VoiceType.voice_9 -> "英小月"
            VoiceType.voice_10 -> "孙大圣"
            VoiceType.voice_11 -> "懒小羊"
            VoiceType.SYSTEM_TTS -> "系统语音"
            VoiceType.TTS_VOICE -> "TTS语音"
        }
    }

    /**
     * 检查语音文件是否存在
     */
    fun hasVoiceFile(name: String): Boolean {
        val currentVoice = getCurrentVoiceType()

        // 如果使用系统TTS，直接返回true，实际播报由TTS引擎处理
        if (currentVoice == VoiceType.SYSTEM_TTS) {
            // SYSTEM_TTS reports every name as present without opening anything; TTS_VOICE has no
            // such shortcut and is looked up under tts_voice.
            LogUtils.d(TAG, "使用系统TTS语音，不需要检查语音文件: $name")
            return true
        }

        return try {
            val voiceDir = getVoiceDir()
            LogUtils.d(TAG, "检查语音文件: $name, 使用语音类型: $currentVoice, 目录: $voiceDir")

            // The asset is opened and closed only to prove it can be read; any exception,
            // including a missing file, yields false.
            AssetDecryptor.open(context, "$voiceDir/$name").use {
                true
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查语音文件失败: ${getVoiceDir()}/$name", e)
            false
        }
    }

    /**
     * 时间解析为语音文件列表
     * @param hour 小时
     * @param minute 分钟
     * @param second 秒钟
     * @param is24HourFormat 是否为24小时制
     * @return 语音文件列表
     */
    fun parseTimeToVoiceFiles(
        hour: Int,
        minute: Int,
        second: Int,
        is24HourFormat: Boolean
    ): List<String> {
        // Every entry is later passed to hasVoiceFile, which opens each clip, and missing clips
        // are silently left out; e.g. 14:05:00 in 24-hour form builds 10.wav, 4.wav, point.wav,
        // 0.wav, 5.wav, minute.wav before filtering.
        val voiceFiles = mutableListOf<String>()

        // 小时和时段
        if (!is24HourFormat) {
            // 12小时制：需要添加时段
            val period = TimePeriodUtils.getPeriod(hour)
            // Periods other than the five listed add no clip.
            when (period) {
                TimePeriod.DAWN -> voiceFiles.add("lc.wav")
                TimePeriod.AM -> voiceFiles.add("am.wav")
                TimePeriod.NOON -> voiceFiles.add("zw.wav")
                TimePeriod.PM -> voiceFiles.add("pm.wav")
                TimePeriod.NIGHT -> voiceFiles.add("ws.wav")
                else -> {}
            }

            val hour12 = TimePeriodUtils.toHour12(hour)
            when {
                // Hour 2 uses T2.wav instead of 2.wav; other 12-hour values use their own numbered
                // clip.
                hour12 == 2 -> voiceFiles.add("T2.wav")
                else -> voiceFiles.add("$hour12.wav")
            }
        } else {
            // 24小时制
            when {
                hour == 2 -> voiceFiles.add("T2.wav")
                // Hours 0 to 12 have single clips; 13 and up split into tens and ones, e.g. 14
                // gives 10.wav then 4.wav, and 20 gives only 20.wav.
                hour < 13 -> voiceFiles.add("$hour.wav")
                else -> {
                    val tens = hour / 10 * 10
                    val ones = hour % 10
                    voiceFiles.add("$tens.wav")
                    if (ones > 0) {
                        // A ones digit of 2 here gives 2.wav, not T2.wav, e.g. 22 gives 20.wav and
                        // 2.wav.
                        if (ones == 2) {
                            voiceFiles.add("2.wav")
                        } else {
                            voiceFiles.add("$ones.wav")
                        }
                    }
                }
            }
        }

        // 添加"点"字
        voiceFiles.add("point.wav")

        // 正点
        if (minute == 0 && second == 0) {
            // An exact hour gets zheng.wav and no minute or second parts, since both blocks below
            // skip zero.
            voiceFiles.add("zheng.wav")
        }

        // 分钟
        if (minute > 0) {
            when {
                // Minutes 1 to 9 get a leading zero, e.g. 5 gives 0.wav then 5.wav; 10 to 12 use
                // one clip, and 13 and up split, e.g. 45 gives 40.wav and 5.wav.
                minute in 1..9 -> {
                    voiceFiles.add("0.wav")
                    voiceFiles.add("$minute.wav")
                }
                minute in 10..12 -> voiceFiles.add("$minute.wav")
                else -> {
                    val tens = minute / 10 * 10
                    val ones = minute % 10
                    voiceFiles.add("$tens.wav")
                    if (ones > 0) {
                        voiceFiles.add("$ones.wav")
                    }
                }
            }
            voiceFiles.add("minute.wav")
        }

        // 秒钟
        if (second > 0) {
            when {
                // Seconds get no leading zero: 1 to 12 use one clip, e.g. 7 gives 7.wav, and
                // larger values split into tens and ones.
                second < 13 -> voiceFiles.add("$second.wav")
                else -> {
                    val tens = second / 10 * 10
                    val ones = second % 10
                    voiceFiles.add("$tens.wav")
                    if (ones > 0) {
                        voiceFiles.add("$ones.wav")
                    }
                }
            }
            voiceFiles.add("second.wav")
        }

        // 过滤掉不存在的文件
        return voiceFiles.filter { hasVoiceFile(it) }
    }

    /**
     * 日期解析为语音文件列表
     * @param year 年份
     * @param month 月份
     * @param day 日期
     * @param weekDay 星期几
     * @return 语音文件列表
     */
    fun parseDateToVoiceFiles(
        year: Int,
        month: Int,
        day: Int,
        weekDay: String
    ): List<String> {
        val voiceFiles = mutableListOf<String>()

        // 年份 - 整年一次播报，未命中时降级为逐位播报
        if (year > 0) {
            // A whole-year clip is tried first, and the final filter opens it again; otherwise
            // each character becomes a clip followed by year.wav, e.g. 305 gives 3.wav, 0.wav,
            // 5.wav, year.wav.
            val yearVoiceFile = "$year.wav"
            if (hasVoiceFile(yearVoiceFile)) {
                voiceFiles.add(yearVoiceFile)
            } else {
                LogUtils.d(TAG, "未找到年份语音文件: $yearVoiceFile，使用逐位播报")
                year.toString().forEach { digit ->
                    voiceFiles.add("$digit.wav")
                }
                voiceFiles.add("year.wav")
            }
        }

        // 月份：使用 yf{月份}.wav
        if (month > 0) {
            // The month is not range-checked; a name such as yf13.wav is built and then removed by
            // the final filter if no such asset exists.
            voiceFiles.add("yf$month.wav")
        }

        // 日期
        if (day > 0) {
            when {
                // Days split like seconds, e.g. 25 gives 20.wav and 5.wav, then day.wav.
                day < 13 -> voiceFiles.add("$day.wav")
                else -> {
                    val tens = day / 10 * 10
                    val ones = day % 10
                    voiceFiles.add("$tens.wav")
                    if (ones > 0) {
                        voiceFiles.add("$ones.wav")
                    }
                }
            }
            voiceFiles.add("day.wav")
        }

        // 星期 - 使用 xq{星期}.wav
        if (weekDay.isNotEmpty()) {
            // weekDay is inserted verbatim, so the clip is kept only if that text matches an asset
            // name.
            voiceFiles.add("xq$weekDay.wav")
        }

        // 过滤掉不存在的文件
        return voiceFiles.filter { hasVoiceFile(it) }
    }

    /**
     * 获取语音文件路径
     * @param fileName 文件名
     * @return 语音文件路径
     */
    fun getVoiceFilePath(fileName: String): String {
        val currentVoice = getCurrentVoiceType()

        // 如果使用系统TTS，返回带 tts: 前缀的标识
        if (currentVoice == VoiceType.SYSTEM_TTS) {
            LogUtils.d(TAG, "使用系统TTS语音，文件名: $fileName")
            // The tts: prefix marks the result as a TTS request rather than an asset path; the
            // name is not checked for existence.
            return "tts:$fileName"
        }

        val voiceDir = getVoiceDir()
        LogUtils.d(TAG, "获取语音文件路径: $fileName, 使用语音类型: $currentVoice, 目录: $voiceDir")
        // TTS_VOICE reaches this line and yields tts_voice/ followed by the name.
        return "$voiceDir/$fileName"
    }

    /**
     * 检查当前语音类型是否为系统TTS
     */
    fun isSystemTTS(): Boolean {
        // Honours the lock, since it goes through getCurrentVoiceType.
        return getCurrentVoiceType() == VoiceType.SYSTEM_TTS
    }

}
