/*
 * Click callbacks from CameraControlTopView's settings, torch and ratio controls.
 */
package co.talnotec.rica.view

interface ControlTopListener {
    fun onSettingsClicked(view: CameraControlTopView)

    fun onTorchClicked(view: CameraControlTopView)

    fun onRatioClicked(view: CameraControlTopView)
}
