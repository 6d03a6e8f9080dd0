package net.dalrolix.world.numberbook.activities.ui.utils

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The protocol's encoding of the form field "j" and of the replies: AES/CBC/PKCS5 with a
 * 16-byte key and IV shared with the server, then Base64.
 */
object DataEncryption {

    private val key = SecretKeySpec("dalilk-numbers16".toByteArray(Charsets.UTF_8), "AES")
    private val iv = IvParameterSpec("dalilk-vector-16".toByteArray(Charsets.UTF_8))

    @JvmStatic
    fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, iv)
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    @JvmStatic
    fun decrypt(encoded: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, iv)
        return String(cipher.doFinal(Base64.getDecoder().decode(encoded.trim())), Charsets.UTF_8)
    }
}
