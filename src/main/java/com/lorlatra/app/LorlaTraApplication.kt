/*
 * Runs the startup initializer when the application is created. Then, when the challenge and token
 * endpoints are both non-blank, it installs a custom App Check provider.
 */
package com.lorlatra.app

import android.app.Application
import android.util.Log
import appcheck.AppCheckClient
import com.google.firebase.FirebaseApp
import services.AmazonAppCheckProvider

class LorlaTraApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The initializer runs before the provider installation, so the FirebaseApp lookup happens
        // only after initialization.
        FirebaseApp.initializeApp(applicationContext)
        installAmazonAppCheckInterceptor()
    }

    // Installs the Amazon App Check provider only when both endpoints are configured.
    private fun installAmazonAppCheckInterceptor() {
        if (
            "https://functions.example/issueAmazonAppCheckChallenge".isBlank()
                ||
            "https://functions.example/issueAmazonAppCheckToken".isBlank()
        ) {
            Log.w("MediaHubAppCheck", "Amazon App Check endpoints are missing.")
            return
        }

        val appCheck = FirebaseApp.getInstance().get(AppCheckClient::class.java)
        // The provider is replaced, and auto-refresh is then set to the data-collection setting
        // that was read before the replacement.
        val autoRefreshEnabled = appCheck.app.isDataCollectionDefaultEnabled()
        appCheck.provider = AmazonAppCheckProvider()
        appCheck.refreshManager.autoRefreshEnabled = autoRefreshEnabled
    }
}
