/*
 * Bundles a modifier, three texts, an icon, a Long colour, a nullable Float ratio and two Int
 * values, and replays them later as one call to recomposeIconLabel.
 */
package com.melvania.mobile

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

// Holds the captured arguments and forwards them together with the composer when invoked.
class IconLabelRecomposer(
    val modifier: Modifier,
    val title: String,
    val icon: ImageVector,
    val color: Long,
    val value: String,
    val ratio: Float?,
    val caption: String,
    val detail: String,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer?, Int, Object?> {
    override fun invoke(p1: Composer?, p2: Int): Object? {
        // A null ratio is passed through as is, and p1 and p2 always come after all captured
        // values.
        return recomposeIconLabel(modifier, title, icon, color, value, ratio, caption, detail, changed, defaults, p1, p2)
    }
}
