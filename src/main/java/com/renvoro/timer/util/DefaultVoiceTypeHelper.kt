/*
 * Supplies the app's fixed default voice type and decides whether text-to-speech can be used,
 * storing the verdict in a private SharedPreferences file so later calls skip the check. A first
 * check asks the package manager for services that handle the TTS service action. The cached path
 * can also build a TextToSpeech engine, whose init callback tests Chinese support and writes the
 * final result. Every outcome, failures included, goes through cacheTTSResult, which sets the
 * has_checked flag. Once that flag is set, both cached readers return the stored boolean until
 * clearTTSCache wipes the file, while isTTSAvailable runs an uncached engine check and answers
 * through a callback.
 */
package com.renvoro.timer.util

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import com.renvoro.timer.data.model.VoiceType
import com.renvoro.timer.utils.LogUtils

/**
 * 默认音色类型工具类
 * 提供默认音色类型以及TTS可用性检测（带持久化缓存）
 */
object DefaultVoiceTypeHelper {

    private const val TAG = "DefaultVoiceTypeHelper"
    /**
     * One preferences file holds every cached key, so the readers, the writer and clearTTSCache
     * must all open this same name.
     */
    private const val PREFS_NAME = "tts_availability_cache"
    private const val KEY_TTS_AVAILABLE = "tts_available"
    private const val KEY_LAST_CHECK_TIME = "last_check_time"
    private const val KEY_TTS_ENGINE_COUNT = "tts_engine_count"
    /**
     * Marks that some result was written; the stored availability is only trusted when this is
     * true, since its default of false cannot tell "unavailable" from "never checked".
     */
    private const val KEY_HAS_CHECKED = "has_checked"

    /**
     * 静态默认音色类型
     */
    val STATIC_DEFAULT_VOICE_TYPE = VoiceType.voice_7

    /**
     * 获取推荐的默认音色类型
     * 统一返回 STATIC_DEFAULT_VOICE_TYPE
     * @return VoiceType.voice_7
     */
    fun getRecommendedDefaultVoiceType(): VoiceType {
        return STATIC_DEFAULT_VOICE_TYPE
    }

    /**
     * 检查TTS是否可用（带持久化缓存）
     * 优先使用缓存结果，必要时才重新检测
     * @param context 上下文
     * @return true表示TTS可用，false表示不可用
     */
    private fun isTTSAvailableWithCache(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // 检查是否已经检测过
        val hasChecked = prefs.getBoolean(KEY_HAS_CHECKED, false)
        
        // Any earlier write counts, including one from a failed check, so a cached false stays
        // until clearTTSCache removes the flag.
        if (hasChecked) {
            // ✅ 使用缓存结果，避免重复检测
            val cachedResult = prefs.getBoolean(KEY_TTS_AVAILABLE, false)
            val lastCheckTime = prefs.getLong(KEY_LAST_CHECK_TIME, 0L)
            // A time of 0 is the read default, meaning no timestamp was ever stored.
            val checkTimeStr = if (lastCheckTime > 0) {
                java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                    .format(java.util.Date(lastCheckTime))
            } else {
                "未知时间"
            }
            
            LogUtils.d(TAG, "使用缓存的TTS可用性结果: $cachedResult (检查时间: $checkTimeStr)")
            return cachedResult
        }

        // 首次检测，执行实际检查并持久化结果
        LogUtils.d(TAG, "首次检查TTS可用性")
        return checkAndCacheTTSAvailability(context, prefs)
    }

    /**
     * 执行TTS可用性检查并持久化结果
     * @param context 上下文
     * @param prefs SharedPreferences实例
     * @return true表示TTS可用
     */
    private fun checkAndCacheTTSAvailability(context: Context, prefs: android.content.SharedPreferences): Boolean {
        // An exception anywhere in the query or verification start is cached as unavailable with
        // an engine count of 0.
        return try {
            // 检查是否有TTS引擎包
            val packageManager = context.packageManager
            val ttsIntent = Intent("android.intent.action.TTS_SERVICE")
            // Flags of 0 list every installed service that answers the TTS service action; for
            // example two installed engines give size 2, which is logged and passed on as the
            // engine count.
            val ttsResolveInfos = packageManager.queryIntentServices(ttsIntent, 0)
            
            LogUtils.d(TAG, "检测到${ttsResolveInfos.size}个TTS引擎")
            
            // 记录检测到的TTS引擎信息
            ttsResolveInfos.forEachIndexed { index, resolveInfo ->
                val packageName = resolveInfo.serviceInfo.packageName
                val serviceName = resolveInfo.serviceInfo.name
                LogUtils.d(TAG, "TTS引擎[$index]: $packageName / $serviceName")
            }
            
            // With no engine there is nothing to initialise, so the negative result is cached and
            // returned without building a TextToSpeech.
            if (ttsResolveInfos.isEmpty()) {
                // 缺少TTS引擎，可以立即确定TTS不可用
                LogUtils.d(TAG, "未检测到任何TTS引擎，TTS不可用")
                
                // 持久化结果：TTS不可用
                cacheTTSResult(prefs, false, 0, "无TTS引擎")
                return false
            }

            // 有TTS引擎包，但需要验证是否能真正初始化和使用中文
            LogUtils.d(TAG, "开始验证TTS引擎实际可用性...")
            verifyTTSActualAvailability(context, prefs, ttsResolveInfos.size)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查TTS引擎失败", e)
            
            // 持久化结果：检查失败视为不可用
            cacheTTSResult(prefs, false, 0, "检查失败: ${e.message}")
            false
        }
    }

    /**
     * 验证TTS引擎的实际可用性
     */
    private fun verifyTTSActualAvailability(context: Context, prefs: android.content.SharedPreferences, engineCount: Int): Boolean {
        return try {
            // 使用实际的TTS对象来验证可用性
            var tts: TextToSpeech? = null
            var isReallyAvailable = false
            var initResult = ""
            var languageSupport = "未检查"
            
            // The listener runs after the engine finishes starting, and only there is the real
            // verdict cached; availability requires a successful init and
            // setLanguage(Locale.CHINA) returning one of the three AVAILABLE codes.
            tts = TextToSpeech(context) { status ->
                when (status) {
                    TextToSpeech.SUCCESS -> {
                        initResult = "初始化成功"
                        LogUtils.d(TAG, "TTS引擎初始化成功")
                        
                        // 检查中文支持
                        tts?.let { engine ->
                            val result = engine.setLanguage(java.util.Locale.CHINA)
                            // Only LANG_AVAILABLE, LANG_COUNTRY_AVAILABLE and
                            // LANG_COUNTRY_VAR_AVAILABLE set the flag; missing data, no support or
                            // any other code leave it false.
                            languageSupport = when (result) {
                                TextToSpeech.LANG_AVAILABLE -> {
                                    isReallyAvailable = true
                                    "中文完全支持"
                                }
                                TextToSpeech.LANG_COUNTRY_AVAILABLE -> {
                                    isReallyAvailable = true
                                    "中文国家支持"
                                }
                                TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE -> {
                                    isReallyAvailable = true
                                    "中文变体支持"
                                }
                                TextToSpeech.LANG_MISSING_DATA -> "中文数据缺失"
                                TextToSpeech.LANG_NOT_SUPPORTED -> "不支持中文"
                                else -> "未知语音状态($result)"
                            }
                            LogUtils.d(TAG, "TTS中文支持状态: $languageSupport")
                            
                            // 关闭TTS引擎
                            engine.shutdown()
                        }
                        
                        // 持久化最终结果
                        val statusInfo = "$initResult, $languageSupport"
                        // The engine count from the package query is kept alongside the init and
                        // language outcome, so getCacheInfo can show both.
                        cacheTTSResult(prefs, isReallyAvailable, engineCount, statusInfo)
                    }
                    // Both failure branches shut the engine down and cache false, keeping the
                    // earlier engine count.
                    TextToSpeech.ERROR -> {
                        initResult = "初始化失败"
                        LogUtils.w(TAG, "TTS引擎初始化失败")
                        tts?.shutdown()
                        
                        // 持久化结果：初始化失败
                        cacheTTSResult(prefs, false, engineCount, initResult)
                    }
                    else -> {
                        initResult = "未知状态($status)"
                        LogUtils.w(TAG, "TTS引擎初始化未知状态: $status")
                        tts?.shutdown()
                        
                        // 持久化结果：未知状态
                        cacheTTSResult(prefs, false, engineCount, initResult)
                    }
                }
            }
            
            // 注意：这里需要等待初始化结果，但回调是异步的
            // 实际结果会在后续通过外部查询获取
            true // 返回true表示验证过程已启动
        } catch (e: Exception) {
            LogUtils.e(TAG, "验证TTS可用性失败", e)
            
            // 持久化结果：验证异常
            cacheTTSResult(prefs, false, engineCount, "验证失败: ${e.message}")
            false
        }
    }

    /**
     * 持久化TTS检测结果
     */
    private fun cacheTTSResult(prefs: android.content.SharedPreferences, isAvailable: Boolean, engineCount: Int, statusInfo: String) {
        // apply() commits to memory at once and writes to disk in the background, so a read
        // straight after sees the new values.
        prefs.edit().apply {
            putBoolean(KEY_TTS_AVAILABLE, isAvailable)
            putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis())
            putInt(KEY_TTS_ENGINE_COUNT, engineCount)
            // Setting this flag on every write is what lets later calls take the cached branch.
            putBoolean(KEY_HAS_CHECKED, true)
            // This key is written and read as a literal here and in getCacheInfo, so both must
            // change together.
            putString("tts_status_info", statusInfo)
            apply()
        }
        
        LogUtils.d(TAG, "TTS检测结果已缓存: 可用=$isAvailable, 引擎数=$engineCount, 状态=$statusInfo")
    }

    /**
     * 获取缓存信息（调试用）
     */
    fun getCacheInfo(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastCheckTime = prefs.getLong(KEY_LAST_CHECK_TIME, 0L)
        val isAvailable = prefs.getBoolean(KEY_TTS_AVAILABLE, false)
        val engineCount = prefs.getInt(KEY_TTS_ENGINE_COUNT, 0)
        val hasChecked = prefs.getBoolean(KEY_HAS_CHECKED, false)
        // Each read falls back to a default when nothing was cached, so a never-checked state
        // reports false, 0 engines and the placeholder texts.
        val statusInfo = prefs.getString("tts_status_info", "无状态信息")
        
        val checkTimeStr = if (lastCheckTime > 0) {
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                .format(java.util.Date(lastCheckTime))
        } else {
            "从未检查"
        }
        
        return "TTS缓存状态: 已检查=$hasChecked, 可用=$isAvailable, 引擎数=$engineCount, 状态=$statusInfo, 检查时间=$checkTimeStr"
    }

    /**
     * 清除TTS缓存（用于重新检测）
     */
    fun clearTTSCache(context: Context) {
        LogUtils.d(TAG, "清除TTS缓存，下次将重新检测")
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Removing every key, has_checked included, makes the next cached read run a fresh
        // detection.
        prefs.edit().clear().apply()
    }

    /**
     * 同步获取缓存的TTS可用性结果
     * 如果从未检测过，会执行快速检测并持久化结果
     */
    fun isTTSAvailableSync(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val hasChecked = prefs.getBoolean(KEY_HAS_CHECKED, false)
        
        if (hasChecked) {
            // 返回持久化的结果
            return prefs.getBoolean(KEY_TTS_AVAILABLE, false)
        }
        
        // 首次使用，执行快速系统级TTS检测并持久化结果
        return try {
            val packageManager = context.packageManager
            val ttsIntent = Intent("android.intent.action.TTS_SERVICE")
            val ttsResolveInfos = packageManager.queryIntentServices(ttsIntent, 0)
            
            // This quick path only counts installed engines and never initialises one or checks
            // language support.
            val isAvailable = ttsResolveInfos.isNotEmpty()
            
            // 持久化检测结果
            cacheTTSResult(
                prefs = prefs,
                isAvailable = isAvailable,
                engineCount = ttsResolveInfos.size,
                statusInfo = if (isAvailable) "引擎存在(同步检测)" else "无TTS引擎(同步检测)"
            )
            
            LogUtils.d(TAG, "首次同步检测TTS可用性并持久化: $isAvailable (引擎数=${ttsResolveInfos.size})")
            isAvailable
        } catch (e: Exception) {
            LogUtils.e(TAG, "同步检查TTS引擎失败", e)
            
            // 持久化异常结果
            cacheTTSResult(
                prefs = prefs,
                isAvailable = false,
                engineCount = 0,
                statusInfo = "同步检测异常: ${e.message}"
            )
            
            false
        }
    }

    /**
     * 检查TTS是否可用（更精确的方法）
     * 注意：这是异步方法，可能需要等待初始化完成
     */
    fun isTTSAvailable(context: Context, callback: (Boolean) -> Unit) {
        try {
            var tts: TextToSpeech? = null
            // Engine construction is asynchronous, so the answer arrives only through callback, at
            // most once per call.
            tts = TextToSpeech(context) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    val result = tts?.setLanguage(java.util.Locale.CHINA)
                    // Any result other than missing data or not supported counts as available,
                    // which is wider than the three codes accepted in verifyTTSActualAvailability.
                    val isAvailable = result != TextToSpeech.LANG_MISSING_DATA && 
                                    result != TextToSpeech.LANG_NOT_SUPPORTED
                    LogUtils.d(TAG, "TTS详细检查结果: $isAvailable")
                    tts?.shutdown()
                    callback(isAvailable)
                } else {
                    LogUtils.d(TAG, "TTS初始化失败，不可用")
                    tts?.shutdown()
                    callback(false)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "TTS详细检查异常", e)
            // A failure to construct the engine is reported as unavailable directly, without
            // touching the cache.
            callback(false)
        }
    }
}
