/*
 * Renders the photo-recognition entry panel: a decorative icon badge, a full-width button that
 * opens the system photo picker for images, and a hint line. The caller owns both the picker
 * launcher and the busy flag. This code only reads the flag, which disables the button and swaps
 * its label for a spinner while recognition runs.
 */
package com.melvania.mobile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The picker's List<Uri> result type means the caller registered a multi-select contract. Reading
 * busy.value inside composition makes the button recompose whenever the caller changes the flag.
 */
@Composable
fun OcrCenterScreenContent(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    busy: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The badge is a 58dp circle filled with the primary colour at 12% alpha, behind a 30dp
        // icon in full primary. The icon's null content description marks it as decorative.
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(CircleShape)
                .background(MelvaNiaTheme.primary.copy(alpha = .12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Filled.PhotoLibrary, null, Modifier.size(30.dp), tint = MelvaNiaTheme.primary)
        }
        // Disabling the button while busy stops a second pick from starting before the previous
        // batch finishes.
        Button(
            onClick = {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            enabled = !busy.value,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.primary)
        ) {
            // While busy, the button shows a 17dp white spinner and the in-progress label instead
            // of the prompt.
            if (busy.value) {
                CircularProgressIndicator(Modifier.size(17.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("正在识别…", fontSize = 13.sp)
            } else {
                Text("选择照片开始识别", fontSize = 13.sp)
            }
        }
        Text("支持 JPG、PNG 等图片 · 单次最多选 5 张", fontSize = 11.sp, color = MelvaNiaTheme.textMuted)
    }
}
