/*
 * Checks SecureStore against the raw SharedPreferences file named "melvania": values are saved
 * encrypted and read back, a clear keeps the remembered account, and Api.init encrypts tokens that
 * were stored in plain text. raw() bypasses SecureStore so the tests can inspect what is actually
 * on disk.
 */
package com.melvania.mobile

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun raw(key: String) = ctx.getSharedPreferences("melvania", Context.MODE_PRIVATE).getString(key, null)

    // Starts the stand-in server before Api is first touched: Api.BASE is read once, at Api's start.
    @get:Rule val server = ServerRule()

    @Test fun valuesAreStoredEncryptedAndReadBack() {
        SecureStore.put(ctx, "accessToken", "abc.def")
        assertTrue(SecureStore.isEncrypted(raw("accessToken")!!))
        // The plain value must not appear anywhere in the stored form.
        assertFalse(raw("accessToken")!!.contains("abc.def"))
        assertEquals("abc.def", SecureStore.get(ctx, "accessToken"))
        // Putting null removes the value.
        SecureStore.put(ctx, "accessToken", null)
        assertNull(SecureStore.get(ctx, "accessToken"))
    }

    @Test fun clearKeepsTheRememberedLoginOnly() {
        SecureStore.put(ctx, "accessToken", "a")
        SecureStore.put(ctx, "rememberAccount", "me@example.com")
        // A clear drops the access token but keeps rememberAccount.
        SecureStore.clear(ctx)
        assertNull(SecureStore.get(ctx, "accessToken"))
        assertEquals("me@example.com", SecureStore.get(ctx, "rememberAccount"))
    }

    @Test fun legacyPlainTokensAreEncryptedOnceAtInit() {
        // Writes plain values straight to the prefs, without going through SecureStore.
        ctx.getSharedPreferences("melvania", Context.MODE_PRIVATE).edit()
            .putString("accessToken", "plain-access").putString("refreshToken", "plain-refresh").commit()
        // init must still read the plain tokens and rewrite them encrypted.
        Api.init(ctx)
        assertEquals("plain-access", Api.accessToken)
        assertTrue(SecureStore.isEncrypted(raw("accessToken")!!))
        assertEquals("plain-refresh", SecureStore.get(ctx, "refreshToken"))
        val enc = raw("refreshToken")!!
        // legacyTokensToEncrypt returns only the values that are still plain: two encrypted values
        // give null to null, while a plain "x" gives "x" to null.
        assertEquals(null to null, Api.legacyTokensToEncrypt(raw("accessToken"), enc))
        assertEquals("x" to null, Api.legacyTokensToEncrypt("x", enc))
    }
}
