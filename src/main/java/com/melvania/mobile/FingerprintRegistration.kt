/*
 * Stores DeviceKey.fingerprint() in the shared ref and then attempts device-key registration. The
 * fingerprint is assigned first, so it is set even when registration fails.
 */
package com.melvania.mobile

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class FingerprintRegistration(
    private val fingerprint: Ref.ObjectRef<String?>,
    private val scope: CoroutineScope,
) {
    suspend fun run() {
        fingerprint.element = DeviceKey.fingerprint()
        // 注册失败时静默忽略
        runCatching { Api.ensureDeviceKeyRegistered() }
    }
}
