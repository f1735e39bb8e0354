package co.talnotec.encoding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.talnotec.rica.log.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps from the app's assets at their stored pixel size, without density scaling.
 */
public final class AssetBitmapLoader {

    private static final AssetBitmapLoader INSTANCE = new AssetBitmapLoader();

    private AssetBitmapLoader() {}

    public static AssetBitmapLoader getInstance() {
        return INSTANCE;
    }

    /** Null when the asset is missing or cannot be decoded. */
    public Bitmap loadBitmap(String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        try (InputStream in = DeviceInfo.getContext().getAssets().open(name)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        }
    }
}
