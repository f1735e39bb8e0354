/*
 * Horizontal scroll view that ignores touch input and hides its scroll bar on attach.
 */
package co.talnotec.rica.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/**
 * Scrollview which does not process touch-events.
 */
class UnTouchScrollView @JvmOverloads constructor(
        context: Context,
        attr: AttributeSet? = null,
        defStyle: Int = 0
) : HorizontalScrollView(context, attr, defStyle) {

    private var scrollBarHandled = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!scrollBarHandled) {
            // The flag stays false, so the scroll bar is disabled again on every attach.
            scrollBarHandled = false
            isHorizontalScrollBarEnabled = false
        }
    }

    /**
     * Returning false turns down every touch, so drags never scroll it; it moves only through
     * calls such as scrollTo.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
