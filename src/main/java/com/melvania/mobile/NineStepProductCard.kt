/*
 * Renders the product card for the current plan step: a bold title, the product as Markdown or as
 * an editable field, and buttons to re-read, copy and adopt it. The caller owns all state. The
 * field shows `text` but writes edits into `product`, so the caller must rebuild `text` from
 * `product` for typing to appear. Reading and adopting run through callbacks, and the `reading`
 * and `adopting` flags only disable buttons and change labels. `isOpening` adds a note and
 * relabels the adopt button.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 当前步骤的产物卡片：查看/编辑、重新读取、复制与采纳。 */
@Composable
internal fun NineStepProductCard(
    cur: PlanStep,
    text: String,
    isOpening: Boolean,
    clipboard: ClipboardManager,
    editingProduct: MutableState<Boolean>,
    product: MutableState<String?>,
    reading: Boolean,
    adopting: Boolean,
    onReadProduct: () -> Unit,
    onAdopt: () -> Unit,
): Unit {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("「" + cur.title + "」的产物", color = MelvaNiaTheme.emeraldInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (editingProduct.value) {
            // Edits go straight into `product` as the user types, so there is no separate save
            // step.
            OutlinedTextField(
                value = text,
                onValueChange = { product.value = it },
                modifier = Modifier.fillMaxWidth(),
                minLines = 6,
                label = { Text("产物") },
            )
        } else {
            MarkdownView(text)
        }
        // Leaving edit mode only flips back to the Markdown view, because the edits already live
        // in `product`.
        TextButton(onClick = { editingProduct.value = !editingProduct.value }) {
            Text(if (editingProduct.value) "完成编辑" else "编辑")
        }
        // Stays disabled while `reading` is true, so no second read can start from here until the
        // caller clears the flag.
        TextButton(onClick = onReadProduct, enabled = !reading) {
            Text(if (reading) "读取中……" else "重新读取")
        }
        if (isOpening) Text("采纳后会将开篇写成第 1 章草稿，不覆盖已有同名文件。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Copies `text` as currently shown, not `product`.
            OutlinedButton(
                onClick = {
                    clipboard.setText(AnnotatedString(text))
                    Snack.show("产物已复制")
                },
                shape = RoundedCornerShape(10.dp),
            ) { Text("复制") }
            // Needs non-whitespace text: "  \n" keeps it disabled. `weight(1f)` makes it fill the
            // row space left beside the copy button.
            Button(
                onClick = onAdopt,
                enabled = !adopting && text.isNotBlank(),
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.emeraldInk),
            ) { Text(if (adopting) "采纳中……" else if (isOpening) "采纳为第 1 章" else "采纳") }
        }
    }
}
