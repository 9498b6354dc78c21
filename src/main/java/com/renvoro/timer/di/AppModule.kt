package com.renvoro.timer.di

import android.content.Context
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.util.VoiceResourceManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideVoiceResourceManager(
        @ApplicationContext context: Context,
        alarmPreferences: AlarmPreferences
    ): VoiceResourceManager = VoiceResourceManager(context, alarmPreferences)
}
