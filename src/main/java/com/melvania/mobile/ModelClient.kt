package com.melvania.mobile

import org.json.JSONObject

/// Non-iterating model call: sends one chat request body and returns the response JSON.
interface ModelClient {
  /**
   * Returns after a single exchange; any follow-up request is the caller's.
   */
  fun chat(body: JSONObject): JSONObject
}
