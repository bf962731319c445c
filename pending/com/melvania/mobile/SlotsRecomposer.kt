/*
 * Captures an index, nineteen slot functions taking zero to four nullable arguments, and three Int
 * values. It replays them as a single recomposeSlots call through the two-argument function
 * interface. Every field is a val and is read only inside invoke, so each call of one instance
 * forwards the same captured values.
 */
package com.melvania.mobile

import androidx.compose.runtime.Composer

// Holds the captured arguments and forwards them together with the composer when invoked.
class SlotsRecomposer(
    val index: Int,
    val firstSlot: (Object?, Object?) -> Object?,
    val secondSlot: (Object?) -> Object?,
    val thirdSlot: (Object?, Object?, Object?, Object?) -> Object?,
    val fourthSlot: (Object?, Object?, Object?) -> Object?,
    val fifthSlot: () -> Object?,
    val sixthSlot: (Object?, Object?) -> Object?,
    val seventhSlot: (Object?, Object?) -> Object?,
    val eighthSlot: (Object?, Object?, Object?) -> Object?,
    val ninthSlot: () -> Object?,
    val tenthSlot: (Object?, Object?) -> Object?,
    val eleventhSlot: (Object?, Object?) -> Object?,
    val twelfthSlot: (Object?, Object?) -> Object?,
    val thirteenthSlot: (Object?, Object?) -> Object?,
    val fourteenthSlot: () -> Object?,
    val fifteenthSlot: (Object?, Object?) -> Object?,
    val sixteenthSlot: (Object?, Object?) -> Object?,
    val seventeenthSlot: (Object?, Object?) -> Object?,
    val eighteenthSlot: (Object?, Object?) -> Object?,
    val nineteenthSlot: () -> Object?,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer?, Int, Object?> {
    override fun invoke(p1: Composer?, p2: Int): Object? {
        // The arguments are positional. changed, changed1 and defaults are all Int, so swapping
        // any two of them would still compile but pass the wrong values.
        return recomposeSlots(index, firstSlot, secondSlot, thirdSlot, fourthSlot, fifthSlot, sixthSlot, seventhSlot, eighthSlot, ninthSlot, tenthSlot, eleventhSlot, twelfthSlot, thirteenthSlot, fourteenthSlot, fifteenthSlot, sixteenthSlot, seventeenthSlot, eighteenthSlot, nineteenthSlot, changed, changed1, defaults, p1, p2)
    }
}
