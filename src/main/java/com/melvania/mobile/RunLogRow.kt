package com.melvania.mobile

// 一行运行日志，挂在它所属的轮次下面
data class RunLogRow(val at: String, val kind: String, val text: String, val round: Int)
