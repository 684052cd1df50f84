// Stand-in for the app's backend (a dispatch server that can't be had here): the payment side's
// Adyen client-side-encryption key pair. The app encrypts card data with the public half
// (adyen.com.adyencse, format "adyenan0_1_1$<RSA(aesKey)>$<iv + AES-CCM(card JSON)>"); the
// stand-in decrypts it with the private half to learn holder, number and expiry.
package standin.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

internal class CseKeys {
    private val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** "exponent|modulus" in upper-case hex, the form ClientSideEncrypter splits on '|'. */
    val publicKey: String = (pair.public as RSAPublicKey).let {
        it.publicExponent.toString(16).uppercase() + "|" + it.modulus.toString(16).uppercase()
    }

    /** The card JSON ({number, holderName, cvc, expiryMonth, expiryYear, generationtime}), or null. */
    fun decrypt(payload: String): JsonObject? = try {
        val parts = payload.trim().split("$")
        require(parts.size == 3 && parts[0] == "adyenan0_1_1")
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        rsa.init(Cipher.DECRYPT_MODE, pair.private as RSAPrivateKey)
        val aesKey = rsa.doFinal(Base64.getMimeDecoder().decode(parts[1]))
        val blob = Base64.getMimeDecoder().decode(parts[2])
        val nonce = blob.copyOfRange(0, 12)
        val sealed = blob.copyOfRange(12, blob.size)
        val plain = ctr(aesKey, nonce, sealed)
        // CCM appends the (encrypted) tag; the JSON ends where the tag begins.
        var found: JsonObject? = null
        for (tag in intArrayOf(8, 16, 12, 4, 6, 10, 14)) {
            if (plain.size < tag) continue
            val text = String(plain, 0, plain.size - tag, Charsets.UTF_8)
            try {
                val e = JsonParser().parse(text)
                if (e.isJsonObject && text.trim().endsWith("}")) {
                    found = e.asJsonObject; break
                }
            } catch (x: Exception) {
            }
        }
        found
    } catch (e: Exception) {
        null
    }

    /** CCM's counter mode: blocks flags=L-1 | nonce | counter, starting with counter 1. */
    private fun ctr(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray {
        val aes = Cipher.getInstance("AES/ECB/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        val q = 15 - nonce.size
        val out = ByteArray(data.size)
        var counter = 1L
        var i = 0
        while (i < data.size) {
            val block = ByteArray(16)
            block[0] = (q - 1).toByte()
            System.arraycopy(nonce, 0, block, 1, nonce.size)
            var c = counter
            for (j in 15 downTo 16 - q) {
                block[j] = (c and 0xff).toByte(); c = c shr 8
            }
            val ks = aes.doFinal(block)
            for (j in 0 until 16) {
                if (i + j >= data.size) break
                out[i + j] = (data[i + j].toInt() xor ks[j].toInt()).toByte()
            }
            i += 16; counter++
        }
        return out
    }
}
