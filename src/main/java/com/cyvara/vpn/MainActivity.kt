/*
 * Hosts the Compose UI, handing the application's shared container and a link-opening callback to
 * the root composable.
 */
package com.cyvara.vpn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as VpnApp).container
        setContent {
            CyvaRaTheme {
                CyvaRaRoot(container = container, onOpenUrl = { openUrl(it) })
            }
        }
    }

    internal fun openUrl(url: String) {
        // Input lacking "://" gets an https prefix; otherwise it is used unchanged.
        val normalized = if (url.contains("://")) url else "https://$url"
        // Any failure to start the view intent is swallowed.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalized))) }
    }
}
