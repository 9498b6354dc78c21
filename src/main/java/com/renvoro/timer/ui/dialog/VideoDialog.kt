package com.renvoro.timer.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import android.widget.VideoView

import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil

/**
 * 介绍视频弹窗（dialog_video_player）：封面上点播放键播放 R.raw.timer，播完回到封面，关闭键退出。
 */
class VideoDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    private var videoView: VideoView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_video_player)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val video = findViewById<VideoView>(R.id.video_view)
        val cover = findViewById<ImageView>(R.id.iv_cover)
        val playOverlay = findViewById<ImageView>(R.id.iv_play_overlay)
        videoView = video

        fun showCover(show: Boolean) {
            val visibility = if (show) View.VISIBLE else View.GONE
            cover.visibility = visibility
            playOverlay.visibility = visibility
        }

        video.setVideoURI(Uri.parse("android.resource://${context.packageName}/${R.raw.timer}"))
        video.setOnCompletionListener { showCover(true) }
        video.setOnErrorListener { _, _, _ ->
            Toast.makeText(context, ChineseScriptUtil.convertText(context, "无法播放视频"), Toast.LENGTH_SHORT).show()
            showCover(true)
            true
        }
        val play = View.OnClickListener {
            showCover(false)
            video.start()
        }
        playOverlay.setOnClickListener(play)
        cover.setOnClickListener(play)
        findViewById<ImageButton>(R.id.iv_close).setOnClickListener { dismiss() }
    }

    override fun dismiss() {
        try {
            videoView?.stopPlayback()
        } catch (_: Exception) {
        }
        super.dismiss()
    }
}
