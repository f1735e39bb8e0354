/*
 * Models one segment of an animated value between two frames and turns frame numbers into progress
 * fractions of the composition's duration. Factory.newInstance parses one JSON object into a
 * keyframe, picking a hold, linear, cubic-path or static interpolator. It reuses path
 * interpolators through a weakly held cache keyed by a hash of their control points.
 * parseKeyframes builds the whole list and then calls setEndFrames, which gives each keyframe the
 * next one's start as its end; until then endFrame is null.
 */
package com.airbnb.lottie.keyframe;

import android.graphics.PointF;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.utils.JsonUtils;
import com.airbnb.lottie.utils.MiscUtils;
import com.airbnb.lottie.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One keyframe span from startFrame to endFrame. Fields endProgress and startProgress cache getEndProgress() and getStartProgress(), and
 * Float.MIN_VALUE marks them as not yet computed.
 */
public class Keyframe<T> {
    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    public final float startFrame;
    public Float endFrame;
    public final Interpolator interpolator;
    public final T startValue;
    public final T endValue;
    private float endProgress = Float.MIN_VALUE;
    private final LottieComposition composition;
    private float startProgress = Float.MIN_VALUE;

    /**
     * keyframes must not be empty, since get(size - 1) would fail. For start frames 0, 30 and 60,
     * the first two get end frames 30 and 60. If the third has no start value it only marks that
     * end and is removed; otherwise it keeps a null end frame and so ends at progress 1.
     */
    public static void setEndFrames(List<? extends Keyframe<?>> keyframes) {
        int size = keyframes.size();
        for (int i = 0; i < size - 1; i++) {
            keyframes.get(i).endFrame = keyframes.get(i + 1).startFrame;
        }
        Keyframe lastKeyframe = keyframes.get(size - 1);
        if (lastKeyframe.startValue == null) {
            keyframes.remove(lastKeyframe);
        }
    }

    public Keyframe(LottieComposition composition, T startValue, T endValue, Interpolator interpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public float getStartProgress() {
        if (this.startProgress == Float.MIN_VALUE) {
            // With getStartFrame() returning 0 and getDurationFrames() returning 60, a startFrame of 15 gives 0.25.
            this.startProgress = (this.startFrame - this.composition.getStartFrame()) / this.composition.getDurationFrames();
        }
        return this.startProgress;
    }

    public float getEndProgress() {
        if (this.endProgress == Float.MIN_VALUE) {
            if (this.endFrame == null) {
                this.endProgress = 1.0f;
            } else {
                // Continuing the example above, an endFrame of 45 gives 0.25 + (45 - 15) / 60 =
                // 0.75; a null endFrame means the keyframe runs to the end of the composition.
                this.endProgress = getStartProgress() + ((this.endFrame.floatValue() - this.startFrame) / this.composition.getDurationFrames());
            }
        }
        return this.endProgress;
    }

    public boolean isStatic() {
        // Only keyframes parsed from JSON without a "t" field have no interpolator, and their
        // start and end values are the same.
        return this.interpolator == null;
    }

    public boolean containsProgress(float progress) {
        // Both ends are inclusive, so a progress on a shared boundary lies in two adjacent
        // keyframes.
        return progress >= getStartProgress() && progress <= getEndProgress();
    }

    @Override
    public String toString() {
        return "Keyframe{startValue=" + this.startValue + ", endValue=" + this.endValue + ", startFrame=" + this.startFrame + ", endFrame=" + this.endFrame + ", interpolator=" + this.interpolator + '}';
    }

    public static class Factory {
        private static SparseArrayCompat<WeakReference<Interpolator>> pathInterpolatorCache;

        private static SparseArrayCompat<WeakReference<Interpolator>> pathInterpolatorCache() {
            // Lazy creation is not locked itself; it runs inside the lock in getInterpolator(int).
            if (pathInterpolatorCache == null) {
                pathInterpolatorCache = new SparseArrayCompat<>();
            }
            return pathInterpolatorCache;
        }

        private static WeakReference<Interpolator> getInterpolator(int hash) {
            WeakReference<Interpolator> weakReference;
            synchronized (Factory.class) {
                weakReference = pathInterpolatorCache().get(hash);
            }
            return weakReference;
        }

        private static void putInterpolator(int hash, WeakReference<Interpolator> interpolator) {
            synchronized (Factory.class) {
                // Uses the field directly, so the cache must already exist; newInstance always
                // calls getInterpolator first, which creates it.
                pathInterpolatorCache.put(hash, interpolator);
            }
        }

        private Factory() {
        }

        public static <T> Keyframe<T> newInstance(JSONObject json, LottieComposition composition, float scale, AnimatableValue.Factory<T> valueFactory) {
            Interpolator interpolator = null;
            T start = null;
            T end = null;
            float startFrame = 0.0f;
            // A "t" field marks an animated keyframe with start value "s", end value "e" and
            // control points "o" and "i"; control points are used only when both are present.
            if (json.has("t")) {
                startFrame = (float) json.optDouble("t", 0.0d);
                Object startValue = json.opt("s");
                if (startValue != null) {
                    start = valueFactory.valueFromObject(startValue, scale);
                }
                Object endValue = json.opt("e");
                if (endValue != null) {
                    end = valueFactory.valueFromObject(endValue, scale);
                }
                PointF controlPoint1 = null;
                PointF controlPoint2 = null;
                JSONObject cp1 = json.optJSONObject("o");
                JSONObject cp2 = json.optJSONObject("i");
                if (cp1 != null && cp2 != null) {
                    controlPoint1 = JsonUtils.pointFromJsonObject(cp1, scale);
                    controlPoint2 = JsonUtils.pointFromJsonObject(cp2, scale);
                }
                // A hold keyframe keeps its start value for the whole span, so the end is set
                // equal to the start.
                boolean hold = json.optInt("h", 0) == 1;
                if (hold) {
                    end = start;
                    interpolator = LINEAR_INTERPOLATOR;
                } else if (controlPoint1 != null) {
                    // x is clamped to [-scale, scale] and y to [-100, 100] before dividing by
                    // scale; with a scale of 2, an x of 5 becomes 2 and then 1 in the path.
                    controlPoint1.x = MiscUtils.clamp(controlPoint1.x, -scale, scale);
                    controlPoint1.y = MiscUtils.clamp(controlPoint1.y, -100.0f, 100.0f);
                    controlPoint2.x = MiscUtils.clamp(controlPoint2.x, -scale, scale);
                    controlPoint2.y = MiscUtils.clamp(controlPoint2.y, -100.0f, 100.0f);
                    int hash = Utils.hashFor(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y);
                    WeakReference<Interpolator> interpolatorRef = getInterpolator(hash);
                    if (interpolatorRef != null) {
                        interpolator = interpolatorRef.get();
                    }
                    // The weak reference may exist but be cleared by garbage collection, in which
                    // case the interpolator is rebuilt and stored again under the same hash.
                    if (interpolatorRef == null || interpolator == null) {
                        interpolator = PathInterpolatorCompat.create(controlPoint1.x / scale, controlPoint1.y / scale, controlPoint2.x / scale, controlPoint2.y / scale);
                        // An ArrayIndexOutOfBoundsException from the put is swallowed; the new
                        // interpolator is still used, only not cached.
                        try {
                            putInterpolator(hash, new WeakReference<Interpolator>(interpolator));
                        } catch (ArrayIndexOutOfBoundsException e) {
                        }
                    }
                } else {
                    interpolator = LINEAR_INTERPOLATOR;
                }
            } else {
                // Without "t" the whole object is the value, startFrame stays 0 and interpolator
                // stays null, which makes the keyframe static.
                start = valueFactory.valueFromObject(json, scale);
                end = start;
            }
            // endFrame is always null here. Keyframe.setEndFrames fills it in from the next keyframe.
            return new Keyframe<>(composition, start, end, interpolator, startFrame, null);
        }

        public static <T> List<Keyframe<T>> parseKeyframes(JSONArray array, LottieComposition composition, float scale, AnimatableValue.Factory<T> valueFactory) {
            List<Keyframe<T>> keyframes;
            int count = array.length();
            // An empty array yields the immutable empty list and skips Keyframe.setEndFrames, so callers must
            // not add to it.
            if (count == 0) {
                keyframes = Collections.emptyList();
            } else {
                keyframes = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    keyframes.add(newInstance(array.optJSONObject(i), composition, scale, valueFactory));
                }
                // Runs after every keyframe is parsed, because each end frame comes from the
                // following keyframe's start.
                Keyframe.setEndFrames(keyframes);
            }
            return keyframes;
        }
    }
}
