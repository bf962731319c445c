package com.melvania.mobile

// Loads the desktop agent settings of a workspace.
suspend fun loadDesktopAgent(workspaceId: String) = Api.desktopAgent(workspaceId)
