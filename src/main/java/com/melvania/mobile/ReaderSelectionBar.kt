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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bar shown while lines are selected in the reader: selection range, annotation shortcut and actions.
@Composable
internal fun ReaderSelectionBar(
    selAnns: List<AnnotationInfo>, openAnnotation: kotlin.String.() -> kotlin.Unit,
    selStart: androidx.compose.runtime.MutableIntState,
    selEnd: androidx.compose.runtime.MutableIntState,
    reviewable: androidx.compose.runtime.MutableState<Boolean>,
    toast: androidx.compose.runtime.MutableState<String?>, showSheet: androidx.compose.runtime.MutableState<Boolean>,
    anchor: androidx.compose.runtime.MutableState<Int?>,
    anchorEnd: androidx.compose.runtime.MutableIntState
) {
    Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment =
        Alignment.CenterVertically) {
      // Weight 1 gives the label column the leftover width, so the buttons keep their natural
      // size.
      Column(modifier=Modifier.weight(1f)) {
        // Line indices are zero-based and shown plus one. The selection can be extended upward, so
        // selStart may exceed selEnd.
        val first0 = (selStart).component1()
        val first1 = (selEnd).component1()
        val s = if (first0 == first1) "已选第 ${first0+1} 行" else
            "已选第 ${minOf(first0,
                first1)+1}–${maxOf(first0, first1)+1} 行"
        Text(s, color = MelvaNiaTheme.textPrimary, fontSize=13.sp, fontWeight=
            FontWeight.Bold)
        Text("点击另一行可扩选；长按可查看该行批注", color = MelvaNiaTheme.textSecondary,
            fontSize=11.sp)
      }
      // The detail shortcut appears only when exactly one annotation is in the selection; with
      // none or several it is hidden.
      if (selAnns.size == 1) {
        TextButton(onClick = { openAnnotation(selAnns.first().id) }) { Text("详情", color =
            MelvaNiaTheme.primary, fontWeight = FontWeight.SemiBold, fontSize=12.sp) }
      }
      // The indices are read at click time, so the sheet gets the current range rather than the
      // one from the last composition.
      Button(
          onClick = {
            val first2 = (selStart).component1()
            val first3 = (selEnd).component1()
            readerScreenOpenSheet(reviewable, toast, selStart, selEnd, showSheet, first2,
                first3)
          },
          shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor =
          MelvaNiaTheme.primary), contentPadding = PaddingValues(horizontal = 12.dp, vertical =
          6.dp)
      ) { Text("批注", fontWeight = FontWeight.SemiBold, fontSize=12.sp) }
      Spacer(Modifier.width(4.dp))
      TextButton(onClick = {
        clearSelection(anchor,
            anchorEnd, selStart, selEnd)
      }) {
        Text("取消", color = MelvaNiaTheme.textSecondary, fontSize=12.sp)
      }
    }
}
