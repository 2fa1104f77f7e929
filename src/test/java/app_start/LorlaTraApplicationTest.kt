/*
 * Checks that the application's start installs an AmazonAppCheckProvider on the default Firebase
 * app's AppCheckClient and sets its refresh manager's auto-refresh from the app's data collection
 * default.
 */
package app_start

import appcheck.AppCheckClient
import com.google.firebase.FirebaseApp
import com.lorlatra.app.LorlaTraApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import services.AmazonAppCheckProvider

@RunWith(RobolectricTestRunner::class)
class LorlaTraApplicationTest {
    /**
     * Runs after each test and drops every Firebase app, so the next test's application start can
     * create the default app again.
     */
    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun startInstallsAmazonProviderWithAutoRefreshFromDataCollection() {
        // Robolectric has already created this application and run its onCreate, so the first
        // asserts check the state that start left.
        val application = RuntimeEnvironment.getApplication() as LorlaTraApplication
        val appCheck = FirebaseApp.getInstance().get(AppCheckClient::class.java)
        assertTrue(appCheck.provider is AmazonAppCheckProvider)
        assertTrue(appCheck.refreshManager.autoRefreshEnabled)

        // With data collection turned off, a later start installs a new provider with auto-refresh off.
        val first = appCheck.provider
        FirebaseApp.getInstance().setDataCollectionDefaultEnabled(false)
        application.onCreate()
        assertTrue(appCheck.provider is AmazonAppCheckProvider && appCheck.provider !== first)
        assertEquals(false, appCheck.refreshManager.autoRefreshEnabled)
    }
}
