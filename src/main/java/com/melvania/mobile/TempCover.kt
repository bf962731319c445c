package com.melvania.mobile

import androidx.compose.runtime.Composable

@Composable
fun BookCoverHostPicker(title: String, onDismiss: () -> Unit, openAnnotation: (String) -> Unit, localBookId: String? = null, cloudBookId: String? = null) {}
