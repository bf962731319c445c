package com.melvania.mobile

import org.json.JSONObject

/**
 * 助手配置表单。
 * @property manual 手填配置，可为空。
 */
data class AssistantForm(
  val id: String,
  val name: String,
  val manual: JSONObject?,
)
