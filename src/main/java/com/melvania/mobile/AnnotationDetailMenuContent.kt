/*
 * Renders the three entries of the annotation detail overflow menu: events, edit and delete. A
 * click on any entry closes the menu and raises one flag. The four MutableState flags belong to
 * the caller, and this class only writes them. The texts and icons come from the
 * AnnotationDetailMenuItems singleton, so every composition passes the same lambda instances.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Overflow menu items of the annotation detail screen: events, edit and delete.
class AnnotationDetailMenuContent(
    private val menuOpen: MutableState<Boolean>,
    private val showEvents: MutableState<Boolean>,
    private val showEdit: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Keyless remember keeps the first lambda across recompositions, so onClick stays stable.
        // That lambda captures the state objects of the instance seen on the first composition.
        val onEvents: () -> Unit = remember {
            {
                    menuOpen.value = false
                    showEvents.value = true
                }
        }
        androidx.compose.material3.DropdownMenuItem(
            text = AnnotationDetailMenuItems.eventsItemText,
            onClick = onEvents,
            leadingIcon = AnnotationDetailMenuItems.eventsItemIcon
        )
        val onEdit: () -> Unit = remember {
            {
                    menuOpen.value = false
                    showEdit.value = true
                }
        }
        androidx.compose.material3.DropdownMenuItem(
            text = AnnotationDetailMenuItems.editItemText,
            onClick = onEdit,
            leadingIcon = AnnotationDetailMenuItems.editItemIcon
        )
        val onDelete: () -> Unit = remember {
            {
                    menuOpen.value = false
                    // Delete only asks for confirmation here. This entry removes nothing itself.
                    showDeleteConfirm.value = true
                }
        }
        androidx.compose.material3.DropdownMenuItem(
            text = AnnotationDetailMenuItems.deleteItemText,
            onClick = onDelete,
            leadingIcon = AnnotationDetailMenuItems.deleteItemIcon
        )
    }
}

// 菜单项的文字和图标，只建一次。
internal object AnnotationDetailMenuItems {
    val eventsItemText: @Composable () -> Unit = { Text("查看事件") }
    /**
     * A null content description marks each icon as decorative, so accessibility services read
     * only the text beside it.
     */
    val eventsItemIcon: @Composable () -> Unit = { Icon(Icons.Filled.History, null) }
    val editItemText: @Composable () -> Unit = { Text("编辑") }
    val editItemIcon: @Composable () -> Unit = { Icon(Icons.Filled.Edit, null) }
    /**
     * Only the delete text and icon are tinted rose. The other entries use default colours.
     */
    val deleteItemText: @Composable () -> Unit = { Text("删除", color = MelvaNiaTheme.rose) }
    val deleteItemIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, null, tint = MelvaNiaTheme.rose) }
}
