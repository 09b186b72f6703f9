package com.cyvara.vpn.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's palette: light text on a dark background, one accent and one warning colour. */
object BrandColors {
    val bg = Color(0xFF0F1420)
    val surface = Color(0xFF1B2435)
    val text = Color(0xFFF2F5FA)
    val textMuted = Color(0xFFA8B2C4)
    val primary = Color(0xFF3DB8F5)
    val warning = Color(0xFFF5B43D)
}
