/*
 * Renders a horizontal bar that labels the current line selection and offers annotation actions.
 * The selection indices live in MutableIntState holders owned by the caller, so the label
 * recomposes when they change, and each button reads their latest values when tapped. Opening the
 * annotation sheet and clearing the selection are handed to readerScreenOpenSheet and
 * clearSelection, which receive the same state holders.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bar shown while lines are selected in the reader: selection range, annotation shortcut and actions.
@Composable
internal fun ReaderSelectionBar(
    selAnns: List<AnnotationInfo>, openAnnotation: String.() -> Unit,
    selStart: MutableIntState,
    selEnd: MutableIntState,
    reviewable: MutableState<Boolean>,
    toast: MutableState<String?>, showSheet: MutableState<Boolean>,
    anchor: MutableState<Int?>,
    anchorEnd: MutableIntState
) {
    Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment =
        Alignment.CenterVertically) {
      // A weight of 1f lets the label column take all leftover width, which pushes the buttons to
      // the end of the row.
      Column(modifier=Modifier.weight(1f)) {
        val startIndex = selStart.intValue
        val endIndex = selEnd.intValue
        // The indices are zero-based and may arrive in either order, so the label sorts them and
        // shows them one-based. For example, start 5 and end 2 give 第 3–6 行, and equal indices
        // name a single line.
        val s = if (startIndex == endIndex) "已选第 ${startIndex+1} 行" else
            "已选第 ${minOf(startIndex,
                endIndex)+1}–${maxOf(startIndex, endIndex)+1} 行"
        Text(s, color = MelvaNiaTheme.textPrimary, fontSize=13.sp, fontWeight=
            FontWeight.Bold)
        Text("点击另一行可扩选；长按可查看该行批注", color = MelvaNiaTheme.textSecondary,
            fontSize=11.sp)
      }
      // Details appears only when exactly one annotation is attached to the selection, so first()
      // cannot fail here. The id becomes the receiver of the openAnnotation extension lambda.
      if (selAnns.size == 1) {
        TextButton(onClick = { openAnnotation(selAnns.first().id) }) { Text("详情", color =
            MelvaNiaTheme.primary, fontWeight = FontWeight.SemiBold, fontSize=12.sp) }
      }
      // The indices are read again inside the click handler so the sheet gets the selection as it
      // is at tap time. Both the state holders and these plain values are passed on.
      Button(
          onClick = {
            val startIndex = selStart.intValue
            val endIndex = selEnd.intValue
            readerScreenOpenSheet(reviewable, toast, selStart, selEnd, showSheet, startIndex,
                endIndex)
          },
          shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor =
          MelvaNiaTheme.primary), contentPadding = PaddingValues(horizontal = 12.dp, vertical =
          6.dp)
      ) { Text("批注", fontWeight = FontWeight.SemiBold, fontSize=12.sp) }
      Spacer(Modifier.width(4.dp))
      // Cancel hands the anchor states and both selection states to clearSelection.
      TextButton(onClick = {
        clearSelection(anchor,
            anchorEnd, selStart, selEnd)
      }) {
        Text("取消", color = MelvaNiaTheme.textSecondary, fontSize=12.sp)
      }
    }
}
