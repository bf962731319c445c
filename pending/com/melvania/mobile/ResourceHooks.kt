/*
 * Fetches a workspace's story hooks from Api and parses them into StoryHookInfo items.
 */
package com.melvania.mobile

private suspend fun loadResourceHooks(wsId: String): List<StoryHookInfo> {
    return parseStoryHooks(Api.getStoryHooks(wsId))
}
