/*
 * Compose-observable choice between local and cloud storage, where cloud is only ready once a
 * policy allows creation and the user has consented.
 */
package com.melvania.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class CloudStorageChoice {
    var mode by mutableStateOf("local")
    var consent by mutableStateOf(false)
    var policy by mutableStateOf<JSONObject?>(null)
    var error by mutableStateOf<String?>(null)
    var refresh by mutableIntStateOf(0)

    /**
     * Yields the policy's consent version only for consented cloud mode, otherwise null.
     */
    val consentVersion: String?
        get() = if (mode == "cloud" && consent) policy?.optString("consentVersion") else null

    // Local mode is ready without a policy or consent.
    val ready: Boolean
        get() = mode == "local" ||
            (policy?.optBoolean("allowed") == true && policy?.optBoolean("createEnabled") == true && consent)
}
