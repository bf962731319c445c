/*
 * Stores fourteen values at construction and forwards them, plus the Composer and Int it is
 * invoked with, to styleStudyMobile13.
 */
package com.melvania.mobile

import androidx.compose.runtime.Composer
import org.json.JSONObject

class StyleStudyLambda13(val text0: String, val text1: String, val text2: String, val json0: JSONObject, val json1: JSONObject, val json2: JSONObject, val json3: JSONObject, val text3: String, val text4: String, val flag: Boolean, val onSend: (JSONObject) -> Unit, val onResult: (JSONObject) -> Unit, val number0: Int, val number1: Int) : (Any?, Any?) -> Any? {
    /**
     * Either cast throws if the arguments are not a Composer and an Int.
     */
    override fun invoke(first: Any?, second: Any?): Any? =
        styleStudyMobile13(text0, text1, text2, json0, json1, json2, json3, text3, text4, flag, onSend, onResult, number0, number1, first as Composer, second as Int)
}
