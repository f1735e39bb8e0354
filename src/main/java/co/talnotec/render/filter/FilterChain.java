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
    private FramebufferCache scratchBuffer;
    private SpotSampler renderState;
    private RenderTarget lastFrame;

    // filters
    private List<GpuFilter> filters = new ArrayList<>();

    private final CameraLens context;
    // rearrange the filters at ease

    private final PassThroughFilter passthroughFilter;
    private final HueAdjustFilter secondFilter;
    private final LookupFilter thirdFilter;
    private final VignetteFilter fourthFilter;
    private final ColorAdjustFilter fifthFilter;
    private final LineGraphFilter lineFilter;
    private final MirrorFilter lastFilter;

    private final Lock lock = new ReentrantLock();

    public FilterChain(CameraLens context) {
        this.context = context;
        passthroughFilter = (PassThroughFilter) new PassThroughFilter(context).setOrder(10);
        secondFilter = (HueAdjustFilter) new HueAdjustFilter(context).setOrder(20);
        thirdFilter = (LookupFilter) new LookupFilter(context).setOrder(30);
        fourthFilter = (VignetteFilter) new VignetteFilter(context).setOrder(40);
        fifthFilter = (ColorAdjustFilter) new ColorAdjustFilter(context).setOrder(50);
        lineFilter = (LineGraphFilter) new LineGraphFilter(context).setOrder(60);
        lastFilter = (MirrorFilter) new MirrorFilter(context).setOrder(70);

        List<GpuFilter> list = new ArrayList<>();
        list.add(passthroughFilter);
        list.add(secondFilter);
        list.add(thirdFilter);
        list.add(fourthFilter);
        list.add(fifthFilter);
        list.add(lineFilter);
        list.add(lastFilter);

        if (context.getOptions().reorderLookup) {
            // Must happen before the filters list is built below, the only place here where
            // getOrder is read.
            thirdFilter.setOrder(25);
        }

        // run the filters by ascending order
        filters = Stream.of(list).sortBy(filter -> filter.getOrder()).toList();
    }

    public void release() {
        // Uses the same monitor as applyFilters, so release cannot run during a pass.
        synchronized (this) {
            if (scratchBuffer != null) {
                scratchBuffer.release();
                scratchBuffer = null;
            }

            if (filters != null) {
                for (GpuFilter filter : filters) {
                    filter.release();
                }
                // After release the list is empty, so applyFilters runs no filters.
                filters.clear();
            }

            if (renderState != null) {
                renderState.release();
                renderState = null;
            }
        }
    }

    private void updateRenderState() {
        // Sizes the sampler from the buffer just written by the crop pass. A new size replaces the
        // sampler.
        Size size = lastFrame.getSize();
        if (context.getBlend().isEnabled()) {
            if (renderState == null) {
                // allocate
                renderState = new SpotSampler(context, size);
            } else {
                if (!size.equals(renderState.getSize())) {
                    renderState.release();
                    renderState = new SpotSampler(context, size);
                }
            }
        } else {
            if (renderState != null) {
                renderState.release();
                renderState = null;
            }
        }
    }

    private void applyRenderState(TextureFrame frame) {
        if (context.getBlend().isEnabled()) {
            // renderState is non-null here because updateRenderState ran just before under the
            // same setting.
            renderState.detectSpots(frame.getTarget());

            // push to shared state
            context.getBlend().setSpots(renderState.getSpots());
            context.getBlend().setSize(renderState.getSize());
            context.getBlend().setTextureId(renderState.getTextureId());
        }
    }

    public TextureFrame applyFilters(TextureFrame initialFrame) {
        synchronized (this) {
            RenderTarget renderTarget = initialFrame.getTarget();
            if (renderTarget != null) {
                Size size = renderTarget.getSize();
                CameraLens.CropRect rect = context.getCrop().getRect();
                if (!rect.equals(CameraLens.CropRect.UNIT)) {
                    // Right and bottom act as fractions of the target size. 1920x1080 at 0.5 and
                    // 0.5 gives 960x540, truncated by the cast.
                    size = Size.of((int) (size.width * rect.right),
                            (int) (size.height * rect.bottom));
                }
                // A zero size returns an empty frame rather than allocating buffers.
                if (Size.zero().equals(size))
                    return TextureFrame.create();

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
                        // Each result buffer stays locked until the next filter has written its
                        // output, since that filter reads it. Only then is the previous buffer
                        // unlocked.
                        RenderTarget nextBuffer = scratchBuffer.obtain();
                        frame = filter.apply(frame, nextBuffer);
                        if (lastFrame != null) {
                            lastFrame.unlock();
                        }
                        lastFrame = nextBuffer;
                        // Spot detection runs right after the crop pass, so it sees the cropped
                        // frame. The spots are pushed before LineGraphFilter, at order 60, reads
                        // them. This runs only when this filter is enabled.
                        if (filter instanceof PassThroughFilter) {
                            updateRenderState();
                            applyRenderState(frame);
                        }
                    }
                }
                return frame;
            }
            // Without a render target, the input frame is returned unchanged.
            return initialFrame;
        }
    }
}
