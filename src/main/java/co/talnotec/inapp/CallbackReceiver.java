/*
 * Receives any broadcast and turns it into one onComplete call on the callback given at
 * construction, ignoring the intent's contents.
 */
package co.talnotec.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {
    private final Callback callback;

    public CallbackReceiver(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null callback is allowed and makes every broadcast a no-op.
        if (this.callback != null) {
            this.callback.onComplete();
        }
    }

    public interface Callback {
        void onComplete();
    }
}
