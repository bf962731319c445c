package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Finishes creating a short writing in the background, remembers its record and reloads the screen.
internal fun continueCreation(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  loading: MutableState<Boolean>,
  workspaces: MutableState<List<JSONObject>>,
  profiles: MutableState<Map<String, JSONObject>>,
  tax: MutableState<ShortTaxonomy>,
  hostWsId: MutableState<String>,
  row: ShortRow,
) {
  // Ignores repeat taps while a creation is running; busy is cleared only when the coroutine below
  // finishes.
  if (busy.value) return
  busy.value = true
  error.value = null
  scope.launch {
    try {
      withContext(Dispatchers.IO) {
        Api.continueShortCreation(row)
      }
      Api.rememberShortRecord(row.wsId, row.title, row.meta.toJson())
      Snack.show("\u77ed\u7bc7\u6863\u6848\u5df2\u4fdd\u5b58\uff0c\u53ef\u4ee5\u7ee7\u7eed\u5199\u4f5c")
      load(scope, loading, workspaces, profiles, tax, hostWsId, error)
    } catch (e: Exception) {
      error.value = friendlyError(e)
    }
    // Outside the try, so busy is reset after both success and failure.
    busy.value = false
  }
}

// Removes a short writing from the list; the workspace and its files are kept.
private fun removeShort(
  scope: CoroutineScope,
  removing: MutableState<Boolean>,
  removeError: MutableState<String?>,
  profiles: MutableState<Map<String, JSONObject>>,
  selected: MutableState<String?>,
  removeRequest: MutableState<ShortRow?>,
  row: ShortRow,
) {
  if (removing.value) return
  removing.value = true
  removeError.value = null
  scope.launch {
    try {
      val updated: JSONObject? = withContext(Dispatchers.IO) {
        Api.removeShortFromProfile(row.wsId)
      }
      // A null result throws here and is reported through removeError, leaving profiles unchanged.
      profiles.value = profiles.value + (row.wsId to updated!!)
      // Selection and request are cleared only on success, so a failed removal keeps them for
      // retry.
      selected.value = null
      removeRequest.value = null
      Snack.show("\u5df2\u4ece\u77ed\u7bc7\u5217\u8868\u79fb\u9664\uff0c\u7a7a\u95f4\u548c\u6587\u4ef6\u4fdd\u7559")
    } catch (e: Exception) {
      removeError.value = friendlyError(e)
    }
    removing.value = false
  }
}
