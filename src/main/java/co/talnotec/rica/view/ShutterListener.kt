package co.talnotec.rica.view

import co.talnotec.rica.settings.CaptureMode

/**
 * Callbacks for shutter presses, capture mode changes and the end of recording.
 */
interface ShutterListener {
    fun onShutterPressed()
    fun onShutterReleased()

    fun onModeChanged(mode: CaptureMode)

    fun onRecordingStopped()

}
