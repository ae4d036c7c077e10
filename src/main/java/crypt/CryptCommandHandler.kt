package crypt

import android.util.Base64
import app.responses.ErrorResponse
import app.wifi.error.ErrorInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * "cryptCommand": "command" is "encrypt" or "decrypt", "key" a Base64 AES key of 16, 24 or 32
 * bytes, "data" the text to encrypt or the Base64 that encrypt gave. AES-GCM with a random IV that
 * leads the encrypted bytes. A bad command or input replies with an error.
 */
class CryptCommandHandler {
    fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            val key = SecretKeySpec(Base64.decode(call.argument<String>("key"), Base64.NO_WRAP), "AES")
            val data = call.argument<String>("data") ?: throw IllegalArgumentException("data is missing")
            val value = when (call.argument<String>("command")) {
                "encrypt" -> encrypt(key, data)
                "decrypt" -> decrypt(key, data)
                else -> throw IllegalArgumentException("Unknown crypt command")
            }
            result.success(ErrorResponse(value))
        } catch (e: Exception) {
            result.success(ErrorResponse(error = ErrorInfo(errorMessage = e.message ?: e.toString())))
        }
    }

    private fun encrypt(key: SecretKeySpec, text: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private fun decrypt(key: SecretKeySpec, encoded: String): String {
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
