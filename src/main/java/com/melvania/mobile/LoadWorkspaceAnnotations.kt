/*
 * Suspending wrapper that returns Api.workspaceAnnotations for the workspace id.
 */
package com.melvania.mobile

import org.json.JSONArray

internal suspend fun loadWorkspaceAnnotations(wsId: String): JSONArray = Api.workspaceAnnotations(wsId)
