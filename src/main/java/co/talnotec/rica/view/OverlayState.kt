/*
 * Keys CameraOverlayView's animations; one running animator is kept per value.
 */
package co.talnotec.rica.view

enum class OverlayState {
    LENS, FOCUS, RECORDING
}
