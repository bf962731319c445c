/*
 * Delegates to PromptLibraryRepo.ensure, whose result may be null when no library is available.
 */
package com.melvania.mobile

private suspend fun ensurePromptLibrary(): PromptLibrary? =
    PromptLibraryRepo.ensure()
