/*
 * Shows a cover with a play overlay. Tapping either one hides both and plays the bundled raw timer
 * video, completion brings them back, and dismissing stops playback.
 */
package com.renvoro.timer.ui.dialog

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.renvoro.timer.R
import com.renvoro.timer.databinding.DialogVideoPlayerBinding

/**
 * 视频介绍弹窗（dialog_video_player）：封面 + 播放按钮，点击后播放内置视频 raw/timer，关闭即停止播放。
 */
class VideoDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    private lateinit var binding: DialogVideoPlayerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // binding is assigned here, so it exists only after show has created the dialog.
        binding = DialogVideoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ivClose.setOnClickListener { dismiss() }
        binding.ivPlayOverlay.setOnClickListener { play() }
        binding.ivCover.setOnClickListener { play() }
        // 播放结束后恢复封面
        binding.videoView.setOnCompletionListener {
            binding.ivCover.visibility = View.VISIBLE
            binding.ivPlayOverlay.visibility = View.VISIBLE
        }
    }

    private fun play() {
        binding.ivCover.visibility = View.GONE
        binding.ivPlayOverlay.visibility = View.GONE
        // The URI is set again on each tap, so playing again starts the video from the beginning.
        binding.videoView.setVideoURI(Uri.parse("android.resource://${context.packageName}/raw/timer"))
        binding.videoView.start()
    }

    override fun dismiss() {
        // Errors from stopPlayback are swallowed, including a dismiss before onCreate has assigned
        // binding, so super.dismiss still runs.
        try { binding.videoView.stopPlayback() } catch (_: Exception) {}
        super.dismiss()
    }
}
