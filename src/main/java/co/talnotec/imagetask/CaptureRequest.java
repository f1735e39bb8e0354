/*
 * Holds the settings and image of one capture in final fields: mode, aspect ratio, lens filter,
 * optional location, flip flags, the bitmap and its date. The constructor is private, so requests
 * are made only through the nested builder. VideoRecorder stores one in its encoder config and
 * hands it back in onFinish.
 */
package co.talnotec.imagetask;

import android.graphics.Bitmap;
import android.location.Location;

import app.util.RenderMode;

import co.talnotec.gfx.params.CameraLens;
import co.talnotec.rica.settings.AspectRatio;
import co.talnotec.rica.settings.CaptureMode;

import java.util.Date;

public class CaptureRequest {
    private final CaptureMode captureMode;
    private final AspectRatio aspectRatio;
    private final CameraLens filter;
    private final Location location;
    private final boolean mirrored;
    private final boolean flipped;
    private final Bitmap bitmap;
    /**
     * getTimeMillis reads this date, so a request built without setDate throws
     * NullPointerException there.
     */
    private final Date date;

    private CaptureRequest(
            CaptureMode captureMode,
            AspectRatio aspectRatio,
            CameraLens filter,
            Location location,
            boolean mirrored,
            boolean flipped,
            Bitmap bitmap,
            Date date
    ) {
        this.captureMode = captureMode;
        this.aspectRatio = aspectRatio;
        this.filter = filter;
        this.location = location;
        this.mirrored = mirrored;
        this.flipped = flipped;
        this.bitmap = bitmap;
        this.date = date;
    }

    public CaptureMode getCaptureMode() {
        return captureMode;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public CameraLens getFilter() {
        return filter;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns RenderMode.NORMAL whatever fields were set on this request.
     */
    public RenderMode getMode() {
        return RenderMode.NORMAL;
    }

    /**
     * Milliseconds since the epoch taken from date; for example, a Date one second after the epoch
     * gives 1000.
     */
    public long getTimeMillis() {
        return date.getTime();
    }

    /**
     * Fields that are never set stay null or false. build() checks nothing, so captureMode,
     * aspectRatio, bitmap and date can reach the request as null.
     */
    public static class CaptureRequestBuilder {
        private CaptureMode captureMode;
        private AspectRatio aspectRatio;
        /**
         * filter and location default to null, and both flags default to false, when their setters
         * are not called.
         */
        private CameraLens filter = null;
        private Location location = null;
        private boolean mirrored = false;
        private boolean flipped = false;
        private Bitmap bitmap;
        private Date date;

        public CaptureRequestBuilder setCaptureMode(CaptureMode captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public CaptureRequestBuilder setAspectRatio(AspectRatio aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public CaptureRequestBuilder setFilter(CameraLens filter) {
            this.filter = filter;
            return this;
        }

        public CaptureRequestBuilder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public CaptureRequestBuilder setFlipped(boolean flipped) {
            this.flipped = flipped;
            return this;
        }

        public CaptureRequestBuilder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public CaptureRequestBuilder setDate(Date date) {
            this.date = date;
            return this;
        }

        /**
         * Each call creates a new request from the builder's current values, so one builder can
         * produce several requests, and later setter calls do not change requests already built.
         */
        public CaptureRequest build() {
            return new CaptureRequest(captureMode, aspectRatio, filter, location, mirrored, flipped, bitmap, date);
        }
    }
}
