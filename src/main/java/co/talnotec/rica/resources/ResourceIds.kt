/*
 * Exposes layout view ids as plain Int properties of one object, each read from the generated R
 * class when the object is first used.
 */
package co.talnotec.rica.resources

import co.talnotec.rica.R

/** View ids the custom views read; each equals R.id of the same name. */
object ResourceIds {
    /**
     * Each value is a compile-time reference into R.id, so removing or renaming one of these ids
     * in the layouts breaks the build here rather than failing at runtime.
     */
    val permissionCategory = R.id.permissionCategory
    val permissionDetail = R.id.permissionDetail
    val permissionLayout = R.id.permissionLayout
    val permissionDropDown = R.id.permissionDropDown
    val photoModeButton = R.id.photoModeButton
    val videoModeButton = R.id.videoModeButton
    val modeScrollView = R.id.modeScrollView
    val shutterButton = R.id.shutterButton
    val intensityButton = R.id.intensityButton
    val flipButton = R.id.flipButton
    val settingButton = R.id.settingButton
    val torchButton = R.id.torchButton
    val ratioButton = R.id.ratioButton
    val cameraHUDFilter = R.id.cameraHUDFilter
    val cameraHUDRecording = R.id.cameraHUDRecording
    val hintTextView = R.id.hintTextView
    val hintView = R.id.hintView
    val focusView = R.id.focusView
    val photoFrame = R.id.photoFrame
    val videoFrame = R.id.videoFrame
    val innerFrame = R.id.innerFrame
    val lockView = R.id.lockView
}
