package app.util;

import android.graphics.Paint;
import android.view.View;

import com.b.a.a.b_2;
import com.b.a.d_2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ViewUtils {

    public static Paint createPaint() {
        // Smooths edges and scaled bitmaps, and dithers when colour depth is reduced.
        return new Paint(
                Paint.ANTI_ALIAS_FLAG |
                Paint.FILTER_BITMAP_FLAG |
                Paint.DITHER_FLAG);
    }

    public static void showAll(View... views) {
        // A null varargs array becomes an empty list, so nothing happens.
        showAll((List) d_2.b(views).a((b_2<Object[], List>) Arrays::asList).c(Collections.emptyList()));
    }

    public static void hideAll(View... views) {
        hideAll((List) d_2.b(views).a((b_2<Object[], List>) Arrays::asList).c(Collections.emptyList()));
    }

    public static void showAll(List<View> views) {
        // Only views that are not already in the target state are changed, which avoids extra
        // visibility changes.
        com.b.a.e.b(views).a((com.b.a.a.c<View>) v -> v.getVisibility() != View.VISIBLE).a(v -> v.setVisibility(View.VISIBLE));
    }

    public static void hideAll(List<View> views) {
        com.b.a.e.b(views).a((com.b.a.a.c<View>) v -> v.getVisibility() != View.GONE).a(v -> v.setVisibility(View.GONE));
    }

    public static boolean isVisible(View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}
