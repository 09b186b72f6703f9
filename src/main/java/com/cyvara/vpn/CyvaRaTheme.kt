/*
 * Wraps content in a dark Material 3 theme whose color roles all come from the brand palette.
 */
package com.cyvara.vpn

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.cyvara.vpn.ui.theme.BrandColors

/** MaterialTheme over the brand palette. */
@Composable
fun CyvaRaTheme(content: @Composable () -> Unit) {
    // Background and surface both use the brand bg, so the scaffold and screens blend together.
    // surfaceVariant and secondaryContainer use the raised surface color. Errors draw in the
    // warning color, with black content on top.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = BrandColors.primary,
            onPrimary = BrandColors.bg,
            background = BrandColors.bg,
            onBackground = BrandColors.text,
            surface = BrandColors.bg,
            onSurface = BrandColors.text,
            surfaceVariant = BrandColors.surface,
            onSurfaceVariant = BrandColors.textMuted,
            secondaryContainer = BrandColors.surface,
            onSecondaryContainer = BrandColors.text,
            error = BrandColors.warning,
            onError = Color.Black,
        ),
        content = content,
    )
}
