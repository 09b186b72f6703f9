/*
 * Renders the sign-in screen as a single composable that holds the form's local state and reports
 * user actions to the caller through its callback parameters. The caller supplies a session
 * snapshot and a loading flag. The snapshot's discovery and legacy-HMAC flags decide whether a
 * rejection warning and the HMAC secret field appear. The loading flag disables the actions that
 * start work. Typed values stay local until the submit or save buttons pass them upward.
 */
package com.cyvara.vpn.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.cyvara.vpn.core.crypto.ProductionTrust
import com.cyvara.vpn.core.session.SessionSnapshot

@Composable
fun AuthScreen(
    snapshot: SessionSnapshot,
    isLoading: Boolean,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String) -> Unit,
    onSaveBaseUrl: (String, String) -> Unit,
) {
    // Email is kept with rememberSaveable, so it survives configuration changes and state
    // restoration.
    var email by rememberSaveable { mutableStateOf("") }
    // The password uses plain remember, so unlike the email it is dropped when saved state is
    // restored.
    var password by remember { mutableStateOf("") }
    var showHelp by rememberSaveable { mutableStateOf(false) }
    var registerMode by rememberSaveable { mutableStateOf(false) }
    var showServer by rememberSaveable { mutableStateOf(false) }
    // Keyed on snapshot.baseUrl, so the user's unsaved edit is discarded and re-seeded from
    // ProductionTrust.editableBaseUrl whenever the session's stored base URL changes.
    var baseUrl by rememberSaveable(snapshot.baseUrl) {
        mutableStateOf(ProductionTrust.editableBaseUrl(snapshot.baseUrl))
    }
    // Keyed on the snapshot's secret in the same way. Because it is not saveable, it falls back to
    // the snapshot value after state restoration.
    var hmacSecret by remember(snapshot.nodesHmacSecret) { mutableStateOf(snapshot.nodesHmacSecret) }

    // The help dialog is shown only while showHelp is true. Both dismissal and the confirm button
    // clear the flag.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextButton(onClick = { showHelp = false }) { Text("知道了") }
            },
            title = { Text("连接需要几个准备") },
            text = {
                Text(
                    "1. 升级 Android 15 或更高，关闭系统代理后重试。\n" +
                        "2. 电视端通过注册商分享页填写邮箱、密码或用户名、邀请码完成注册/登录。\n" +
                        "3. 弹出 VPN 授权时点允许，再回到应用点连接。\n" +
                        "4. 电视页有登录状态，并且应用版本接近服务器版本即可稳定使用。",
                )
            },
        )
    }

    // verticalScroll lets the form scroll when the keyboard or a small screen leaves too little
    // height for the centred column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "CyvaRa",
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "登录同一账号，在多台设备间共用流量余额。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = { showHelp = true }) {
            Text("第一次连接需要准备什么？")
        }
        Spacer(Modifier.height(28.dp))

        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("邮箱") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Spacer(Modifier.height(20.dp))
        // The same button submits either action. registerMode picks which callback receives the
        // credentials.
        Button(
            onClick = {
                if (registerMode) {
                    // Only the email is trimmed. The password is passed exactly as typed, so
                    // leading or trailing spaces count toward it.
                    onRegister(email.trim(), password)
                } else {
                    onLogin(email.trim(), password)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && email.isNotBlank() && password.length >= 8,
        ) {
            Text(if (registerMode) "注册并登录" else "登录")
        }

        // Switching between login and register mode is blocked during loading, so the label cannot
        // change under an in-flight request.
        TextButton(
            onClick = { registerMode = !registerMode },
            enabled = !isLoading,
        ) {
            Text(if (registerMode) "已有账号？去登录" else "没有账号？注册")
        }

        TextButton(onClick = { showServer = !showServer }) {
            Text(if (showServer) "收起服务器与 HMAC" else "服务器与 HMAC")
        }
        // The warning appears only when discovery is off and the legacy HMAC fallback is also
        // disallowed, which leaves no accepted way to verify the node list.
        if (!snapshot.discoveryEnabled && !snapshot.legacyHmacAllowed) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "未配置签名服务目录，已拒绝连接。正式版必须在应用内预置公钥引导，" +
                    "不能回退到共享 HMAC，也不能使用模拟器地址。",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The server section is collapsed by default and toggled by the button above it.
        if (showServer) {
        OutlinedTextField(
            value = baseUrl,
            onValueChange = { baseUrl = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("控制面 API 根地址") },
            supportingText = {
                Text(
                    if (snapshot.legacyHmacAllowed) {
                        "调试包可填写控制面地址，需包含 /api/v1/。正式包使用签名目录，不内置模拟器地址。"
                    } else {
                        "默认是正式环境地址，登录前不必修改。目录可用时以签名目录为准；" +
                            "否则使用这里的 HTTPS 地址。留空并保存会恢复默认。"
                    },
                )
            },
        )
        Spacer(Modifier.height(8.dp))
        // The HMAC field is shown only for the legacy path: HMAC allowed and discovery off.
        if (snapshot.legacyHmacAllowed && !snapshot.discoveryEnabled) {
            OutlinedTextField(
                value = hmacSecret,
                onValueChange = { hmacSecret = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("节点列表 HMAC 密钥（可选）") },
                supportingText = { Text("与控制端 NODES_RENDER_HMAC_SECRET 一致，用于校验额外节点列表。") },
                visualTransformation = PasswordVisualTransformation(),
            )
            Spacer(Modifier.height(8.dp))
        }
        // hmacSecret is passed even when its field is hidden. In that case it is the snapshot's
        // unchanged value.
        OutlinedButton(
            onClick = { onSaveBaseUrl(baseUrl, hmacSecret) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
        ) {
            // The label names HMAC under the same condition that shows its field.
            Text(if (snapshot.legacyHmacAllowed && !snapshot.discoveryEnabled) "保存地址与 HMAC" else "保存地址")
        }
        }

        // The spinner sits below the form while isLoading is true. The same flag disables the
        // buttons above.
        if (isLoading) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator()
        }

        // Any error recorded in the snapshot is shown in the error colour until the caller
        // supplies a snapshot without one.
        snapshot.lastError?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}
