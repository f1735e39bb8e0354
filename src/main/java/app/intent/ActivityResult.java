/*
 * Base for results an activity hands back to its caller. It builds a result Intent carrying the
 * data URI and MIME type and, when a key provider is set, the object itself as a Parcelable extra
 * under that key. Builder is a concrete subclass that parcels nothing and is exempt from the key
 * requirement.
 */
package app.intent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class ActivityResult implements Parcelable {

    //
    // Builder
    //

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends ActivityResult {

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) { /* nop */ }

        /**
         * Builder writes no fields, so unparcelling always yields a fresh, empty Builder.
         */
        public static final Creator<Builder> CREATOR =
                new Creator<Builder>() {
                    @Override
                    public Builder createFromParcel(Parcel p) {
                        return fromParcel(p);
                    }

                    @Override
                    public Builder[] newArray(int size) {
                        return newBuilderArray(size);
                    }

                    public Builder fromParcel(Parcel p) {
                        return new Builder();
                    }

                    public Builder[] newBuilderArray(int size) {
                        return new Builder[size];
                    }
                };
    }

    private String type;

    private Uri data;

    private KeyProvider key;

    public void setResult(Activity activity) {
        setResultWithCode(activity, Activity.RESULT_OK);
    }

    public void setResultAndFinish(Activity activity) {
        // RESULT_OK is set first, so the caller receives it when the activity finishes after its
        // exit transition.
        setResult(activity);
        android.support.v4.app.ActivityCompat.finishAfterTransition(activity);
    }

    public void setResultWithCode(Activity activity, int resultCode) {
        String missing = "";

        // Only non-Builder results need a key; a missing one throws IllegalStateException before
        // any Intent is set.
        if (key == null && !(this instanceof Builder)) {
            missing += " intentKey";
        }

        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        }

        Intent intent = new Intent().setDataAndType(data, type);
        if (key != null) {
            intent.putExtra(key.getKey(), this);
        }

        activity.setResult(resultCode, intent);
    }
}
