package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.b.a.d_2;

public final class ActivityUtils {

    @SuppressWarnings({"unchecked"})
    public static <A extends Activity> A findActivity(Context context, Class<A> c) {
        Activity activity = null;

        // single
        if (c.isInstance(context)) {
            activity = (Activity) c.cast(context);
        }

        // wrapped
        else if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (c.isInstance(context)) {
                activity = (Activity) c.cast(context);
            }
        }

        return (A) activity;
    }

    public static void finishActivity(Context context) {
        // Finishing is skipped when no Activity is found, so a non-activity context is silently
        // ignored.
        d_2.b(findActivity(context, Activity.class))
                .a((com.b.a.a.a_2<Activity>) android.support.v4.app.a_2::b);
    }
}
