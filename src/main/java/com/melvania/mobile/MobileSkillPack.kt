package com.melvania.mobile

import org.json.JSONObject

/// A parsed install: the payload plus import statistics.
internal data class MobileSkillPack(
  val payload: JSONObject,
  val name: String,
  val references: Int,
  val skipped: Int,
)
