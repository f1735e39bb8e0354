/*
 * Base RecyclerView holder that takes its context and hosting Activity from the item view and
 * hands each non-null item to the subclass's onBind.
 */
package co.talnotec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;

public abstract class BaseViewHolder<M> extends RecyclerView.ViewHolder {
    protected final Activity activity;
    private final Context context;

    protected M item;

    public BaseViewHolder(View view) {
        super(view);
        context = view.getContext();
        // activity is null when the view's context is neither an Activity nor a theme wrapper
        // directly around one.
        activity = findActivity(context);
    }

    public final void bind(M item) {
        // A null item is ignored, so the previous item and the view's contents stay as they were.
        if (item == null) return;
        this.item = item;
        onBind(item);
    }

    protected final Resources getResources() {
        return context.getResources();
    }

    protected abstract void onBind(M item);

    private static Activity findActivity(Context context) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            // Only the direct base context of a theme wrapper is checked.
            if (context instanceof ContextThemeWrapper) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            } else if (context instanceof android.support.v7.view.ContextThemeWrapper) {
                context = ((android.support.v7.view.ContextThemeWrapper) context).getBaseContext();
            } else {
                // Any other context type is not unwrapped at all.
                return null;
            }
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
        }

        return activity;
    }
}
