package com.melvania.mobile

/** 伏笔沉寂等级。 */
enum class StaleLevel { OK, WARN, DANGER }
