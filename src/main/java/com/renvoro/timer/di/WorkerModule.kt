package com.renvoro.timer.di

import com.renvoro.timer.service.AlarmKeepAliveWorker_HiltModule
import com.renvoro.timer.service.HighFrequencyCheckWorker_HiltModule
import com.renvoro.timer.service.ServiceStartWorker_HiltModule
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** 三个 Worker 的 AssistedFactory 绑定，供 HiltWorkerFactory 创建 Worker。 */
@Module(
    includes = [
        AlarmKeepAliveWorker_HiltModule::class,
        HighFrequencyCheckWorker_HiltModule::class,
        ServiceStartWorker_HiltModule::class
    ]
)
@InstallIn(SingletonComponent::class)
interface WorkerModule
