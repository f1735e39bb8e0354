/*
 * Checks LocationCache.getCurrentLocation. Before any update it returns the network provider's
 * last known fix. Once LocationProvider exists and a new fix is delivered on the main looper, it
 * returns that fix. Both singletons and the stored last location are cleared first, so a fix from
 * an earlier test cannot leak in.
 */
package co.talnotec.location

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import co.talnotec.rica.AppStart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LocationTest {

    private fun fix(lat: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = lat; longitude = 127.0; time = System.currentTimeMillis()
    }

    @Test
    fun currentLocationIsTheProvidersFixElseTheLastKnownOne() {
        for (c in listOf(LocationProvider::class.java, LocationCache::class.java)) ReflectionHelpers.setStaticField(c, "instance", null)
        LocationProvider.setLastLocation(null)
        val app = RuntimeEnvironment.getApplication()
        AppStart.grantManifestPermissions()
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(37.0))
        assertEquals(37.0, LocationCache.getCurrentLocation(app).latitude, 0.0)

        // The provider is created before the simulated fix so it exists to receive it. Idling the
        // main looper then delivers the update.
        LocationProvider.getInstance()
        shadowOf(manager).simulateLocation(fix(35.5))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(35.5, LocationCache.getCurrentLocation(app).latitude, 0.0)
    }
}
