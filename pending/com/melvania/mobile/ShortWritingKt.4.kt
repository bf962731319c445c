package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Prepended to the cloud audit model name; a blank cloud audit model gets no prefix and stays
 * null.
 */
private const val AUDIT_MODEL_PREFIX = "melvania-cloud-writer/"

internal fun shortWritingScreenCreate(
    cloudChoice: CloudStorageChoice,
    hosts: List<JSONObject>,
    activeChannelId: String,
    selectedGenre: ShortGenre?,
    selectedChannel: ShortChannel?,
    selectedTags: List<ShortTag>,
    activeTaxonomy: ShortTaxonomy?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    hostWsId: MutableState<String>,
    cloudModels: MutableState<List<GatewayModelInfo>>,
    cloudModel: MutableState<String>,
    error: MutableState<String?>,
    title: MutableState<String>,
    idea: MutableState<String>,
    targetWords: MutableIntState,
    selectedTagIds: MutableState<List<String>>,
    cloudAuditModel: MutableState<String>,
    auditModel: MutableState<String>,
    knowledgeOff: MutableState<Boolean>,
    writeModel: MutableState<String>,
    showForm: MutableState<Boolean>,
    showWindPanel: MutableState<Boolean>,
    profiles: MutableState<Map<String, JSONObject>>,
    prepared: MutableState<PreparedShort?>,
    loading: MutableState<Boolean>,
    workspaces: MutableState<List<JSONObject>>,
    tax: MutableState<ShortTaxonomy>,
    selected: MutableState<String>,
) {
    val model = cloudChoice
    val currentBusy = busy.value
    // Returns silently while a create is running, so a repeated tap cannot start a second
    // workspace.
    if (currentBusy || hostWsId.value.isBlank()) return
    if (!model.ready) return
    // In cloud mode the chosen model must still be in the fetched list; otherwise nothing happens.
    if (model.mode == "cloud" &&
        cloudModels.value.none { it.id == cloudModel.value }
    ) {
        return
    }
    val selectedHostId = hostWsId.value
    val host = hosts.firstOrNull { it.optString("id") == selectedHostId } ?: run {
        error.value = "请选择一个托管空间"
        return
    }
    val reqTitle = title.value.trim()
    // Only the workspace name falls back to a default; the spec keeps the trimmed title even when
    // blank.
    val folderTitle = reqTitle.ifBlank { "未命名短篇" }
    val reqIdea = idea.value.trim()
    val reqWords = targetWords.intValue
    val channelId = activeChannelId
    val genreId = selectedGenre?.id.orEmpty()
    val tagIds = selectedTagIds.value
    val channelName = selectedChannel?.name.orEmpty()
    val genreName = selectedGenre?.name.orEmpty()
    val genreHint = selectedGenre?.hint.orEmpty()
    val tagNames = selectedTags
        .filter { it.id in selectedTagIds.value }
        .map(ShortTag::name)
    val taxVersion = activeTaxonomy?.version.orEmpty()
    val folder = "短篇/${shortFolderName(reqTitle)}"
    // 云端：审改模型为空则不审改，否则加云端写作前缀；非云端直接用所选审改模型
    val effectiveAuditModel = if (model.mode == "cloud") {
        cloudAuditModel.value.takeUnless { it.isBlank() }?.let { AUDIT_MODEL_PREFIX + it }
    } else {
        auditModel.value
    }
    val meta = ShortMeta(
        idea = reqIdea,
        targetWords = reqWords,
        channelId = channelId,
        genreId = genreId,
        tagIds = tagIds,
        channelName = channelName,
        genreName = genreName,
        genreHint = genreHint,
        tagNames = tagNames,
        taxonomyVersion = taxVersion,
        folder = folder,
        title = reqTitle,
        auditModel = effectiveAuditModel,
        knowledgeOff = knowledgeOff.value,
        cloudModel = cloudModel.value.takeIf { model.mode == "cloud" },
        writeModel = writeModel.value.takeIf { model.mode != "cloud" },
    )
    // Set before launching so the busy guard already blocks a repeat call.
    busy.value = true
    showForm.value = false
    showWindPanel.value = false
    error.value = null
    scope.launch {
        // Once set, a later failure selects the created workspace instead of reopening the form.
        var createdWorkspaceId: String? = null
        try {
            val created = withContext(Dispatchers.IO) {
                createdShortWorkspace(title = folderTitle, cloudChoice = model)
            }
            // The id may come top-level or nested under "workspace".
            val workspaceId = created.optString("id").ifBlank {
                created.optJSONObject("workspace")?.optString("id").orEmpty()
            }
            if (workspaceId.isBlank()) {
                throw ApiException("CREATE_FAILED", "建空间失败：服务端没有返回空间 id")
            }
            createdWorkspaceId = workspaceId
            // Recorded before the profile save so a workspace that exists is tracked even if that
            // save fails.
            Api.rememberShortRecord(workspaceId, folderTitle, meta.toJson(), reveal = true)
            val profile = withContext(Dispatchers.IO) {
                saveShortProfile(workspaceId, folderTitle, meta)
            }
            // A profile not marked "applied" counts as a failure, with the workspace already
            // created.
            if (!profile.optBoolean("applied")) {
                throw ApiException("PROFILE_NOT_SAVED", "短篇档案没有保存，请继续创建。")
            }
            Api.rememberShortRecord(workspaceId, folderTitle, meta.toJson())
            val bookTitle = writingBookTitle(host, profiles.value)
            prepared.value = PreparedShort(
                wsId = workspaceId,
                title = folderTitle,
                hostWsId = selectedHostId,
                bookTitle = bookTitle,
                spec = WritingJobSpec.Short(
                    workspaceId = workspaceId,
                    title = reqTitle,
                    idea = meta.idea,
                    targetWords = meta.targetWords,
                    channelId = meta.channelId,
                    genreId = meta.genreId,
                    tagIds = meta.tagIds,
                    channelName = meta.channelName,
                    genreName = meta.genreName,
                    genreHint = meta.genreHint,
                    tagNames = meta.tagNames,
                    taxonomyVersion = meta.taxonomyVersion,
                    auditModel = meta.auditModel?.takeIf { it.isNotBlank() },
                    knowledgeOff = meta.knowledgeOff,
                    cloudModel = meta.cloudModel,
                    writeModel = meta.writeModel,
                ),
            )
            showForm.value = false
            shortWritingScreenLoad(scope, loading, workspaces, profiles, tax, hostWsId, error)
        } catch (e: Exception) {
            error.value = e.friendlyError()
            if (createdWorkspaceId != null) {
                selected.value = createdWorkspaceId
            } else {
                showForm.value = true
            }
        }
        // Runs after both success and failure, so busy is always cleared.
        busy.value = false
    }
}
