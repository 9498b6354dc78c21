/*
 * Encodes a string into a black-on-white QR bitmap with ZXing, using UTF-8, error correction level
 * H and a one-module quiet zone. It then copies the encoder's bit matrix into the bitmap pixel by
 * pixel. Any encoding or bitmap failure is logged and turned into a null result.
 */
package com.renvoro.timer.utils

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.EnumMap

/**
 * 二维码生成工具类
 */
class QRCodeGenerator {
    
    companion object {
        private const val TAG = "QRCodeGenerator"
        
        /**
         * 生成二维码位图
         * @param content 二维码内容
         * @param width 宽度
         * @param height 高度
         * @return Bitmap 二维码位图，失败时返回 null
         */
        fun generateQRCode(content: String, width: Int = 400, height: Int = 400): Bitmap? {
            return try {
                val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
                hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
                hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
                hints[EncodeHintType.MARGIN] = 1
                
                val qrCodeWriter = QRCodeWriter()
                val bitMatrix: BitMatrix = qrCodeWriter.encode(
                    content,
                    BarcodeFormat.QR_CODE,
                    width,
                    height,
                    hints
                )
                
                // At the default 400 by 400, this ARGB_8888 bitmap holds 160,000 pixels at 4 bytes
                // each. The loop below makes one setPixel call per pixel.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                for (x in 0 until width) {
                    for (y in 0 until height) {
                        bitmap.setPixel(x, y, if (bitMatrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                    }
                }
                
                bitmap
            } catch (e: WriterException) {
                LogUtils.e(TAG, "生成二维码失败: ${e.message}", e)
                null
            } catch (e: Exception) {
                LogUtils.e(TAG, "生成二维码时发生异常: ${e.message}", e)
                null
            }
        }
    }
}
