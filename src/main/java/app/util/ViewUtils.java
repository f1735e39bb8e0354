/*
 * Creates a smoothing Paint and switches groups of views between VISIBLE and GONE, accepting
 * either varargs or a list.
 */
package app.util;

import android.graphics.Paint;
import android.view.View;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ViewUtils {

    public static Paint createPaint() {
        return new Paint(
                Paint.ANTI_ALIAS_FLAG |
                Paint.FILTER_BITMAP_FLAG |
                Paint.DITHER_FLAG);
    }

    public static void showAll(View... views) {
        // A null varargs array is treated as empty rather than failing.
        showAll(Optional.ofNullable(views).map(Arrays::asList).orElse(Collections.emptyList()));
    }

    public static void hideAll(View... views) {
        hideAll(Optional.ofNullable(views).map(Arrays::asList).orElse(Collections.emptyList()));
    }

    public static void showAll(List<View> views) {
        // Views that are already visible are skipped, so only views that change get setVisibility.
        Stream.of(views).filter(v -> v.getVisibility() != View.VISIBLE).forEach(v -> v.setVisibility(View.VISIBLE));
    }

    public static void hideAll(List<View> views) {
        // GONE rather than INVISIBLE, so hidden views give up their layout space.
        Stream.of(views).filter(v -> v.getVisibility() != View.GONE).forEach(v -> v.setVisibility(View.GONE));
    }

    public static boolean isVisible(View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}
