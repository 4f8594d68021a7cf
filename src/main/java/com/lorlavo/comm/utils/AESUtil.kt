package com.lorlavo.comm.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AESUtil {
    /**
     * The server config comes as Base64 text of AES/ECB/PKCS5Padding ciphertext. It is decrypted
     * with NoPadding, so the 1..16 pad bytes stay at the end; ServerConfigLoader.parseConfig strips
     * them (the last character is then not "}").
     */
    @JvmStatic
    fun decryptString(text: String): String {
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(AppConstants.CONFIG_AES_KEY.toByteArray(Charsets.UTF_8), "AES"))
        return String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
