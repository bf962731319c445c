/*
 * Two helpers update the knowledge-base selection held in caller-owned MutableState holders. Each
 * sets kbTouched before replacing kbIds with a new set.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 恢复为知识库条目自带的默认勾选。
private fun selectDefaultKb(
    kb: List<ShortKbItem>,
    kbTouched: MutableState<Boolean>,
    kbOff: MutableState<Boolean>,
    kbIds: MutableState<Set<String>>
) {
    kbTouched.value = true
    kbOff.value = false
    // Also clears kbOff. Ids come only from items flagged selected, and duplicate ids collapse
    // into one set entry.
    kbIds.value = kb.filter { it.selected }.map { it.id }.toSet()
}

/**
 * on is the item's current state: on=true with {a,b} for item b gives {a}, and on=false gives
 * {a,b} plus b, which is unchanged.
 */
private fun toggleKb(
    on: Boolean,
    item: ShortKbItem,
    kbTouched: MutableState<Boolean>,
    kbIds: MutableState<Set<String>>
) {
    kbTouched.value = true
    kbIds.value = if (on) kbIds.value - item.id else kbIds.value + item.id
}
