/*
 * Capture kinds; VIDEO makes Analytics log TakeVideo instead of TakePhoto.
 */
package co.talnotec.rica.settings

enum class CaptureMode {
    PHOTO, VIDEO
}
