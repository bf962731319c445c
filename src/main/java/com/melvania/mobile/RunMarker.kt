package com.melvania.mobile

// 运行进度标记：状态、进度、可用动作及快追相关参数
data class RunMarker(
    val state: String,
    val done: Int,
    val total: Int,
    val actions: List<String>,
    val knowledgeOff: Boolean? = null,
    val knowledgeIds: List<String>? = null
    ,
    val shortFolder: String? = null,
    val shortTitles: List<String>? = null,
    val shortSections: List<ShortSection>? = null,
    val shortWriteModel: String? = null,
    val shortCloudModel: String? = null
)
