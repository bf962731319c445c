package com.melvania.mobile

import android.net.Uri

/**
 * Pairs a content Uri with its path.
 */
internal data class ImportFile(val uri: Uri, val path: String)
