package co.talnotec.rica.view

/**
 * Events from CameraControlTopView, each passing the view that raised it.
 */
interface ControlTopListener {
    fun onTopViewTapped(view: CameraControlTopView)

    fun onTopViewLongPressed(view: CameraControlTopView)

    fun onTopViewReleased(view: CameraControlTopView)
}
