/*
 * Runs each frame through a fixed set of seven filters, ordered by their order values, each
 * writing into a target taken from a scratch FramebufferCache sized to the cropped input. Every
 * enabled filter reads the previous filter's output; the previous target is unlocked only after
 * the next filter has drawn from it. Right after the PassThroughFilter runs, spots are sampled
 * from its output and written into the lens blend state, where LineGraphFilter later reads the
 * spots, size and texture. applyFilters and release both synchronize on this instance, so a
 * release cannot interleave with a frame in progress.
 */
package co.talnotec.render.filter;

import co.talnotec.encoding.Size;
import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.FramebufferCache;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.gfx.params.CameraLens;

import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FilterChain
{
    /**
     * Rebuilt whenever the computed output size changes; obtain hands out one target per enabled
     * filter.
     */
    private FramebufferCache scratchBuffer;
    /**
     * Exists only while blending is enabled, and always matches the size of lastFrame when it was
     * last updated.
     */
    private SpotSampler spotSampler;
    /**
     * Target most recently written by a filter; it is unlocked when the following filter's target
     * replaces it.
     */
    private RenderTarget lastFrame;

    // filters
    private List<GpuFilter> filters = new ArrayList<>();

    private final CameraLens lens;
    // rearrange the filters at ease

    private final PassThroughFilter passthroughFilter;
    private final HueAdjustFilter hueAdjustFilter;
    private final LookupFilter lookupFilter;
    private final VignetteFilter vignetteFilter;
    private final ColorAdjustFilter colorAdjustFilter;
    private final LineGraphFilter lineFilter;
    private final MirrorFilter mirrorFilter;

    private final Lock lock = new ReentrantLock();

    public FilterChain(CameraLens lens) {
        this.lens = lens;
        // Orders are spaced by 10 so an entry can be given a value between two neighbours without
        // renumbering the rest.
        passthroughFilter = new PassThroughFilter(lens).setOrder(10);
        hueAdjustFilter = new HueAdjustFilter(lens).setOrder(20);
        lookupFilter = new LookupFilter(lens).setOrder(30);
        vignetteFilter = new VignetteFilter(lens).setOrder(40);
        colorAdjustFilter = new ColorAdjustFilter(lens).setOrder(50);
        lineFilter = new LineGraphFilter(lens).setOrder(60);
        mirrorFilter = new MirrorFilter(lens).setOrder(70);

        List<GpuFilter> list = new ArrayList<>();
        list.add(passthroughFilter);
        list.add(hueAdjustFilter);
        list.add(lookupFilter);
        list.add(vignetteFilter);
        list.add(colorAdjustFilter);
        list.add(lineFilter);
        list.add(mirrorFilter);

        if (lens.getOptions().reorderLookup) {
            lookupFilter.setOrder(25);
        }

        // run the filters by ascending order
        filters = Stream.of(list).sortBy(filter -> filter.getOrder()).toList();
    }

    /**
     * Releases the cache, every filter and the sampler; the list is emptied, so later applyFilters
     * calls run no filters and hand back the input frame.
     */
    public void release() {
        synchronized (this) {
            if (scratchBuffer != null) {
                scratchBuffer.release();
                scratchBuffer = null;
            }

            if (filters != null) {
                for (GpuFilter filter : filters) {
                    filter.release();
                }
                filters.clear();
            }

            if (spotSampler != null) {
                spotSampler.release();
                spotSampler = null;
            }
        }
    }

    /**
     * Keeps the sampler in step with the blend switch and frame size: going from 1280x720 to
     * 640x360 releases the old sampler and builds a new one, and switching blending off drops it.
     */
    private void updateSpotSampler() {
        Size size = lastFrame.getSize();
        if (lens.getBlend().isEnabled()) {
            if (spotSampler == null) {
                // allocate
                spotSampler = new SpotSampler(lens, size);
            } else {
                if (!size.equals(spotSampler.getSize())) {
                    spotSampler.release();
                    spotSampler = new SpotSampler(lens, size);
                }
            }
        } else {
            if (spotSampler != null) {
                spotSampler.release();
                spotSampler = null;
            }
        }
    }

    /**
     * Publishes the detected spots together with the sampler's size and texture id, which
     * LineGraphFilter uses for its line pass and framebuffer size.
     */
    private void updateSpots(TextureFrame frame) {
        if (lens.getBlend().isEnabled()) {
            // spotSampler is non-null here because updateSpotSampler ran just before under the
            // same setting.
            spotSampler.detectSpots(frame.getTarget());

            // push to shared state
            lens.getBlend().setSpots(spotSampler.getSpots());
            lens.getBlend().setSize(spotSampler.getSize());
            lens.getBlend().setTextureId(spotSampler.getTextureId());
        }
    }

    /**
     * Returns the input frame unchanged when it has no render target, an empty frame when the
     * computed size is zero, and otherwise the output of the last enabled filter.
     */
    public TextureFrame applyFilters(TextureFrame initialFrame) {
        synchronized (this) {
            RenderTarget renderTarget = initialFrame.getTarget();
            if (renderTarget != null) {
                Size size = renderTarget.getSize();
                CameraLens.CropRect rect = lens.getCrop().getRect();
                // The crop's right and bottom act as width and height fractions: 1920x1080 with
                // right 0.5 and bottom 0.5 gives 960x540, with the cast truncating any fraction of
                // a pixel.
                if (!rect.equals(CameraLens.CropRect.UNIT)) {
                    size = Size.of((int) (size.width * rect.right),
                            (int) (size.height * rect.bottom));
                }
                // Stops before any buffer is allocated for a zero size.
                if (Size.zero().equals(size))
                    return TextureFrame.create();

                // Reallocated only on a size change, and the old cache is released first so its
                // framebuffers are not leaked.
                if (scratchBuffer == null || !scratchBuffer.getSize().equals(size)) {
                    if (scratchBuffer != null) {
                        scratchBuffer.release();
                        scratchBuffer = null;
                    }
                    scratchBuffer = new FramebufferCache(size);
                }

                TextureFrame frame = initialFrame;
                for (GpuFilter filter : filters) {
                    if (filter.isEnabled()) {
                        RenderTarget nextBuffer = scratchBuffer.obtain();
                        frame = filter.apply(frame, nextBuffer);
                        // Unlocking only after apply means the previous output stays held while
                        // the current filter reads it as input.
                        if (lastFrame != null) {
                            lastFrame.unlock();
                        }
                        lastFrame = nextBuffer;
                        // Spots are sampled from the cropped copy before LineGraphFilter (order
                        // 60) runs; when cropping is disabled this filter is skipped and the spots
                        // are not refreshed for that frame.
                        if (filter instanceof PassThroughFilter) {
                            updateSpotSampler();
                            updateSpots(frame);
                        }
                    }
                }
                return frame;
            }
            return initialFrame;
        }
    }
}
