/*
 * Compose controls for studying one character in a chosen reference book: the user picks or types
 * a name and aliases, sets an evidence budget, requests an evidence pack and, once a pack matching
 * those inputs comes back, hands the study to an assistant through DispatchPanel. Every request
 * leaves through the send callback as a JSON object with an "action" field, and server replies
 * come back only as new parameter values on later recompositions. StudyStyleResult then shows the
 * check counts for a finished study and saves it into one of the user's own reference knowledge
 * bases, creating one if needed. Local state in both composables is keyed by the book id or the
 * annotation id, so changing either resets it.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no server data of its own: suggestions, evidence, result and savedAs all arrive as
 * parameters, so every button only sends a request and waits for the caller to pass the reply back
 * in.
 */
@Composable
fun PersonaStudyControls(
    wsId: String,
    wsName: String,
    selection: JSONObject,
    suggestions: List<JSONObject>,
    evidence: JSONObject?,
    result: JSONObject?,
    resultAnnotationId: String?,
    savedAs: String?,
    ready: Boolean,
    send: (JSONObject) -> Unit,
    openAnnotation: (String) -> Unit,
) {
    val bookId = selection.optString("id")
    val title = selection.optString("title")
    // Keyed on bookId, so picking another book drops the typed name, aliases and budget along with
    // the seeded and showEvidence flags.
    var name by remember(bookId) { mutableStateOf("") }
    var aliases by remember(bookId) { mutableStateOf("") }
    var budget by remember(bookId) { mutableIntStateOf(30_000) }
    // Once seeded is true, later evidence packs stop overwriting the inputs; every edit handler
    // sets it so user input is never replaced.
    var seeded by remember(bookId) { mutableStateOf(false) }
    var showEvidence by remember(bookId) { mutableStateOf(false) }
    val pack = evidence?.optJSONObject("pack")
    // Fill the inputs once from an evidence pack that belongs to this book
    LaunchedEffect(evidence, bookId) {
        // The bookId check keeps a pack from a previously selected book from filling the fields; a
        // pack without a budget falls back to 30_000.
        if (!seeded && evidence?.optString("bookId") == bookId && pack != null) {
            name = pack.optString("name")
            val arr = pack.optJSONArray("aliases") ?: JSONArray()
            aliases = (0 until arr.length()).joinToString("\u3001") { arr.optString(it) }
            budget = evidence.optInt("budget", 30_000)
            seeded = true
        }
    }
    // Splits on runs of the listed comma characters and whitespace, then drops blanks, so "A, B
    // C" gives [A, B, C] and an empty field gives an empty list.
    val aliasList = aliases.split(Regex("[,，、\\s]+")).map { it.trim() }.filter { it.isNotBlank() }
    // The alias comparison below is order-sensitive and budget defaults to 0 when absent, so
    // reordering aliases or changing the budget counts as different evidence and hides everything
    // after the early return until evidence is fetched again.
    val evidenceAliases = pack?.optJSONArray("aliases") ?: JSONArray()
    // The shown evidence pack was collected for exactly the current inputs
    val sameEvidence = evidence?.optString("bookId") == bookId &&
        pack?.optString("name") == name.trim() &&
        (0 until evidenceAliases.length()).map { evidenceAliases.optString(it) } == aliasList &&
        evidence.optInt("budget") == budget

    HorizontalDivider()
    Text("\u89d2\u8272\u7814\u7a76 \u00b7 $title", color = MelvaNiaTheme.textPrimary,
        fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Text("\u5148\u4ece\u53c2\u8003\u4e66\u53d6\u8bc1\uff0c\u6838\u5bf9\u7247\u6bb5\u540e\u518d\u8bf7\u52a9\u624b\u5206\u6790\uff1b\u4fdd\u5b58\u7684\u4eba\u7269\u58f0\u7ebf\u4f9b\u539f\u521b\u89d2\u8272\u53c2\u8003\u3002",
        color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    // Only the book id is sent; the candidates come back through the suggestions parameter.
    TextButton(onClick = { send(JSONObject().put("action", "persona-suggest").put("id", bookId)) },
        enabled = ready) { Text("\u63a8\u6d4b\u4eba\u7269") }
    if (suggestions.isNotEmpty()) {
        Text("\u5019\u9009\u7531\u51fa\u73b0\u9891\u7387\u63a8\u6d4b\uff0c\u8bf7\u6838\u5bf9\u540d\u5b57\u3002", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
        // Choosing a candidate replaces only the name and leaves aliases untouched.
        suggestions.forEach { suggestion ->
            TextButton(onClick = { name = suggestion.optString("name"); seeded = true }) {
                Text("${suggestion.optString("name")} \u00b7 ${suggestion.optInt("count")} \u6b21")
            }
        }
    }
    // Input is cut to 80 characters for the name and 300 for aliases.
    OutlinedTextField(name, { name = it.take(80); seeded = true },
        label = { Text("\u4eba\u7269\u540d") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(aliases, { aliases = it.take(300); seeded = true },
        label = { Text("\u522b\u540d") }, modifier = Modifier.fillMaxWidth())
    Text("\u53d6\u8bc1\u5b57\u6570\u9884\u7b97", color = MelvaNiaTheme.textPrimary, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top) {
        // Chip labels divide by 1000, so 12_000 shows as "12k"; the default 30_000 matches one
        // chip.
        listOf(12_000, 20_000, 30_000, 45_000).forEach {
            FilterChip(budget == it, { budget = it; seeded = true },
                { Text("${it / 1000}k", fontSize = 11.sp) })
        }
    }
    // Sends the same trimmed name, aliasList and budget that sameEvidence compares against, so a
    // reply for unchanged inputs passes that check. The button needs a trimmed name of at least 2
    // characters, and showEvidence is opened so fragments appear as soon as the pack arrives.
    TextButton(onClick = {
        send(JSONObject().put("action", "persona-evidence").put("id", bookId)
            .put("name", name.trim()).put("aliases", JSONArray(aliasList)).put("budget", budget))
        showEvidence = true
    }, enabled = ready && name.trim().length >= 2) {
        Text("\u53d6\u8bc1")
    }
    Text("\u53d6\u8bc1\u7247\u6bb5\u4f1a\u5199\u5165\u5f53\u524d\u7a7a\u95f4\u4f9b\u624b\u673a\u67e5\u770b\uff1b\u63d0\u4ea4\u540e\u4f1a\u53d1\u7ed9\u6240\u9009\u52a9\u624b\u3002",
        color = MelvaNiaTheme.textMuted, fontSize = 11.sp)

    // The rest of the panel is drawn only for matching evidence; pack is non-null past here
    // because the name comparison can only succeed when a pack exists.
    if (!sameEvidence) return
    Text("\u63d0\u53ca ${pack.optInt("mentions")} \u6b21\uff0c\u8986\u76d6 ${pack.optInt("chaptersHit")}/${pack.optInt("chaptersTotal")} \u6bb5\uff0c\u53d6\u8bc1 ${pack.optInt("usedChars")} \u5b57\u7b26\u3002",
        color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    TextButton(onClick = { showEvidence = !showEvidence }) {
        Text(if (showEvidence) "\u6536\u8d77\u53d6\u8bc1" else "\u67e5\u770b\u53d6\u8bc1")
    }
    if (showEvidence) pack.optJSONArray("items")?.let { arr ->
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped.
            val fragment = arr.optJSONObject(i) ?: continue
            // A missing or unknown channel falls into the last tag.
            val tag = when (fragment.optString("channel")) {
                "action" -> "\u884c"
                "speech" -> "\u8a00"
                "inner" -> "\u5ff5"
                else -> "\u4ed6\u8bc4"
            }
            Text("$tag \u00b7 ${fragment.optString("chapter")}\n${fragment.optString("text")}",
                color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
        }
    }

    // The dispatch key combines workspace, job kind, book and trimmed name, so renaming starts a
    // separate dispatch, while aliases and budget change only the job spec. The job carries the
    // evidence hash, or 0 when there is none.
    DispatchPanel(wsId, "$wsId:PERSONA_STUDY:$bookId:${name.trim()}",
        WritingJobKind.PERSONA_STUDY, wsName, "\u7814\u7a76\u300a$title\u300b\u7684${name.trim()}",
        ready, buttonLabel = "\u4ea4\u7ed9\u52a9\u624b\u7814\u7a76\u89d2\u8272",
        buildPrompt = { "\u6b64\u4efb\u52a1\u9700\u8981\u65b0\u7248\u7535\u8111\u7aef\u3002\u8bf7\u4e0d\u8981\u4fee\u6539\u4efb\u4f55\u6587\u4ef6\uff0c\u53ea\u56de\u590d\uff1a\u8bf7\u66f4\u65b0\u7535\u8111\u7aef\u540e\u91cd\u65b0\u53d1\u8d77\u89d2\u8272\u7814\u7a76\u3002" },
        buildJob = { _ -> WritingJobSpec.PersonaStudy(bookId, name.trim(), aliasList, budget,
            evidence?.optLong("evidenceHash") ?: 0L) },
        openAnnotation = openAnnotation) { dispatch ->
        val annotationId = dispatch.annotationId
        // Review and save controls appear only once the job is DONE and has produced an annotation
        // id.
        if (dispatch.status?.phase == JobPhase.DONE && annotationId != null) {
            TextButton(onClick = { send(JSONObject().put("action", "persona-review")
                .put("annotationId", annotationId)) }, enabled = ready) { Text("\u67e5\u770b") }
            // The result is shown only when the caller's current result belongs to this very
            // annotation.
            if (annotationId == resultAnnotationId && result != null) {
                StudyStyleResult(result, savedAs, ready, annotationId,
                    "persona-save", "\u4eba\u7269\u58f0\u7ebf", send)
            }
        }
    }
}

/**
 * Generic over the save action and label, so the same result-and-save panel can serve other study
 * kinds; here it is used with "persona-save".
 */
@Composable
fun StudyStyleResult(
    result: JSONObject, savedAs: String?, ready: Boolean, annotationId: String,
    saveAction: String, resultLabel: String,
    send: (JSONObject) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // All state is keyed on annotationId, so a new annotation reloads the bases and clears the
    // selection, error and dialog.
    var bases by remember(annotationId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var baseId by remember(annotationId) { mutableStateOf("") }
    var menu by remember(annotationId) { mutableStateOf(false) }
    var showResult by remember(annotationId) { mutableStateOf(false) }
    var creating by remember(annotationId) { mutableStateOf(false) }
    var error by remember(annotationId) { mutableStateOf<String?>(null) }
    var showCreate by remember(annotationId) { mutableStateOf(false) }
    var newName by remember(annotationId) { mutableStateOf("\u7d20\u6750\u5de5\u574a \u00b7 $resultLabel") }

    // Own reference bases only; keeps the selection if it is still listed
    suspend fun loadBases() {
        // The network call runs on the IO dispatcher. The current baseId is kept if it is still
        // listed, otherwise the first own base is chosen, or the empty string when there are none,
        // which disables the save button.
        val array = withContext(Dispatchers.IO) { Api.knowledgeBases() }
        val own = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .filter { it.optBoolean("isOwn") && it.optString("kind") == "reference" }
        bases = own
        if (own.none { it.optString("id") == baseId }) baseId = own.firstOrNull()?.optString("id").orEmpty()
    }

    // Runs once per annotationId; a failure only sets the error text and leaves the list empty.
    LaunchedEffect(annotationId) {
        try {
            loadBases()
        } catch (e: Exception) { error = "\u8bfb\u53d6\u53c2\u8003\u5e93\u5931\u8d25\uff1a${e.friendlyError()}" }
    }
    // creating disables the confirm button while a request runs, so repeated taps cannot create
    // duplicates. After creation the bases are reloaded first and the new id is selected
    // afterwards, so loadBases cannot fall back to the first base. If the reload fails, the dialog
    // stays open and shows the error.
    fun create() {
        creating = true
        scope.launch {
            try {
                val id = withContext(Dispatchers.IO) { Api.createKnowledgeBase(newName.trim()) }.optString("id")
                loadBases()
                baseId = id
                showCreate = false
            } catch (e: Exception) {
                // Rethrows cancellation when the scope has left composition, so no error is
                // written for a discarded panel.
                currentCoroutineContext().ensureActive()
                error = e.friendlyError()
            } finally {
                creating = false
            }
        }
    }
    // A missing check object counts as zero overlaps and zero leftover names.
    val check = result.optJSONObject("check") ?: JSONObject()
    val grams = check.optJSONArray("grams"); val names = check.optJSONArray("names")
    val missing = result.optJSONArray("missing")
    // The summary turns amber when the three counts add up to more than 0: for example 2 overlaps,
    // no names and no missing array gives 2. The missing-items part appears only when that array
    // exists.
    Text("\u6838\u5bf9\u7ed3\u679c\uff1a${grams?.length() ?: 0} \u5904\u539f\u6587\u91cd\u5408\u3001${names?.length() ?: 0} \u5904\u4e13\u540d\u6b8b\u7559${missing?.length()?.let { "\u3001$it \u9879\u7f3a\u5931" } ?: ""}\u3002\u8bf7\u7ed3\u5408\u5185\u5bb9\u590d\u6838\u3002",
        color = if ((grams?.length() ?: 0) + (names?.length() ?: 0) + (missing?.length() ?: 0) > 0)
            MelvaNiaTheme.amber else MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    // Each list is printed as its raw JSON array text.
    if ((missing?.length() ?: 0) > 0) Text("\u7f3a\u5931\uff1a$missing", color = MelvaNiaTheme.amber, fontSize = 11.sp)
    if ((grams?.length() ?: 0) > 0) Text("\u539f\u6587\u91cd\u5408\uff1a$grams", color = MelvaNiaTheme.amber, fontSize = 11.sp)
    if ((names?.length() ?: 0) > 0) Text("\u4e13\u540d\u6b8b\u7559\uff1a$names", color = MelvaNiaTheme.amber, fontSize = 11.sp)
    TextButton(onClick = { showResult = !showResult }) {
        Text(if (showResult) "\u6536\u8d77\u7814\u7a76\u7ed3\u679c" else "\u67e5\u770b\u5b8c\u6574\u7814\u7a76\u7ed3\u679c")
    }
    // Shows the nested result object pretty-printed with an indent of 2, or nothing if it is
    // absent.
    if (showResult) Text(result.optJSONObject("result")?.toString(2) ?: "",
        color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
    error?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.weight(1f)) {
            OutlinedButton({ menu = true }, modifier = Modifier.fillMaxWidth()) {
                Text(bases.firstOrNull { it.optString("id") == baseId }?.optString("name") ?: "\u9009\u62e9\u4e2a\u4eba\u53c2\u8003\u5e93",
                    maxLines = 1)
            }
            DropdownMenu(menu, { menu = false }) {
                bases.forEach { base -> DropdownMenuItem({ Text(base.optString("name")) },
                    { baseId = base.optString("id"); menu = false }) }
            }
        }
        TextButton(onClick = { showCreate = true }) { Text("\u65b0\u5efa") }
    }
    // resultHash is sent as 0 when absent. Saving needs readiness and a chosen base, and it is
    // disabled once savedAs reports an earlier save.
    Button(onClick = { send(JSONObject().put("action", saveAction)
        .put("annotationId", annotationId).put("baseId", baseId)
        .put("resultHash", result.optLong("resultHash"))) },
        enabled = ready && baseId.isNotBlank() && savedAs == null) { Text("\u5b58\u4e3a$resultLabel") }
    savedAs?.let { Text("\u5df2\u4fdd\u5b58\uff1a$it", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
    // Dismissing or cancelling only hides the dialog; the typed name is kept for the next open.
    if (showCreate) AlertDialog({ showCreate = false }, title = { Text("\u65b0\u5efa${resultLabel}\u53c2\u8003\u5e93") },
        text = { OutlinedTextField(newName, { newName = it.take(120) }, label = { Text("\u540d\u79f0") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { create() }, enabled = newName.isNotBlank() && !creating) { Text("\u521b\u5efa") } },
        dismissButton = { TextButton(onClick = { showCreate = false }) { Text("\u53d6\u6d88") } })
}
