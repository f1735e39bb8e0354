package co.talnotec.intent;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettings {
    /**
     * Opens the system settings details screen for the fixed package name co.talnotec.rica,
     * whichever app calls this.
     */
    public static Intent createAppDetailsIntent() {
        return new Intent()
            .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse(String.format("package:%s", "co.talnotec.rica")));
    }
}
