/*
 * Keeps one P-256 signing key per device in Android Keystore and signs approval decisions with it.
 * Every method that touches the key goes through ensure(), which creates the pair on first use, so
 * callers need no setup step. A caller builds decision bytes, usually feeding nonce() and
 * nowSignedAtUtcMs() into canonicalBytes(), then passes them to sign(). A holder of
 * publicKeySpki() can then check the returned signature.
 */
package com.melvania.mobile

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/** Per-device P-256 signing key in Android Keystore. */
object DeviceKey {
    /**
     * ensure(), publicKeySpki() and sign() all read this alias; if it changes, a new key is made
     * and the fingerprint changes.
     */
    private const val ALIAS = "melvania-approval-key"

    /**
     * The Keystore must be loaded before any alias lookup, and the Android store takes no input
     * stream.
     */
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * The key is created only when the alias is absent, so repeated calls reuse one key pair; the
     * store is returned either way.
     */
    private fun ensure(): KeyStore = keyStore().also { ks ->
        if (!ks.containsAlias(ALIAS)) {
            val gen = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore"
            )
            val spec = KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
            gen.initialize(spec)
            // The returned pair is dropped because the Keystore keeps it under the alias and later
            // reads fetch it from there.
            gen.generateKeyPair()
        }
    }

    /** P-256 SubjectPublicKeyInfo DER, base64. */
    fun publicKeySpki(): String {
        val cert = ensure().getCertificate(ALIAS)
        // The encoded public key is the X.509 SubjectPublicKeyInfo DER, sent without line breaks.
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }

    /** First 16 bytes of SHA-256(SPKI DER), colon-separated uppercase hex. */
    fun fingerprint(): String {
        val der = Base64.decode(publicKeySpki(), Base64.NO_WRAP)
        val h = MessageDigest.getInstance("SHA-256").digest(der)
        // Masking with 0xFF maps a signed byte to 0..255, so -1 prints "FF"; 16 bytes give 32 hex
        // digits joined by 15 colons.
        return h.take(16).joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
    }

    fun sign(canonical: String): String = sign(canonical.toByteArray())

    fun sign(canonical: ByteArray): String {
        // SHA256withECDSA below matches the SHA-256 digest allowed when the key was generated.
        val key = ensure().getKey(ALIAS, null) as java.security.PrivateKey
        val s = Signature.getInstance("SHA256withECDSA")
        s.initSign(key)
        s.update(canonical)
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP)
    }

    const val ALGORITHM_ES256 = "ES256"

    /** 16 random bytes, URL-safe Base64 without padding: one per signed decision. */
    fun nonce(): String {
        val b = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        // 16 bytes encode to 22 characters, since padding is dropped.
        return Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /** Signing time in UTC epoch milliseconds, moved by the skew the server reported. */
    fun nowSignedAtUtcMs(skewMs: Long): Long = System.currentTimeMillis() + skewMs

    /** v3 decision bytes: every field the server checks, one per line, UTF-8. */
    fun canonicalBytes(
        method: String, apiPath: String, targetSha256: String, displayedDiffSha256: String,
        decision: String, deviceId: String, proposalId: String, nonce: String, signedAtUtc: Long,
    ): ByteArray = listOf(
        "v3", method, apiPath, targetSha256, displayedDiffSha256,
        decision, deviceId, proposalId, nonce, signedAtUtc.toString(),
    ).joinToString("\n").toByteArray(Charsets.UTF_8)

    /**
     * Builds the older v2 form: eight fields in fixed order, joined by "|".
     */
    fun canonical(
        proposalId: String, baseVersion: String, targetSha256: String,
        diffSha256: String, decision: String, decidedAt: String, deviceId: String,
    ) = "v2|$proposalId|$baseVersion|$targetSha256|$diffSha256|$decision|$decidedAt|$deviceId"

    /**
     * Gives 64 lowercase hex characters, unlike the uppercase colon form of fingerprint().
     */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
