/*
 * Locates an activity of a given class behind a Context and finishes it after its exit transition
 * when one is found.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import android.support.v4.app.ActivityCompat;

import com.annimon.stream.Optional;

public final class ActivityUtils {

    @SuppressWarnings({"unchecked"})
    public static <A extends Activity> A findActivity(Context context, Class<A> c) {
        Activity activity = null;

        // single
        if (c.isInstance(context)) {
            activity = c.cast(context);
        }

        // wrapped
        else if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (c.isInstance(context)) {
                activity = c.cast(context);
            }
        }

        return (A) activity;
    }

    public static void finishActivity(Context context) {
        // Does nothing when no activity is found.
        Optional.ofNullable(findActivity(context, Activity.class))
                .ifPresent(ActivityCompat::finishAfterTransition);
    }
}
