/*
 * Callbacks through which codec events reach an encoder: errors, format changes, input buffers and
 * encoded samples.
 */
package codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import media.InputBuffer;
import media.MediaSample;

public interface MediaEncoder {
    void onError(MediaCodec.CodecException error);
    void onOutputFormat(MediaFormat format);
    void feedInputBuffer(InputBuffer buffer);
    void onOutputSample(MediaSample sample);
}
