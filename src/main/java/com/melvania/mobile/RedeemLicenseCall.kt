/*
 * Forwards a license code to Api.redeemLicense and returns its JSON.
 */
package com.melvania.mobile

import org.json.JSONObject

internal suspend fun redeemLicenseCall(code: String): JSONObject = Api.redeemLicense(code)
