/*
 * Robolectric tests for Keyframe.Factory.parseKeyframes against a composition that runs from frame
 * 10 to 70. The first test parses a keyframe list, including a hold keyframe and a trailing entry
 * that carries only a time. It checks end frames, progress ranges, value scaling, interpolators
 * and their sharing. The second test shows that a bare value parses to a single static keyframe.
 */
package com.airbnb.lottie.keyframe

import android.view.animation.LinearInterpolator
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.PointFFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyframeTest {

    /**
     * With ip 10 and op 70 the span is 60 frames, so progress is (t - 10) / 60: t 25 gives 0.25, t
     * 40 gives 0.5, t 55 gives 0.75.
     */
    private val composition = LottieComposition.Factory.fromJsonSync(RuntimeEnvironment.getApplication().resources,
            JSONObject("""{"v":"4.6.0","w":10,"h":10,"ip":10,"op":70,"fr":30,"layers":[]}"""))

    /**
     * Every value is scaled by 2, so an end of [4,4] reads back as x = 8.
     */
    private fun parse(json: String) = Keyframe.Factory.parseKeyframes(JSONArray(json), composition, 2f, PointFFactory.INSTANCE)

    @Test
    fun parsedKeyframesGetEndFramesAndProgressBounds() {
        val frames = parse("""[{"t":10,"s":[0,0],"e":[4,4],"o":{"x":0.3,"y":0},"i":{"x":0.7,"y":1}},
            {"t":25,"s":[4,4],"e":[8,8],"h":1},
            {"t":40,"s":[8,8],"e":[0,0],"o":{"x":0.3,"y":0},"i":{"x":0.7,"y":1}},{"t":55}]""")
        // The last entry has only a time, so it sets the previous keyframe's end frame and adds no
        // keyframe of its own.
        assertEquals(3, frames.size)
        assertEquals(listOf(25f, 40f, 55f), frames.map { it.endFrame })
        assertEquals(listOf(0f, 0.25f, 0.25f, 0.5f, 0.5f, 0.75f), frames.flatMap { listOf(it.startProgress, it.endProgress) })
        // Adjacent keyframes both contain their shared boundary, 0.25.
        assertTrue(frames[0].containsProgress(0.25f) && frames[1].containsProgress(0.25f))
        assertFalse(frames[1].containsProgress(0.51f))
        assertEquals(8f, frames[0].endValue.x, 0f)
        // The hold keyframe ("h":1) ends on its start value and gets a linear interpolator.
        assertSame(frames[1].startValue, frames[1].endValue)
        assertTrue(frames[1].interpolator is LinearInterpolator)
        assertFalse(frames[0].interpolator is LinearInterpolator)
        // Keyframes with the same control points share one interpolator instance.
        assertSame(frames[0].interpolator, frames[2].interpolator)
    }

    @Test
    fun aStaticValueIsOneKeyframeWithoutInterpolatorRunningToTheEnd() {
        val only = parse("""[{"x":2,"y":3}]""").single()
        // The static y of 3 is scaled by 2 to give 6.
        assertEquals(6f, only.startValue.y, 0f)
        assertSame(only.startValue, only.endValue)
        assertNull(only.endFrame)
        assertTrue(only.isStatic)
        // With no end frame, the keyframe's progress runs to 1.
        assertEquals(1f, only.endProgress, 0f)
    }
}
