/*
 * Horizontal swipe result; NONE when a fling misses the swipe thresholds.
 */
package co.talnotec.rica.analytics

enum class SwipeDirection {
    NONE, LEFT, RIGHT
}
