/*
 * Builds the reader's dropdown menu items from flags and MutableState holders supplied by the
 * caller, drawing them inside the caller's column. The items return nothing; they write to those
 * shared states, so closing the menu, opening the review dialog and changing the font size all
 * reach the caller through state it observes. The font-size buttons pass a fixed half-point step
 * to adjustFontSize, and the displayed value re-reads readerFontSize on each recomposition.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Reader overflow menu: in compact mode the review status and Edit items
 * followed by a divider, then the font-size stepper row.
 */
internal class DropdownMenuContent(
    private val compact: Boolean,
    private val editable: Boolean,
    private val openEditor: () -> Unit,
    private val reviewStatus: MutableState<String?>,
    private val showFontMenu: MutableState<Boolean>,
    private val reviewError: MutableState<String?>,
    private val showReviewDialog: MutableState<Boolean>,
    private val readerFontSize: MutableFloatState
) {
    /**
     * Declared as a ColumnScope extension operator, so the caller invokes the instance inside a
     * menu's column content and the items stack vertically there.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // When compact is false only the font-size row is drawn, with no divider.
        if (compact) {
            val s = reviewStatus.value
            // The status is read once into s so the null check smart-casts; the review item
            // appears only while a status is set.
            if (s != null) {
                // Closes the menu and opens the review dialog with a cleared error.
                val onReview: () -> Unit = remember {
                    {
                        showFontMenu.value = false
                        reviewError.value = null
                        showReviewDialog.value = true
                    }
                }
                DropdownMenuItem(
                    text = { ReaderReviewStatusItem(s) },
                    onClick = onReview,
                )
            }
            if (editable) {
                // Keyed on openEditor so a new callback from the caller replaces the cached
                // lambda.
                val onEdit: () -> Unit = remember(openEditor) {
                    {
                        showFontMenu.value = false
                        openEditor()
                    }
                }
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.edit)) },
                    onClick = onEdit,
                    leadingIcon = {
                        Icon(Icons.Filled.Edit, null, tint = MelvaNiaTheme.primaryLight)
                    },
                )
            }
            // Drawn whenever compact is true, even if neither item above was shown.
            HorizontalDivider(
                color = MelvaNiaTheme.borderGlass
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
        ) {
            // Weight 1f gives the label all leftover width, pushing the stepper controls to the
            // right end of the row.
            Text(
                "字号",
                modifier = Modifier.weight(1f),
                color = MelvaNiaTheme.textSecondary,
                fontSize = 12.5.sp
            )
            // Lowers the size by 0.5 through adjustFontSize, which receives the state holder
            // rather than the current value.
            val onDecrease: () -> Unit = remember {
                { adjustFontSize(readerFontSize, -0.5f) }
            }
            IconButton(
                onClick = onDecrease
            ) {
                Icon(
                    Icons.Filled.Remove,
                    contentDescription = stringResource(R.string.decrease_font_size)
                )
            }
            // Locale.US keeps a dot as the decimal separator, and one decimal place is enough to
            // show each 0.5 step, e.g. 16.5f renders as "16.5". The 44dp minimum width keeps the
            // buttons from shifting as the digit count changes.
            Text(
                String.format(Locale.US, "%.1f", readerFontSize.floatValue),
                modifier = Modifier.widthIn(min = 44.dp),
                color = MelvaNiaTheme.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // Mirror of the decrease step, raising the size by 0.5.
            val onIncrease: () -> Unit = remember {
                { adjustFontSize(readerFontSize, 0.5f) }
            }
            IconButton(
                onClick = onIncrease
            ) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = stringResource(R.string.increase_font_size)
                )
            }
        }
    }
}
