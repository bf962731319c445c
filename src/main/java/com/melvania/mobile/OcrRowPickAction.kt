/*
 * Binds one row to a pick callback, so calling the object runs onPick(row).
 */
package com.melvania.mobile

private class OcrRowPickAction(
        private val onPick: (OcrTextRow) -> Unit,
        private val row: OcrTextRow,
    ) : () -> Unit {

        override fun invoke() {
            val ons = onPick
            val rows = row
            ons(rows)
        }
    }
