/*
 * Asks Api to delete a prompt by its id.
 */
package com.melvania.mobile

suspend fun deletePromptBlock(prompt: PromptInfo) {
    Api.deletePrompt(prompt.id)
}
