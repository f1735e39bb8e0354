package co.talnotec.rica.view

import co.talnotec.rica.settings.CaptureMode

/**
 * Callbacks for intensity presses, shutter releases, capture mode changes and camera flips.
 */
interface ShutterListener {
    fun onIntensityPressed()
    fun onShutterReleased()

    fun onModeChanged(mode: CaptureMode)

    fun onFlipClicked()

}
