/*
 * Provides private read and write helper pairs for Compose state holders: each reader returns the
 * holder's current value, and each writer replaces that value with the one given. Being private at
 * top level, they can be called only from code in this file. Reading through a reader inside a
 * composable subscribes that composable to the holder, and a write through the matching writer is
 * what schedules its recomposition. The helpers keep no state of their own and act only on the
 * holder passed in.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Accessors that read and write the state holders backing the short-writing screen.
private fun readWorkspaces(m: MutableState<List<JSONObject>>) = m.value
/**
 * Replaces the whole list reference, so a caller that wants the screen to update must hand over a
 * new list rather than change an element of the current one.
 */
private fun writeWorkspaces(m: MutableState<List<JSONObject>>, v: List<JSONObject>) { m.value = v }
private fun readProfiles(m: MutableState<Map<String, JSONObject>>) = m.value
/**
 * Follows the same rule as the workspace list: the map is swapped as a whole, and changes inside
 * its JSONObject values go unseen.
 */
private fun writeProfiles(m: MutableState<Map<String, JSONObject>>, v: Map<String, JSONObject>) { m.value = v }
private fun readTax(m: MutableState<ShortTaxonomy>) = m.value
private fun writeTax(m: MutableState<ShortTaxonomy>, v: ShortTaxonomy) { m.value = v }
private fun readLoading(m: MutableState<Boolean>) = m.value
private fun writeLoading(m: MutableState<Boolean>, v: Boolean) { m.value = v }
private fun readError(m: MutableState<String>) = m.value
private fun writeError(m: MutableState<String>, v: String) { m.value = v }
private fun readShowForm(m: MutableState<Boolean>) = m.value
private fun writeShowForm(m: MutableState<Boolean>, v: Boolean) { m.value = v }
private fun readShowRadar(m: MutableState<Boolean>) = m.value
private fun writeShowRadar(m: MutableState<Boolean>, v: Boolean) { m.value = v }
private fun readPrepared(m: MutableState<PreparedShort?>) = m.value
/**
 * Passing null stores null, so readers of this holder must handle the absent case.
 */
private fun writePrepared(m: MutableState<PreparedShort?>, v: PreparedShort?) { m.value = v }
private fun readSelected(m: MutableState<String>) = m.value
private fun writeSelected(m: MutableState<String>, v: String) { m.value = v }
private fun readRemoving(m: MutableState<Boolean>) = m.value
private fun writeRemoving(m: MutableState<Boolean>, v: Boolean) { m.value = v }
private fun readRemoveRequest(m: MutableState<ShortRow?>) = m.value
/**
 * Null is a valid value here too, and code reading this holder has to treat it as a possible
 * result.
 */
private fun writeRemoveRequest(m: MutableState<ShortRow?>, v: ShortRow?) { m.value = v }
private fun readRemoveError(m: MutableState<String>) = m.value
private fun writeRemoveError(m: MutableState<String>, v: String) { m.value = v }
private fun readTitle(m: MutableState<String>) = m.value
private fun writeTitle(m: MutableState<String>, v: String) { m.value = v }
private fun readIdea(m: MutableState<String>) = m.value
private fun writeIdea(m: MutableState<String>, v: String) { m.value = v }
/**
 * Reads intValue, which holds a primitive Int and so avoids the boxing that a MutableState<Int>
 * would need on each access.
 */
private fun readWords(m: MutableIntState) = m.intValue
/**
 * Writes through intValue so the count stays primitive.
 */
private fun writeWords(m: MutableIntState, v: Int) { m.intValue = v }
private fun readChannelId(m: MutableState<String>) = m.value
private fun writeChannelId(m: MutableState<String>, v: String) { m.value = v }
private fun readGenreId(m: MutableState<String>) = m.value
private fun writeGenreId(m: MutableState<String>, v: String) { m.value = v }
private fun readHostWsId(m: MutableState<String>) = m.value
private fun writeHostWsId(m: MutableState<String>, v: String) { m.value = v }
private fun readCloudModels(m: MutableState<List<GatewayModelInfo>>) = m.value
/**
 * Like the other list writers, this tracks only reference replacement, so the model list must be
 * rebuilt to be seen as changed.
 */
private fun writeCloudModels(m: MutableState<List<GatewayModelInfo>>, v: List<GatewayModelInfo>) { m.value = v }
private fun readCloudModel(m: MutableState<String>) = m.value
private fun writeCloudModel(m: MutableState<String>, v: String) { m.value = v }
private fun readCloudAuditModel(m: MutableState<String>) = m.value
private fun writeCloudAuditModel(m: MutableState<String>, v: String) { m.value = v }
private fun readCloudModelsError(m: MutableState<String>) = m.value
private fun writeCloudModelsError(m: MutableState<String>, v: String) { m.value = v }
private fun readBusy(m: MutableState<Boolean>) = m.value
private fun writeBusy(m: MutableState<Boolean>, v: Boolean) { m.value = v }
private fun readTagIds(m: MutableState<List<String>>) = m.value
/**
 * Tag ids are replaced as a whole list, which is what lets readers notice a change.
 */
private fun writeTagIds(m: MutableState<List<String>>, v: List<String>) { m.value = v }
private fun readAuditModel(m: MutableState<String>) = m.value
private fun writeAuditModel(m: MutableState<String>, v: String) { m.value = v }
private fun readWriteModel(m: MutableState<String>) = m.value
private fun writeWriteModel(m: MutableState<String>, v: String) { m.value = v }
private fun readKnowledgeOff(m: MutableState<Boolean>) = m.value
private fun writeKnowledgeOff(m: MutableState<Boolean>, v: Boolean) { m.value = v }
private fun readAuditModelLabel(m: MutableState<String>) = m.value
private fun writeAuditModelLabel(m: MutableState<String>, v: String) { m.value = v }
private fun readAuditDesktop(m: MutableState<DesktopAgentState?>) = m.value
/**
 * Accepts null, so readers must handle a missing desktop state.
 */
private fun writeAuditDesktop(m: MutableState<DesktopAgentState?>, v: DesktopAgentState?) { m.value = v }
private fun readShowAuditPicker(m: MutableState<Boolean>) = m.value
private fun writeShowAuditPicker(m: MutableState<Boolean>, v: Boolean) { m.value = v }
private fun readShowWritePicker(m: MutableState<Boolean>) = m.value
/**
 * Stores the given flag directly; the helper itself does no checking.
 */
private fun writeShowWritePicker(m: MutableState<Boolean>, v: Boolean) { m.value = v }
