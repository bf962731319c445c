package com.melvania.mobile

import androidx.compose.runtime.Composable

// Temporary: the real BookCoverHostPicker (LocalBookCoverMobile.kt) and the cover files wait in pending/ for
// readBinaryFile (BinaryFileMobile.kt, issue 4); delete this file when they move back.
@Composable
fun BookCoverHostPicker(title: String, onDismiss: () -> Unit, openAnnotation: (String) -> Unit, localBookId: String? = null, cloudBookId: String? = null) {}
