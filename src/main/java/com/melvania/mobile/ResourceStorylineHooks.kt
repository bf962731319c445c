/*
 * Public entry point that fetches a workspace's story hooks via Api and parses them.
 */
package com.melvania.mobile

suspend fun loadStorylineHooks(wsId: String): List<StoryHookInfo> = parseStoryHooks(Api.getStoryHooks(wsId))
