/*
 * Keeps nine values fixed at construction; each invoke passes them unchanged, in declaration
 * order, to `$r8$lambda$g_x_RvBoIUC__csAMYSO8empAnQ`, followed by the Composer and Int it was
 * called with.
 */
package com.melvania.mobile

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

// Recompose callback that forwards the captured arguments to the MarkdownView lambda.
public class `MarkdownViewKt$$ExternalSyntheticLambda0`(
  public val text: String,
  public val color: Long,
  public val background: Long,
  public val fontWeight: FontWeight,
  public val fontStyle: Int,
  public val letterSpacing: Long,
  public val modifier: Modifier,
  public val changed: Int,
  public val changed1: Int
) : Function2<Composer, Int, Unit> {
  public override fun invoke(p1: Composer, p2: Int) {
    // The captured values come first and p1, p2 last, so reordering the fields or this list would
    // shift every argument the callee receives.
    `$r8$lambda$g_x_RvBoIUC__csAMYSO8empAnQ`(text, color, background, fontWeight, fontStyle, letterSpacing, modifier, changed, changed1,
    p1, p2)
  }
}
