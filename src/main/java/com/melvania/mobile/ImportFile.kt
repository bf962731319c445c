package com.melvania.mobile

import android.net.Uri

/**
 * Pairs a content Uri with its path; private, so usable only in this file.
 */
private data class ImportFile(val uri: Uri, val path: String)
