package com.renvoro.timer.data

import java.util.UUID

/**
 * 备忘实体
 *
 * @param note 备忘事项
 * @param year 年
 * @param month 月
 * @param day 日
 * @param isLunar 是否为农历
 * @param isRepeat 是否每年重复
 * @param createTime 创建时间戳
 */
data class DateReminder(
    val id: String = UUID.randomUUID().toString(),
    val note: String,
    val year: Int,
    val month: Int,
    val day: Int,
    val isLunar: Boolean,
    val isRepeat: Boolean,
    val createTime: Long = System.currentTimeMillis()
)
