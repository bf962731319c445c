/*
 * Packages seven zero-argument actions and two Int values into one object that can be passed
 * wherever a function of a nullable Composer and an Int is expected.
 */
package com.melvania.mobile

import androidx.compose.runtime.Composer

// Holds the captured arguments and forwards them together with the composer when invoked.
class ActionsRecomposer(
    val firstAction: () -> Object?,
    val secondAction: () -> Object?,
    val thirdAction: () -> Object?,
    val fourthAction: () -> Object?,
    val fifthAction: () -> Object?,
    val sixthAction: () -> Object?,
    val seventhAction: () -> Object?,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer?, Int, Object?> {
    override fun invoke(p1: Composer?, p2: Int): Object? {
        // The captured fields go first, in declaration order, then the composer and Int given at
        // call time; whatever recomposeActions returns is returned unchanged.
        return recomposeActions(firstAction, secondAction, thirdAction, fourthAction, fifthAction, sixthAction, seventhAction, changed, defaults, p1, p2)
    }
}
