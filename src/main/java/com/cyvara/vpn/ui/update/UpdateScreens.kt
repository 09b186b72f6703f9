/*
 * Renders two bilingual Compose prompts from an UpdateSnapshot: a full-screen blocking update
 * screen and a dismissible card banner. Both show the target version and notes, and label the main
 * button from snapshot.selfUpdate, but the actual work is left to caller callbacks. The busy flag
 * disables buttons so repeated taps are ignored while the caller acts. NoteBlock is a private
 * helper that the full screen uses once per language.
 */
package com.cyvara.vpn.ui.update

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyvara.vpn.core.update.UpdateSnapshot
import com.cyvara.vpn.ui.theme.BrandColors

/**
 * Offers no dismiss path: the user can only update, exit or contact support. Only the update
 * button reacts to busy, so exit and contact remain usable during an update.
 */
@Composable
fun ForcedUpdateScreen(
    snapshot: UpdateSnapshot,
    busy: Boolean,
    onUpdate: () -> Unit,
    onContact: () -> Unit,
) {
    // Read during composition because LocalContext is a composition local; the exit lambda below
    // captures it.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "需要更新才能连接",
            color = BrandColors.text,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = "Update required to connect",
            color = BrandColors.textMuted,
            style = MaterialTheme.typography.titleMedium,
        )
        // The version line is left out entirely when targetVersion is null.
        snapshot.targetVersion?.let {
            Text(
                text = it,
                color = BrandColors.primary,
                style = MaterialTheme.typography.labelLarge,
            )
        }

        // ifBlank also treats whitespace-only notes as empty, so each card always shows text,
        // falling back to a fixed message.
        NoteBlock("中文", snapshot.notesZh.ifBlank { "当前版本已停止支持，请更新。" })
        NoteBlock("English", snapshot.notesEn.ifBlank { "This version is no longer supported. Please update." })

        Button(
            onClick = onUpdate,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Only the label depends on selfUpdate; onUpdate decides what actually happens.
            Text(if (snapshot.selfUpdate) "更新  ·  Update" else "打开商店  ·  Open store")
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed on context, so the same lambda is reused across recompositions. If the context
            // is not an Activity, the safe cast gives null and tapping Exit does nothing.
            val exit: () -> Unit = remember(context) {
                { (context as? Activity)?.finishAffinity() }
            }
            TextButton(onClick = exit) { Text("退出  ·  Exit") }
            TextButton(onClick = onContact) { Text("联系支持  ·  Contact support") }
        }
    }
}

/**
 * Unlike the forced screen, blank notes are simply omitted, not replaced. The caller's modifier is
 * applied before fillMaxWidth and padding.
 */
@Composable
fun OptionalUpdateBanner(
    snapshot: UpdateSnapshot,
    busy: Boolean,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = BrandColors.surface),
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("有新版本", color = BrandColors.text, style = MaterialTheme.typography.titleMedium)
            Text("Update available", color = BrandColors.textMuted, style = MaterialTheme.typography.bodySmall)
            snapshot.targetVersion?.let { Text(it, color = BrandColors.primary) }
            if (snapshot.notesZh.isNotBlank()) Text(snapshot.notesZh, color = BrandColors.text)
            if (snapshot.notesEn.isNotBlank()) {
                Text(snapshot.notesEn, color = BrandColors.textMuted, style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // All three actions share the busy flag, so later and skip cannot fire while an
                // update is in progress.
                Button(onClick = onUpdate, enabled = !busy) {
                    Text(if (snapshot.selfUpdate) "更新" else "打开商店")
                }
                TextButton(onClick = onLater, enabled = !busy) { Text("稍后") }
                TextButton(onClick = onSkip, enabled = !busy) { Text("跳过此版本") }
            }
        }
    }
}

/**
 * Shows a muted label above the body text in a full-width surface card.
 */
@Composable
private fun NoteBlock(label: String, body: String) {
    Card(
        colors = CardDefaults.cardColors(containerColor = BrandColors.surface),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label, color = BrandColors.textMuted, style = MaterialTheme.typography.labelMedium)
            Text(body, color = BrandColors.text)
        }
    }
}
