package com.selrira.secovid.utilities

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES encryption of the values the app keeps in its preferences (activation code, PIN, serial
 * number). The text is Base64 of a random IV followed by the AES/CBC cipher text; decrypting a
 * value that was not made here throws.
 */
object AESUtils {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private val key = SecretKeySpec("SecOVID-softTokn".toByteArray(Charsets.US_ASCII), "AES")

    @JvmStatic
    @Throws(Exception::class)
    fun encrypt(value: String): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    @JvmStatic
    @Throws(Exception::class)
    fun decrypt(value: String): String {
        val data = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(data.copyOfRange(0, 16)))
        return String(cipher.doFinal(data, 16, data.size - 16), Charsets.UTF_8)
    }
}
