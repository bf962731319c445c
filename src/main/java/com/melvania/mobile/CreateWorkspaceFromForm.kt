package com.melvania.mobile

import androidx.compose.runtime.MutableState

// Creates a workspace from the form fields; a blank description is sent as null.
internal suspend fun createWorkspaceFromForm(storage: CloudStorageChoice, newWsName: MutableState<String>, newWsDesc: MutableState<String>) {
  val nm = newWsName.value.trim()
  // Trimmed first, so a whitespace-only description is also sent as null.
  val desc = newWsDesc.value.trim()
  Api.createWorkspace(nm, if (desc.isNotEmpty()) desc else null, storage.mode, storage.consentVersion)
}
