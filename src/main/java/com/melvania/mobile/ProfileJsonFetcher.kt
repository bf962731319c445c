/*
 * Fetches the profile as a JSONObject by delegating to Api.profile.
 */
package com.melvania.mobile

import org.json.JSONObject

internal suspend fun fetchProfileJson(): JSONObject = Api.profile()
