/*
 * Renders the Compose form for starting a new short piece: title, optional idea, target length,
 * channel, genre and up to three tags, storage mode, host workspace, writing and audit assistants,
 * and a reference-knowledge switch. Every input lives in a MutableState holder owned by the
 * caller, so each edit goes straight into shared state. The caller also supplies values it has
 * already worked out, such as activeTax, genre, tags and activeChannelId, and the form only reads
 * those. The launch button passes all holders to shortWritingScreenCreate. Two small helpers
 * format an assistant's price line and a model chip label.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the caller's state holders plus derived, read-only inputs for one render of the form.
 * Several of them are never read here and are only passed on to shortWritingScreenCreate when the
 * user launches: channel, scope, errorState, showFormState, showRadarState, preparedState,
 * loadingState, workspacesState, taxState and selectedState. Because the holders are shared, any
 * change the form makes shows up on the caller's side at once.
 */
internal class NewShortFormContent(
    private val titleState: MutableState<String>,
    private val ideaState: MutableState<String>,
    private val activeTax: ShortTaxonomy?,
    private val genre: ShortGenre?,
    private val tags: List<ShortTag>,
    private val cloudChoice: CloudStorageChoice,
    private val hostWsIdState: MutableState<String>,
    private val cloudModelState: MutableState<String>,
    private val hosts: List<JSONObject>,
    private val wordsState: MutableIntState,
    private val activeChannelId: String,
    private val channel: ShortChannel?,
    private val cloudAuditModelState: MutableState<String>,
    private val auditModelState: MutableState<String?>,
    private val knowledgeOffState: MutableState<Boolean>,
    private val writeModelState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val channelIdState: MutableState<String>,
    private val genreIdState: MutableState<String>,
    private val genres: List<ShortGenre>,
    private val tagIdsState: MutableState<List<String>>,
    private val busyState: MutableState<Boolean>,
    private val cloudModelsState: MutableState<List<GatewayModelInfo>>,
    private val cloudModelsErrorState: MutableState<String?>,
    private val auditModelLabelState: MutableState<String>,
    private val profilesState: MutableState<Map<String, JSONObject>>,
    private val auditDesktopState: MutableState<DesktopAgentState?>,
    private val showWritePickerState: MutableState<Boolean>,
    private val showAuditPickerState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val showFormState: MutableState<Boolean>,
    private val showRadarState: MutableState<Boolean>,
    private val preparedState: MutableState<PreparedShort?>,
    private val loadingState: MutableState<Boolean>,
    private val workspacesState: MutableState<List<JSONObject>>,
    private val taxState: MutableState<ShortTaxonomy?>,
    private val selectedState: MutableState<String?>,
) {
    // Declared as a composable operator so an instance can be called like a function inside a
    // composition. All drawing and every click handler live in this one body, and each handler
    // writes to the delegated state below.
    @Composable
    operator fun invoke() {
                // Property delegation makes every read subscribe to the holder, so the form
                // recomposes when the caller changes it, and every assignment writes back into the
                // caller's holder. Holders the form only reads, such as busy, cloudModels and
                // profiles, are bound with val.
                var title by titleState
                var idea by ideaState
                var hostWsId by hostWsIdState
                var cloudModel by cloudModelState
                var words by wordsState
                var cloudAuditModel by cloudAuditModelState
                var auditModel by auditModelState
                var knowledgeOff by knowledgeOffState
                var writeModel by writeModelState
                var channelId by channelIdState
                var genreId by genreIdState
                var tagIds by tagIdsState
                val busy by busyState
                val cloudModels by cloudModelsState
                val cloudModelsError by cloudModelsErrorState
                var auditModelLabel by auditModelLabelState
                val profiles by profilesState
                val auditDesktop by auditDesktopState
                var showWritePicker by showWritePickerState
                var showAuditPicker by showAuditPickerState
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("新建短篇", color = MelvaNiaTheme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The title is cut to 60 characters by take. Pasting an 80-character title
                    // keeps only the first 60, and the extra text is dropped without any message.
                    OutlinedTextField(
                        title, { title = it.take(60) }, Modifier.fillMaxWidth(),
                        singleLine = true, label = { Text("题目") },
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = MelvaNiaTheme.primary,
                            unfocusedBorderColor = MelvaNiaTheme.borderGlass,
                        ),
                    )
                    // The idea is capped the same way at 2000 characters. The box grows from 4 to
                    // 8 visible lines and scrolls after that.
                    OutlinedTextField(
                        idea, { idea = it.take(2000) }, Modifier.fillMaxWidth(),
                        maxLines = 8, minLines = 4, label = { Text("你的想法（选填）") },
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = MelvaNiaTheme.primary,
                            unfocusedBorderColor = MelvaNiaTheme.borderGlass,
                        ),
                    )
                    Text("目标字数", color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each entry in SHORT_WORDS becomes one pill. A pill is highlighted when
                        // words equals its value, and clicking it stores that value. Because a
                        // single int backs all the pills, exactly one can be selected at a time.
                        SHORT_WORDS.forEach { n ->
                            val selected = words == n
                            Surface(
                                shape = RoundedCornerShape(50),
                                color = if (selected) MelvaNiaTheme.primary else MelvaNiaTheme.surfaceCard,
                                modifier = Modifier.clickable { words = n },
                            ) {
                                Text(
                                    "${n}字", color = if (selected) Color.White else MelvaNiaTheme.textPrimary,
                                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                )
                            }
                        }
                    }
                    // Without a taxonomy, the channel, genre and tag pickers are hidden and only a
                    // warning is shown. channelId, genreId and tagIds keep whatever values they
                    // already had, and they still reach the create call.
                    if (activeTax == null) {
                        Text("类目暂时读不到：可以先不选，电脑端写创作卡时只按你的故事想法。", color = MelvaNiaTheme.amber, fontSize = 11.5.sp)
                    } else {
                        Text("频道", color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Highlighting compares against activeChannelId, which the caller
                            // derives, not against the raw channelId. A click writes channelId,
                            // and the highlight moves only after the caller derives the new
                            // activeChannelId from it.
                            activeTax.channels.forEach { ch ->
                                val selected = activeChannelId == ch.id
                                Surface(
                                    shape = RoundedCornerShape(50),
                                    color = if (selected) MelvaNiaTheme.primary else MelvaNiaTheme.surfaceCard,
                                    modifier = Modifier.clickable {
                                        channelId = ch.id
                                        // Clears the genre when the current genreId is not a genre
                                        // in this taxonomy that lists the clicked channel.
                                        // Example: genre g1 with channels [a] is selected and the
                                        // user clicks channel b, so genreId becomes "". An empty
                                        // genreId matches nothing and is simply set to "" again.
                                        if (activeTax.genres.none { it.id == genreId && it.channels.contains(ch.id) }) genreId = ""
                                    },
                                ) {
                                    Text(
                                        ch.name,
                                        color = if (selected) Color.White else MelvaNiaTheme.textPrimary,
                                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                    )
                                }
                            }
                        }
                        Text("题材（可不选）", color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The "unspecified" pill is highlighted whenever genre is null. That
                            // happens for an empty genreId or for any id the caller could not
                            // resolve. Clicking the pill clears genreId.
                            Surface(
                                shape = RoundedCornerShape(50),
                                color = if (genre == null) MelvaNiaTheme.primary else MelvaNiaTheme.surfaceCard,
                                modifier = Modifier.clickable { genreId = "" },
                            ) {
                                Text(
                                    "不指定", color = if (genre == null) Color.White else MelvaNiaTheme.textPrimary,
                                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                )
                            }
                            // Selection is checked against the resolved genre object's id, not
                            // against genreId. So a pill lights up only after the caller resolves
                            // the stored id to that genre.
                            genres.forEach { gg ->
                                val selected = genre?.id == gg.id
                                Surface(
                                    shape = RoundedCornerShape(50),
                                    color = if (selected) MelvaNiaTheme.primary else MelvaNiaTheme.surfaceCard,
                                    modifier = Modifier.clickable { genreId = gg.id },
                                ) {
                                    Text(
                                        gg.name, color = if (selected) Color.White else MelvaNiaTheme.textPrimary,
                                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                    )
                                }
                            }
                        }
                        // The hint line appears only when a genre is selected and its hint is not
                        // null.
                        genre?.hint?.let { Text(it, color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp, lineHeight = 16.sp) }
                        // The whole tag section, heading included, is left out when the caller
                        // supplies no tags for the current choice.
                        if (tags.isNotEmpty()) {
                            Text("标签（最多 3 个）", color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                tags.forEach { tag ->
                                    val selected = tagIds.contains(tag.id)
                                    Surface(
                                        shape = RoundedCornerShape(50),
                                        color = if (selected) MelvaNiaTheme.primary.copy(alpha = 0.14f) else MelvaNiaTheme.surfaceCard,
                                        border = BorderStroke(1.dp, if (selected) MelvaNiaTheme.primary else MelvaNiaTheme.borderGlass),
                                        modifier = Modifier.clickable {
                                            // Toggles a tag with a cap of three. A selected tag is
                                            // removed. When three are already chosen, clicking
                                            // another tag changes nothing and shows no message.
                                            // Otherwise the tag is added to the end. Example: with
                                            // [a, b, c], clicking d leaves [a, b, c] and clicking
                                            // b gives [a, c]. The list stays in click order.
                                            tagIds = when {
                                                selected -> tagIds - tag.id
                                                tagIds.size >= 3 -> tagIds
                                                else -> tagIds + tag.id
                                            }
                                        },
                                    ) {
                                        Text(
                                            tag.name, color = if (selected) MelvaNiaTheme.primary else MelvaNiaTheme.textPrimary,
                                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The storage choice is disabled while busy, so the mode cannot change during
                    // a create call.
                    CloudStorageChoiceMobile(cloudChoice, !busy)
                    // This section appears only in cloud mode. The chips list the fetched
                    // cloudModels, and clicking one stores its id in cloudModel.
                    if (cloudChoice.mode == "cloud") {
                        Text("云端写作助手", color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            cloudModels.forEach { model ->
                                FilterChip(
                                    selected = cloudModel == model.id,
                                    onClick = { cloudModel = model.id },
                                    label = { ShortModelChipContent(model) },
                                )
                            }
                        }
                        // The description and price appear only when cloudModel matches a listed
                        // model. A stale or empty id shows no details, and in cloud mode it also
                        // keeps the launch button disabled.
                        cloudModels.firstOrNull { it.id == cloudModel }?.let { model ->
                            Text(
                                model.description?.let { assistantDisplayText(it) } ?: "暂无简介",
                                color = MelvaNiaTheme.textSecondary, fontSize = 11.sp,
                            )
                            // Wraps the gateway model in a DesktopModel so assistantPrice can
                            // format cloud and desktop assistants the same way. The display name
                            // falls back to the id.
                            Text(
                                assistantPrice(DesktopModel(model.id, model.displayName ?: model.id, pricing = model.pricing)),
                                color = MelvaNiaTheme.textSecondary, fontSize = 11.sp,
                            )
                        }
                        cloudModelsError?.let {
                            Text(it, color = MelvaNiaTheme.amber, fontSize = 11.sp)
                        }
                        Text(
                            "云端助手执行写作，所选电脑负责推进步骤。云端选题不联网，趋势只能作为未经验证的推断。",
                            color = MelvaNiaTheme.textMuted,
                            fontSize = 11.sp,
                        )
                    }
                    Text("选择发起任务的托管空间", color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // optString returns an empty string when "id" is missing. A blank hostWsId
                        // keeps the launch button disabled.
                        hosts.forEach { host ->
                            val id = host.optString("id")
                            val selected = hostWsId == id
                            Surface(
                                shape = RoundedCornerShape(50),
                                color = if (selected) MelvaNiaTheme.primary else MelvaNiaTheme.surfaceCard,
                                modifier = Modifier.clickable {
                                    // Switching to a different host drops the write assistant, the
                                    // audit assistant and the audit label. Clicking the host that
                                    // is already selected keeps those picks.
                                    if (hostWsId != id) {
                                        writeModel = null
                                        auditModel = null
                                        auditModelLabel = ""
                                    }
                                    hostWsId = id
                                },
                            ) {
                                Text(
                                    writingBookTitle(host, profiles),
                                    color = if (selected) Color.White else MelvaNiaTheme.textPrimary,
                                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                )
                            }
                        }
                    }
                    // The storage note depends on the mode: in cloud mode the chosen host must be
                    // online, and in local mode the app explains where the piece is bound on the
                    // computer.
                    Text(
                        if (cloudChoice.mode == "cloud")
                            "短篇文件保存在新建的云空间；所选托管电脑需要在线才能推进短篇。"
                        else
                            "短篇会新建自己的空间；电脑端会自动把它绑到「文稿/MelvaNia/短篇/<书名>」，不用你选目录。",
                        color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp, lineHeight = 16.sp,
                    )
                    // This section appears only in local mode. writer is resolved by matching
                    // writeModel against auditDesktop's model keys. It is null when nothing is
                    // picked or the key is no longer in the list, and then the automatic
                    // placeholder is shown.
                    if (cloudChoice.mode != "cloud") {
                        Text("短篇写作助手", color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                        val writer = auditDesktop?.models?.firstOrNull { it.key == writeModel }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // "== true" treats a missing auditDesktop or a null model list as
                            // disabled. The picker opens only when at least one model exists, and
                            // the picker dialog reads showWritePicker elsewhere.
                            TextButton(
                                onClick = { showWritePicker = true },
                                enabled = auditDesktop?.models?.isNotEmpty() == true,
                            ) {
                                // The label falls back from the model's label to its key, and then
                                // to the automatic placeholder.
                                Text(
                                    writer?.label ?: writer?.key ?: "选择短篇写作助手（自动）",
                                    color = MelvaNiaTheme.primary, fontSize = 12.5.sp,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // The clear button is shown only while a pick exists. Clearing returns
                            // writeModel to null, which shows the automatic placeholder again.
                            if (writeModel != null) {
                                TextButton(onClick = { writeModel = null }) {
                                    Text("清除", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
                                }
                            }
                        }
                        writer?.let {
                            // The description is shown only when it is not blank. The price line
                            // is always shown for a resolved writer.
                            if (!it.desc.isNullOrBlank()) Text(it.desc, color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
                            Text(assistantPrice(it), color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
                        }
                        Text(
                            "用于选题、创作卡、正文和修订；自检可另选。选择时可查看简介和积分。",
                            color = MelvaNiaTheme.textMuted,
                            fontSize = 11.sp,
                        )
                    }
                    Text("参考知识", color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The state stores "off" while the box shows "on", so both directions are
                        // inverted. Checking the box sets knowledgeOff to false.
                        Checkbox(!knowledgeOff, { knowledgeOff = !it })
                        Text("在选题和创作卡中使用参考知识", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                    }
                    Text(
                        "关闭后不召回知识库；助手自己的联网调研和写作方法不受影响。",
                        color = MelvaNiaTheme.textMuted, fontSize = 11.sp,
                    )
                    Text("自检交叉审核助手（进阶，可不选）", color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    // In cloud mode the audit pick is a plain id. The skip chip stores "", and any
                    // blank value counts as skipped.
                    if (cloudChoice.mode == "cloud") {
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            FilterChip(selected = cloudAuditModel.isBlank(), onClick = { cloudAuditModel = "" }, label = { Text("跳过") })
                            cloudModels.forEach { m ->
                                FilterChip(
                                    selected = cloudAuditModel == m.id,
                                    onClick = { cloudAuditModel = m.id },
                                    label = { ShortModelChipContent(m) },
                                )
                            }
                        }
                    } else {
                    // In local mode the audit pick is made in a picker opened through
                    // showAuditPicker. That picker fills auditModel and auditModelLabel, and this
                    // row only shows the label or a placeholder when it is empty.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(
                            onClick = { showAuditPicker = true },
                            enabled = auditDesktop?.models?.isNotEmpty() == true,
                        ) {
                            Text(
                                auditModelLabel.ifEmpty { "跳过 / 选择审核助手" },
                                color = MelvaNiaTheme.primary, fontSize = 12.5.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Clearing resets the id and its label together, so the row never shows a
                        // label for an assistant that is no longer chosen.
                        if (auditModel != null) {
                            TextButton(onClick = {
                                auditModel = null
                                auditModelLabel = ""
                            }) {
                                Text("清除", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
                            }
                        }
                    }
                    }
                    // The blocking reason is shown only in local mode and only when auditDesktop
                    // reports one.
                    if (cloudChoice.mode != "cloud" && auditDesktop?.blockedReason != null) {
                        Text(
                            "要指定交叉审核助手需托管电脑在线且已配置助手：${auditDesktop?.blockedReason}",
                            color = MelvaNiaTheme.textMuted, fontSize = 11.sp, lineHeight = 15.sp,
                        )
                    }
                    // Launching needs all of these: not busy, a non-blank host, cloudChoice.ready,
                    // and, in cloud mode only, a cloudModel that is present in cloudModels.
                    // Example: in cloud mode with an empty model list the button stays disabled.
                    // In local mode no writer pick is required.
                    Button(
                        onClick = {
                            // The screen's create step reads and resets the form state itself.
                            shortWritingScreenCreate(
                                cloudChoice, hosts, activeChannelId, genre, channel, tags, activeTax, scope,
                                busyState, hostWsIdState, cloudModelsState, cloudModelState, errorState,
                                titleState, ideaState, wordsState, tagIdsState, cloudAuditModelState,
                                auditModelState, knowledgeOffState, writeModelState, showFormState,
                                showRadarState, profilesState, preparedState, loadingState, workspacesState,
                                taxState, selectedState,
                            )
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy && hostWsId.isNotBlank() && cloudChoice.ready &&
                            (cloudChoice.mode != "cloud" || cloudModels.any { it.id == cloudModel }),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        // The spinner sits beside the label while busy. Because the enabled check
                        // includes !busy, the button cannot be pressed again during the create
                        // call.
                        if (busy) CircularProgressIndicator(
                            Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp,
                        )
                        Text(if (busy) "发起中…" else "发起短篇")
                    }
                }
    }
}

/** 助手价格一行（每百万 tokens 的积分）；没有价格时说明。 */
internal fun assistantPrice(m: DesktopModel): String =
    m.pricing?.let { "输入 ${fmtPoints(it.input)} · 输出 ${fmtPoints(it.output)}（每百万 tokens）" } ?: "暂无价格"

/**
 * Shows the model's display name, falling back to its id, on a single line with an ellipsis, so
 * long names are cut off in the chip instead of wrapping.
 */
@Composable
internal fun ShortModelChipContent(model: GatewayModelInfo) {
    Text(model.displayName ?: model.id, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
