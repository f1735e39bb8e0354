/*
 * Builds FilterChains from catalogue lenses and from a lens made by hand. Private fields are read
 * to check the filter order and the sizes a crop gives the output frame and the lens's blend
 * sampler.
 */
package co.talnotec.render.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.talnotec.encoding.Size;
import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.gfx.params.CameraLens;
import co.talnotec.rica.analytics.LensCatalog;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FilterChainTest {

    /**
     * Each entry is the class name without "Filter" plus its order value, so the list shows both
     * the sequence and the numbers behind it.
     */
    private static List<String> order(String lensId) {
        List<String> names = new ArrayList<>();
        List<GpuFilter> filters = ReflectionHelpers.getField(new FilterChain(LensCatalog.INSTANCE.findLens(lensId)), "filters");
        for (GpuFilter f : filters) {
            names.add(f.getClass().getSimpleName().replace("Filter", "") + f.getOrder());
        }
        return names;
    }

    @Test
    public void filtersRunByOrderAndReorderLookupMovesLookupTo25() {
        // Seven filters in ascending order value, with Lookup at 30, between HueAdjust and
        // Vignette.
        assertEquals(Arrays.asList("PassThrough10", "HueAdjust20", "Lookup30", "Vignette40", "ColorAdjust50", "LineGraph60", "Mirror70"),
                order("7free"));
        // Delight sets options.reorderLookup.
        assertEquals(Arrays.asList("PassThrough10", "HueAdjust20", "Lookup25", "Vignette40", "ColorAdjust50", "LineGraph60", "Mirror70"),
                order("3free"));
    }

    @Test
    public void cropSizesTheFramesAndTheSpotSampler() {
        // CropRect(0, 0.125, 1, 0.75) keeps the full width and 3/4 of the height, starting 1/8
        // down, so 480x640 becomes 480x480.
        CameraLens lens = new CameraLens("t", "T", "", "", 0, false, false)
                .addFilter(new CameraLens.LensUpdate(true, new CameraLens.CropRect(0f, 0.125f, 1f, 0.75f)))
                .addFilter(new CameraLens.Saturation(true, 0.8f));
        FilterChain chain = new FilterChain(lens);
        TextureFrame in = TextureFrame.create(new RenderTarget(Size.of(480, 640)));

        assertEquals(Size.of(480, 480), chain.applyFilters(in).getTarget().getSize());
        // The blend sampler is 180 px wide and follows the frame's ratio: 180x180 for the square,
        // and 180x240 for 480x640 below.
        assertEquals(Size.of(180, 180), lens.getBlend().getSize());

        // The update goes to the lens after the chain was built, and the same chain then outputs
        // the full 480x640.
        lens.update(new CameraLens.LensUpdate(true, CameraLens.CropRect.UNIT));
        assertEquals(Size.of(480, 640), chain.applyFilters(in).getTarget().getSize());
        assertEquals(Size.of(180, 240), lens.getBlend().getSize());
        // The pass-through copies the whole texture again.
        FloatBuffer coords = ReflectionHelpers.<PassThroughFilter>getField(chain, "passthroughFilter").textureBuffer;
        float[] read = new float[8];
        ((Buffer) coords).position(0);
        coords.get(read);
        // The four corners span 0..1 on both axes, so none of the earlier crop's offset remains.
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, read, 0f);

        // A zero-size input gives a frame whose target is null.
        assertNull(chain.applyFilters(TextureFrame.create(new RenderTarget(Size.zero()))).getTarget());
    }
}
