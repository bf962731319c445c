/*
 * Logs the user in, or registers and then logs in with the same account and password, optionally
 * remembering them for the next launch. Remembered credentials are read once to prefill the fields
 * and pre-check the box. submit checks the input and then runs register (when registering), login
 * and credential storage in that order inside one io block, calling onLoggedIn only if all three
 * return. The busy flag disables the button during the request, and any error from the chain is
 * shown above it.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 登录 / 注册页。「记住我」把账号密码存进 SecureStore，下次打开替用户填好。 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    // Wrapped in remember, so storage is read once and not on every recomposition. A null result
    // leaves the fields empty and the box unchecked.
    val remembered = remember { Api.rememberedCredentials() }
    var account by remember { mutableStateOf(remembered?.first.orEmpty()) }
    var password by remember { mutableStateOf(remembered?.second.orEmpty()) }
    var nickname by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(remembered != null) }
    var registering by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun submit() {
        // The account must be non-blank, but the password is only checked for emptiness, so a
        // password of spaces is still sent.
        if (account.isBlank() || password.isEmpty()) {
            error = "请填写账号和密码"
            return
        }
        busy = true
        error = null
        scope.launch {
            try {
                io {
                    // 注册成功后直接用同一组账号密码登录。
                    if (registering) Api.register(account.trim(), password, nickname.trim().ifEmpty { account.trim().substringBefore('@') })
                    // If register throws, login is never attempted. rememberCredentials runs only
                    // after a successful login, so a failed attempt never reaches it.
                    Api.login(account.trim(), password)
                    Api.rememberCredentials(rememberMe, account.trim(), password)
                }
                // Called after the io block returns, so it runs only when every step succeeded.
                onLoggedIn()
            } catch (e: Exception) {
                error = friendlyError(e)
            } finally {
                // The finally block clears busy on both success and failure.
                busy = false
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("MelvaNia", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.primary,
            modifier = Modifier.padding(top = 48.dp))
        Text(if (registering) "注册新账号" else "登录你的写作空间", color = MelvaNiaTheme.textSecondary)
        OutlinedTextField(
            value = account, onValueChange = { account = it }, singleLine = true,
            label = { Text(if (registering) "邮箱" else "账号") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        if (registering) {
            OutlinedTextField(
                value = nickname, onValueChange = { nickname = it }, singleLine = true,
                label = { Text("笔名") }, modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = password, onValueChange = { password = it }, singleLine = true,
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The whole row is toggleable; the checkbox's onCheckedChange is null so its clicks go to
        // the row.
        Row(Modifier.toggleable(value = rememberMe, onValueChange = { rememberMe = it }),
            verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = rememberMe, onCheckedChange = null)
            Text("记住我", color = MelvaNiaTheme.textPrimary)
        }
        error?.let { Text(it, color = MelvaNiaTheme.rose) }
        Button(onClick = ::submit, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(if (busy) "请稍候…" else if (registering) "注册并登录" else "登录")
        }
        // Switching between login and register clears the error but keeps what was typed.
        TextButton(onClick = { registering = !registering; error = null }, modifier = Modifier.fillMaxWidth()) {
            Text(if (registering) "已有账号？去登录" else "没有账号？注册")
        }
    }
}
