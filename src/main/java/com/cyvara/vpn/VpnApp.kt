package com.cyvara.vpn

import android.app.Application
import androidx.work.Configuration
import com.cyvara.vpn.vpn.NetworkChangeMonitor

/**
 * The application: builds the [AppContainer] once and starts what runs for the app's whole life.
 * WorkManager is configured here, since this build merges no library manifests (so no start-up
 * initializer): WorkManager.getInstance initialises itself on first use from this provider.
 */
class VpnApp : Application(), Configuration.Provider {
    /** Set once in onCreate; a test may put a container of its own here before an activity starts. */
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        NetworkChangeMonitor(this, container.session).start()
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
