/*
 * Passes the workspace id, target path and content straight to Api.createFile, without catching
 * any errors.
 */
package com.melvania.mobile

suspend fun createFileOnHost(wsId: String, newPath: String, content: String) {
    Api.createFile(wsId, newPath, content)
}
