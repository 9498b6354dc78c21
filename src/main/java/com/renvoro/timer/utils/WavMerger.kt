package com.renvoro.timer.utils

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 把几段 PCM WAV 拼成一段：保留第一段的格式块，依次接上各段的 data 块，重写 RIFF 与 data 长度。
 * 各段格式（声道、采样率、位深）不一致或不是 PCM WAV 时抛出 IllegalArgumentException。
 */
object WavMerger {

    private class Parsed(val fmt: ByteArray, val data: ByteArray)

    private fun parse(wav: ByteArray): Parsed {
        val buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        require(wav.size >= 12 && String(wav, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(wav, 8, 4, Charsets.US_ASCII) == "WAVE") { "not a WAV file" }
        var pos = 12
        var fmt: ByteArray? = null
        var data: ByteArray? = null
        while (pos + 8 <= wav.size && (fmt == null || data == null)) {
            val id = String(wav, pos, 4, Charsets.US_ASCII)
            val size = (buf.getInt(pos + 4).toLong() and 0xFFFFFFFFL).coerceAtMost((wav.size - pos - 8).toLong()).toInt()
            val body = wav.copyOfRange(pos + 8, pos + 8 + size)
            if (id == "fmt ") fmt = body else if (id == "data") data = body
            // 块按偶数字节对齐
            pos += 8 + size + (size and 1)
        }
        require(fmt != null && data != null) { "WAV without fmt or data chunk" }
        require(ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN).getShort(0).toInt() == 1) { "not PCM" }
        return Parsed(fmt, data)
    }

    fun mergeToSingleWav(wavs: List<ByteArray>): ByteArray {
        require(wavs.isNotEmpty()) { "nothing to merge" }
        val parts = wavs.map { parse(it) }
        val fmt = parts[0].fmt
        // 只比较前 16 字节：格式、声道、采样率、字节率、块对齐、位深
        require(parts.all { it.fmt.copyOf(16).contentEquals(fmt.copyOf(16)) }) { "WAV formats differ" }
        val dataSize = parts.sumOf { it.data.size }
        val out = ByteArrayOutputStream(44 + dataSize)
        val header = ByteBuffer.allocate(12 + 8 + fmt.size + 8).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(4 + 8 + fmt.size + 8 + dataSize)
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(fmt.size).put(fmt)
        header.put("data".toByteArray(Charsets.US_ASCII)).putInt(dataSize)
        out.write(header.array())
        parts.forEach { out.write(it.data) }
        return out.toByteArray()
    }
}
