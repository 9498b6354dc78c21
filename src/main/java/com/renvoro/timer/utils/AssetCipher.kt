/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using one key and IV
 * that both directions share. Each of the key and the IV is built once, on first use, by XOR-ing
 * two 16-byte arrays byte by byte, so output from encrypt can be read back by decrypt.
 */
package com.renvoro.timer.utils

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor

/**
 * 资源加解密工具（AES-CBC）。
 */
object AssetCipher {

    /**
     * PKCS5 padding always adds 1 to 16 bytes, so ciphertext is a multiple of 16 bytes: 20 bytes
     * of input become 32, and 16 bytes become 32.
     */
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val KEY_ALGORITHM = "AES"

    // 密钥、向量均由两部分逐字节异或得到。
    private val KEY_PART_A = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    )

    private val KEY_PART_B = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    )

    private val IV_PART_A = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    )

    private val IV_PART_B = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    )

    /**
     * Kotlin's default lazy is synchronized, so the XOR runs once even under concurrent first use,
     * and the 16-byte result gives an AES-128 key.
     */
    private val secretKey: SecretKeySpec by lazy {
        val full = ByteArray(KEY_PART_A.size) { i -> (KEY_PART_A[i] xor KEY_PART_B[i]) }
        SecretKeySpec(full, KEY_ALGORITHM)
    }

    private val ivSpec: IvParameterSpec by lazy {
        val full = ByteArray(IV_PART_A.size) { i -> (IV_PART_A[i] xor IV_PART_B[i]) }
        IvParameterSpec(full)
    }

    /** 加密 */
    fun encrypt(data: ByteArray): ByteArray {
        // A fresh Cipher is made per call because a Cipher instance holds state and is not meant
        // to be shared between threads.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        return cipher.doFinal(data)
    }

    /** 解密 */
    fun decrypt(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
        // doFinal throws if the input length is not a multiple of 16 or the padding does not check
        // out, for example with corrupted or differently keyed input.
        return cipher.doFinal(data)
    }

    /** 密钥字节（副本） */
    fun exportedKey(): ByteArray = secretKey.encoded.clone()

    /** IV 字节（副本） */
    fun exportedIv(): ByteArray = ivSpec.iv.clone()
}
