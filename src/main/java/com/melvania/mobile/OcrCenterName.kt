/*
 * Delegates directly to ocrCenterNameOf and returns its string for the URI unchanged.
 */
package com.melvania.mobile

import android.content.Context
import android.net.Uri

internal suspend fun ocrCenterName(context: Context, uri: Uri): String =
    ocrCenterNameOf(context, uri)
