/*
 * Every value comes from the seed through SHA-256. The proof is a labelled hash, the vault is the
 * hash of the proof's hex, and the key uses a second label. seal and open both bind the vault as
 * associated data, so a box opens only under the same seed.
 */
package com.soltazo.loomwing.data

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Derives an access proof, a vault id and an AES-GCM save key from a 32-byte seed. */
class RecoveryKey(private val seed: ByteArray) {
    init { require(seed.size == 32) }
    val proof: String = sha("loomwing/access/v1".encodeToByteArray() + seed).hex()
    val vault: String = sha(proof.encodeToByteArray()).hex()
    private val key = SecretKeySpec(sha("loomwing/save/v1".encodeToByteArray() + seed), "AES")

    fun seal(bytes: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key)
        // seal puts this IV in front of the output, so open expects exactly 12 bytes.
        check(c.iv.size == 12)
        c.updateAAD(vault.encodeToByteArray())
        val out = c.iv + c.doFinal(bytes)
        require(out.size <= 512 * 1024)
        return out
    }

    fun open(box: ByteArray): ByteArray {
        // A 12-byte IV plus a 16-byte tag makes 28, so a box needs at least one ciphertext byte.
        require(box.size in 29..512 * 1024)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, box, 0, 12))
        c.updateAAD(vault.encodeToByteArray())
        return c.doFinal(box, 12, box.size - 12)
    }

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
