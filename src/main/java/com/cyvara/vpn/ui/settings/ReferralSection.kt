/*
 * Renders a settings card for the referral summary held in a session snapshot, showing one of four
 * states: hidden, unavailable, loading or full. ReferralSection picks the state and builds a
 * ReferralPresentation from the summary with a fixed locale. ReferralBody then lays out the share
 * link, the copy and share buttons, and the count lines, all from that presentation. Confirmation
 * messages go back to the caller through the onNotify callback.
 */
package com.cyvara.vpn.ui.settings

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.cyvara.vpn.core.model.ReferralMe
import com.cyvara.vpn.core.model.ReferralNotice
import com.cyvara.vpn.core.model.ReferralPresentation
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.ui.theme.BrandColors
import java.util.Locale

@Composable
fun ReferralSection(
    snapshot: SessionSnapshot,
    onNotify: (String) -> Unit,
) {
    // The locale is fixed rather than read from the device, so its language is "zh" and the
    // startsWith checks below always pick the Chinese fallback strings.
    val locale = Locale.SIMPLIFIED_CHINESE
    val referral = snapshot.referral
    // A loaded summary can ask for the card to stay hidden.
    if (referral != null && !referral.showsCard) return

    // copy is null exactly when referral is null, so the title and hint fall back to the literal
    // strings whenever the summary is still loading or unavailable.
    val copy = referral?.let { ReferralPresentation(it, locale) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = BrandColors.surface),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                copy?.title ?: if (locale.language.startsWith("zh")) "邀请好友" else "Invite friends",
                color = BrandColors.textMuted,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                copy?.readOnlyHint
                    ?: if (locale.language.startsWith("zh")) {
                        "只能查看。邀请关系不能在这里修改。"
                    } else {
                        "View only. This screen cannot change invites."
                    },
                color = BrandColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )

            // The Unavailable check comes before the loading fallback, so a missing summary with
            // any other notice value shows the loading text instead.
            if (referral == null && snapshot.referralNotice == ReferralNotice.Unavailable) {
                Text(
                    ReferralPresentation.unavailable(locale),
                    color = BrandColors.warning,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // return@Column leaves only the column lambda, so the card still draws with its
                // title and read-only hint above the notice.
                return@Column
            }
            if (referral == null) {
                Text(
                    ReferralPresentation.loading(locale),
                    color = BrandColors.textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                return@Column
            }

            // referral is non-null at this point, so copy is too; the check only lets the compiler
            // see that.
            if (copy != null) {
                ReferralBody(referral, copy, onNotify)
            }
        }
    }
}

@Composable
private fun ReferralBody(
    referral: ReferralMe,
    copy: ReferralPresentation,
    onNotify: (String) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // shareText is both the displayed link and the clipboard and share payload; a blank value
    // shows a dash and disables both buttons.
    val link = referral.shareText

    if (!referral.emailVerified) {
        Text(copy.verifyHint, color = BrandColors.warning, style = MaterialTheme.typography.bodySmall)
    }

    Text(copy.linkLabel, color = BrandColors.textMuted, style = MaterialTheme.typography.labelMedium)
    SelectionContainer {
        Text(
            link.ifBlank { "—" },
            color = BrandColors.text,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // codeLine is optional, and a null value leaves the line out.
    copy.codeLine?.let {
        Text(it, color = BrandColors.textMuted, style = MaterialTheme.typography.bodySmall)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(
            onClick = {
                if (link.isNotBlank()) {
                    clipboard.setText(AnnotatedString(link))
                    // The presentation's copied message goes to the caller only after the
                    // clipboard write.
                    onNotify(copy.copied)
                }
            },
            enabled = link.isNotBlank(),
        ) { Text(copy.copy) }
        Button(
            onClick = {
                if (link.isNotBlank()) {
                    // This is a plain-text send intent carrying the link, and the chooser uses the
                    // share label as its title.
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, link)
                    }
                    // runCatching swallows any exception from startActivity, for example when no
                    // activity can handle the intent, so the click then does nothing and no
                    // message is sent.
                    runCatching { context.startActivity(Intent.createChooser(send, copy.share)) }
                }
            },
            enabled = link.isNotBlank(),
        ) { Text(copy.share) }
    }

    // The remaining lines come pre-formatted from ReferralPresentation: counts and points in
    // primary text, then expiry and rules in smaller muted text.
    Text(copy.invitedLine, color = BrandColors.text, style = MaterialTheme.typography.bodyMedium)
    Text(copy.verifiedLine, color = BrandColors.text, style = MaterialTheme.typography.bodyMedium)
    Text(copy.creditedLine, color = BrandColors.text, style = MaterialTheme.typography.bodyMedium)
    Text(copy.pendingLine, color = BrandColors.text, style = MaterialTheme.typography.bodyMedium)
    Text(copy.pointsLine, color = BrandColors.text, style = MaterialTheme.typography.bodyMedium)
    Text(copy.expiringLine, color = BrandColors.textMuted, style = MaterialTheme.typography.bodySmall)
    Text(copy.rulesLine, color = BrandColors.textMuted, style = MaterialTheme.typography.bodySmall)
}
