package com.velriza.app.utils

import java.io.File
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"

    /**
     * Decrypts [inputFile] into [outputFile] with AES. The key's UTF-8 bytes are the raw AES key,
     * so a 16-character key means AES-128.
     */
    fun decrypt(key: String, inputFile: File, outputFile: File) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        outputFile.parentFile?.mkdirs()
        CipherInputStream(inputFile.inputStream(), cipher).use { input ->
            outputFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }
}
