/*
 * Renders the redeem form in a column, reading and writing state holders owned by the caller. The
 * caller also supplies the redeem action, which both the keyboard Done key and the button invoke.
 * While redeeming is true the field is locked and the button shows a busy label. A non-null
 * message adds a coloured result line.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.sp

/** Serial-number redeem section of the subscription card: input field, redeem button and result message. */
@Composable
internal fun ColumnScope.SubscriptionScreenSubCardContent(
    code: MutableState<String>,
    redeeming: MutableState<Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
    redeem: () -> Unit,
) {
    Text(
        "兑换序列号",
        color = MelvaNiaTheme.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        "序列号只在提交时发送，服务端只保存不可逆哈希。",
        color = MelvaNiaTheme.textMuted,
        fontSize = 11.5.sp,
    )
    // The Done key calls redeem without the non-blank check that gates the button, so redeem gets
    // whatever the field holds.
    OutlinedTextField(
        value = code.value,
        onValueChange = {
            if (it.length <= 80) {
                code.value = it
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !redeeming.value,
        placeholder = { Text("序列号") },
        visualTransformation = UpperCaseDisplay,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            autoCorrect = false,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { redeem() }),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MelvaNiaTheme.textPrimary,
            unfocusedTextColor = MelvaNiaTheme.textPrimary,
            focusedContainerColor = MelvaNiaTheme.surfaceCard,
            unfocusedContainerColor = MelvaNiaTheme.surfaceCard,
            focusedBorderColor = MelvaNiaTheme.primary,
            unfocusedBorderColor = MelvaNiaTheme.borderGlass,
        ),
    )
    // The button needs at least one non-whitespace character and no redeem in flight. A value of
    // only spaces keeps it disabled.
    val btnEnabled = code.value.isNotBlank() && !redeeming.value
    Button(
        onClick = { redeem() },
        modifier = Modifier.fillMaxWidth(),
        enabled = btnEnabled,
        colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.primary),
    ) {
        // The ellipsis replaces the label while a redeem is in flight.
        Text(if (redeeming.value) "…" else "兑换")
    }
    // The pair holds the text and a success flag. True colours it emerald and false colours it
    // rose; null shows nothing.
    message.value?.let { (first, ok) ->
        Text(
            first,
            color = if (ok) MelvaNiaTheme.emeraldInk else MelvaNiaTheme.rose,
            fontSize = 12.5.sp,
            lineHeight = 17.sp,
        )
    }
}
