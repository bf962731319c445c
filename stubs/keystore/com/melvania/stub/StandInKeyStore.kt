/*
 * Stand-in for the device's Android Keystore, which the Robolectric host doesn't have: a JCA
 * provider named "AndroidKeyStore" that keeps keys in memory. It takes the KeyGenParameterSpec
 * the app passes (alias, EC curve or AES size) and makes plain JDK keys, so SecureStore and
 * DeviceKey run unchanged. Tests and the start command install it; the app never names it.
 */
package com.melvania.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class StandInKeyStore : java.security.Provider("AndroidKeyStore", "1.0", "in-memory stand-in of the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    private class Entry(val key: Key, val cert: Certificate?)

    /** Only carries the public key, which is all the app reads of it. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Returns without checking anything, whereas a real X.509 certificate, such as the
         * self-signed one Android Keystore issues for a key pair, throws when the signature does
         * not verify.
         */
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString() = "stand-in certificate"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.cert?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.cert
        /**
         * Gives the time of the call, not the time the key was made, which is what Android
         * Keystore reports.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? =
            entries.entries.firstOrNull { it.value.cert == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: error("not initialized")
            // The host's first EC provider: under Robolectric that is Conscrypt, with which SunEC can't start.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(s.algorithmParameterSpec) }.generateKeyPair()
            entries[s.keystoreAlias] = Entry(pair.private, PublicKeyCertificate(pair.public))
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: error("not initialized")
            // Makes an ordinary SunJCE key whose getEncoded returns the raw key bytes; keys held
            // by Android Keystore return null from getEncoded.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(if (s.keySize > 0) s.keySize else 256) }.generateKey()
            entries[s.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    companion object {
        private val entries = ConcurrentHashMap<String, Entry>()

        /** Puts the stand-in in place once per JVM. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInKeyStore())
        }
    }
}
