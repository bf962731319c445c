/*
 * Lets the user choose where a new item is stored, either managed by a computer ("local") or in
 * cloud space ("cloud"). A remembered CloudStorageChoice holds the mode, the consent flag, the
 * loaded policy, any error and a refresh counter. The loader fetches the policy from Api on the IO
 * dispatcher, and CloudStorageChoiceMobile reads that policy to enable the cloud chip, show limits
 * and ask for consent. Incrementing refresh, as the retry button does, restarts the load.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun rememberCloudStorageChoice(): CloudStorageChoice {
  val s = remember { CloudStorageChoice() }
  // Reloads the cloud space policy whenever refresh is bumped.
  LaunchedEffect(s.refresh) {
    // Consent is cleared on every reload, so the checkbox must be ticked again for the newly
    // loaded policy and its consent version.
    s.consent = false
    try {
      s.policy = withContext(Dispatchers.IO) { Api.cloudSpacePolicy() }
      s.error = null
    } catch (e: Exception) {
      // Clearing the policy on failure disables the cloud chip and hides the policy details until
      // a retry succeeds.
      s.policy = null
      s.error = "读取云空间权益失败：" + friendlyError(e)
    }
  }
  return s
}

@Composable
internal fun CloudStorageChoiceMobile(
  choice: CloudStorageChoice,
  enabled: Boolean = true
) {
  val p = choice.policy
  Column(
    verticalArrangement = Arrangement.spacedBy(5.dp),
    horizontalAlignment = Alignment.Start
  ) {
    Text("存放位置", color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
      FilterChip(
        selected = choice.mode == "local",
        onClick = { choice.mode = "local" },
        label = {
          Text("电脑托管")
        },
        enabled = enabled
      )
      // The cloud chip is enabled only when a policy is loaded and both allowed and createEnabled
      // are true; optBoolean treats a missing key as false.
      FilterChip(
        selected = choice.mode == "cloud",
        onClick = { choice.mode = "cloud" },
        label = {
          Text("云空间")
        },
        enabled = enabled && p?.optBoolean("allowed") == true &&
          p.optBoolean("createEnabled")
      )
    }
    choice.error?.let {
      Text(it, color = MelvaNiaTheme.amber, fontSize = 11.5.sp)
      TextButton(
        onClick = { choice.refresh++ },
        enabled = enabled
      ) { Text("重试") }
    }
    // Both checks compare with == so that a null policy shows neither note, and allowed == false
    // takes precedence.
    if (p?.optBoolean("allowed") == false) {
      Text("云空间需要 Ultra 版。", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
    } else if (p?.optBoolean("createEnabled") == false) {
      Text("云空间暂未开放新建。", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
    }
    if (choice.mode == "local") {
      Text(
        "创建后在电脑端绑定文件夹，由电脑托管文件。",
        color = MelvaNiaTheme.textMuted,
        fontSize = 11.5.sp
      )
    } else if (p != null) {
      // A negative capacity is shown as unlimited rather than formatted as a size.
      val capacity = p.optLong("capacityBytes")
      val types = p.optJSONArray("fileTypes")
      // For example, a fileTypes array of txt and md gives "txt、md"; a missing array gives an
      // empty list.
      val typeText = (0 until (types?.length() ?: 0)).joinToString("、") {
        types?.optString(it).orEmpty()
      }
      val coverMax = p.optLong("bookCoverMaxBytes")
      val policyText = "云空间已用 ${fmtBytes(p.optLong("usedBytes"))} / " +
        "${if (capacity < 0) "不限" else fmtBytes(capacity)}；" +
        "支持 $typeText，单个文本文件最多 ${fmtBytes(p.optLong("fileMaxBytes"))}。" +
        if (coverMax > 0) "书籍封面最多 ${fmtBytes(coverMax)}。" else ""
      Text(policyText, color = MelvaNiaTheme.textSecondary, fontSize = 11.5.sp)
      Text(
        "正文加密存储在服务器，打开和保存不需要托管电脑；读取计入每日流量，导出不计流量。" +
          "存放位置创建后不能更改；降档后停止写入，可导出备份。",
        color = MelvaNiaTheme.textSecondary,
        fontSize = 11.5.sp
      )
      Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
          checked = choice.consent,
          onCheckedChange = { choice.consent = it },
          enabled = enabled
        )
        Text(
          "我已阅读并同意云空间说明（${p.optString("consentVersion")}）",
          color = MelvaNiaTheme.textPrimary,
          fontSize = 11.5.sp
        )
      }
    }
  }
}
