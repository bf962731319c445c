package com.melvania.mobile

/**
 * 从长文抽取短文时准备好的短文数据。
 */
data class PreparedShort(
    /** 短文的 ws id */
    val wsId: String,
    val title: String,
    /** 来源长文的 ws id */
    val hostWsId: String,
    val hostTitle: String,
    val spec: WritingJobSpec.Short,
)
