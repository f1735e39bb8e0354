package co.talnotec.rica

import app.BaseApplication
import co.talnotec.rica.analytics.Analytics
import co.talnotec.rica.analytics.PurchaseManager
import co.talnotec.rica.settings.CameraSettings

class RicaApplication : BaseApplication() {

    /**
     * Called by BaseApplication; the three inits run in this order every time the process starts.
     */
    override fun initLibraries() {
        // CameraSettings first: it also gives DeviceInfo its context, which CameraController reads.
        CameraSettings.init(this)
        PurchaseManager.init(this)
        Analytics.init(this)
    }
}
