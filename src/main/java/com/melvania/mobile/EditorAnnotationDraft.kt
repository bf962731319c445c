/*
 * Holds Compose state for an annotation draft; each change recomposes its readers.
 */
package com.melvania.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class EditorAnnotationDraft {
    var composing by mutableStateOf(false)
    var body by mutableStateOf("")
    var priority by mutableStateOf("normal")
    var labels by mutableStateOf("")
    /**
     * Starts true, unlike composing, which starts false.
     */
    var assign by mutableStateOf(true)
}
