/*
 * Shows a dialog for editing which references, skills and decision notes apply to one plan. A
 * keyed effect loads the plan and three item lists off the main thread and fills shared state
 * holders. Those holders then go to PlanContextContent, which reads and edits them. save sends the
 * edited state back through updatePlan and passes the server's reply to onSaved. Import dialogs
 * open on top when their flags are set.
 */
package com.melvania.mobile

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list, and entries that are not objects are dropped, so [{..}, 5]
 * yields one object.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
  this?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()

/**
 * Blank entries are removed and duplicates collapse, so ["a", "", "a"] becomes {"a"}.
 */
private fun JSONArray?.strings(): Set<String> =
  this?.let { array ->
    (0 until array.length())
      .map { array.optString(it) }
      .filter { it.isNotBlank() }
      .toSet()
  }.orEmpty()

@Composable
fun PlanContextDialog(wsId: String, planId: String, onDismiss: () -> Unit, onSaved: (JSONObject) -> Unit) {
  val scope = rememberCoroutineScope()
  // Every holder is keyed on planId, so switching plans resets all state to these initial values.
  val loading = remember(planId) { mutableStateOf(true) }
  val loaded = remember(planId) { mutableStateOf(false) }
  val busy = remember(planId) { mutableStateOf(false) }
  val error = remember(planId) { mutableStateOf<String?>(null) }
  val step = remember(planId) { mutableIntStateOf(0) }
  val references = remember(planId) { mutableStateOf<Set<String>>(emptySet()) }
  val originalReferences = remember(planId) { mutableStateOf<Set<String>>(emptySet()) }
  val selectedSkills = remember(planId) { mutableStateOf<Set<String>>(emptySet()) }
  val decisions = remember(planId) { mutableStateOf("") }
  val personal = remember(planId) { mutableStateOf<List<JSONObject>>(emptyList()) }
  val official = remember(planId) { mutableStateOf<List<JSONObject>>(emptyList()) }
  val skills = remember(planId) { mutableStateOf<List<JSONObject>>(emptyList()) }
  // Incrementing this counter makes the load effect run again.
  val refresh = remember(planId) { mutableIntStateOf(0) }
  val showOcrImport = remember(planId) { mutableStateOf(false) }
  val showSkillImport = remember(planId) { mutableStateOf(false) }

  // busy is set before the coroutine starts and cleared after the try/catch, so it resets on
  // success and on failure alike.
  fun save() {
    busy.value = true
    error.value = null
    scope.launch {
      try {
        val updated = withContext(Dispatchers.IO) { updatePlan(planId, step, references, originalReferences, selectedSkills, decisions) }
        // A server that omits these fields is too old for this dialog
        if (!updated.has("appliedSkillIds") || !updated.has("decisions")) {
          throw ApiException("UPDATE_REQUIRED", "请更新服务端后重新读取本书资料")
        }
        onSaved(updated)
      } catch (e: Exception) {
        error.value = "保存失败：${friendlyError(e)}"
      }
      busy.value = false
    }
  }

  // Runs again whenever planId or refresh changes, and cancels any earlier load that is still in
  // progress.
  LaunchedEffect(planId, refresh.intValue) {
    loading.value = true
    error.value = null
    try {
      val data = withContext(Dispatchers.IO) { loadPlanData(planId) }
      // Expects four results in order: the plan, then personal items, official items and skills.
      val plan = data[0]
      step.intValue = plan.optInt("step")
      references.value = plan.optJSONArray("appliedReferenceBaseIds").strings()
      // The loaded set is kept next to the editable one, and both are passed to updatePlan.
      originalReferences.value = references.value
      selectedSkills.value = plan.optJSONArray("appliedSkillIds").strings()
      decisions.value = plan.optString("decisions")
      // optBoolean defaults to false here, so personal items without an enabled field are hidden.
      personal.value = data[1].optJSONArray("items").objects().filter {
        it.optBoolean("isOwn") && it.optString("kind") == "reference" && it.optBoolean("enabled")
      }
      official.value = data[2].optJSONArray("items").objects()
      // For skills, a missing enabled field counts as enabled.
      skills.value = data[3].optJSONArray("items").objects().filter { it.optBoolean("enabled", true) }
      loaded.value = true
    } catch (e: Exception) {
      error.value = "读取失败：${friendlyError(e)}"
    }
    loading.value = false
  }

  // Dismiss requests are ignored while busy, so the dialog stays open during a save or import.
  Dialog(onDismissRequest = { if (!busy.value) onDismiss() }) {
    Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
      PlanContextDialogBody(refresh, showOcrImport, showSkillImport, decisions, error, loading, loaded, busy, personal, official, references, skills, selectedSkills, onDismiss, scope, planId, step, originalReferences, onSaved)
    }
  }
  // The import callback closes the picker and marks the dialog busy before the import coroutine
  // starts.
  if (showOcrImport.value) OcrReferenceImportMobile(wsId, null, { showOcrImport.value = false }, { id ->
    showOcrImport.value = false
    busy.value = true
    scope.launch { importOcrReferences(id, personal, references, error, busy) }
  })
  if (showSkillImport.value) SkillImportMobile({ showSkillImport.value = false }) { scope.launch { importSkills(skills, error) } }
}

// references go out only when they changed, so an unchanged set keeps the server's own choice.
private fun updatePlan(
  planId: String, step: MutableIntState, references: MutableState<Set<String>>, originalReferences: MutableState<Set<String>>,
  selectedSkills: MutableState<Set<String>>, decisions: MutableState<String>,
): JSONObject = Api.saveNovelPlanContext(
  planId, step.intValue, references.value.toList().takeIf { references.value != originalReferences.value },
  selectedSkills.value.toList(), decisions.value,
)

// The plan, then my knowledge bases, the official ones and the skills, in that order.
private fun loadPlanData(planId: String): List<JSONObject> = listOf(
  Api.novelPlan(planId),
  JSONObject().put("items", Api.knowledgeBases()),
  JSONObject().put("items", Api.officialKnowledgeBases()),
  Api.skills(),
)

internal fun savePlanContext(
  scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, onSaved: (JSONObject) -> Unit, planId: String,
  step: MutableIntState, references: MutableState<Set<String>>, originalReferences: MutableState<Set<String>>,
  selectedSkills: MutableState<Set<String>>, decisions: MutableState<String>,
) {
  busy.value = true
  error.value = null
  scope.launch {
    try {
      val updated = withContext(Dispatchers.IO) { updatePlan(planId, step, references, originalReferences, selectedSkills, decisions) }
      if (!updated.has("appliedSkillIds") || !updated.has("decisions")) {
        throw ApiException("UPDATE_REQUIRED", "请更新服务端后重新读取本书资料")
      }
      onSaved(updated)
    } catch (e: Exception) {
      error.value = "保存失败：${friendlyError(e)}"
    }
    busy.value = false
  }
}

// A library made from OCR texts joins my bases and is applied to the plan while there is room.
private suspend fun importOcrReferences(
  id: String, personal: MutableState<List<JSONObject>>, references: MutableState<Set<String>>,
  error: MutableState<String?>, busy: MutableState<Boolean>,
) {
  try {
    personal.value = withContext(Dispatchers.IO) { Api.knowledgeBases() }.objects().filter {
      it.optBoolean("isOwn") && it.optString("kind") == "reference" && it.optBoolean("enabled")
    }
    if (references.value.size < 12) references.value = references.value + id
  } catch (e: Exception) {
    error.value = "读取参考库失败：${friendlyError(e)}"
  }
  busy.value = false
}

private suspend fun importSkills(skills: MutableState<List<JSONObject>>, error: MutableState<String?>) {
  try {
    skills.value = withContext(Dispatchers.IO) { Api.skills() }.optJSONArray("items").objects().filter { it.optBoolean("enabled", true) }
  } catch (e: Exception) {
    error.value = "读取技能失败：${friendlyError(e)}"
  }
}
