package com.melvania.mobile

/** A working copy of one planned thrill for editing. The token keeps otherwise
 *  identical rows distinct. */
internal data class EditableThrill(
    val token: Int,
    val lineIndex: Int?,
    val original: PlannedThrill?,
    val chapter: String,
    val kind: String,
    val level: String,
    val note: String,
    val example: Boolean = false,
) {
    /**
     * A row with no original always counts as changed; a null original chapter compares as empty.
     */
    fun changed(): Boolean =
        original == null ||
            chapter != (original.chapter?.toString() ?: "") ||
            kind != original.kind ||
            level != original.level ||
            note != original.note
}
