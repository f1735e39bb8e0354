package co.talnotec.gfx.gl;

import java.util.ArrayList;
import java.util.List;

import co.talnotec.encoding.Size;

/**
 * Reuses render targets of one size; obtain hands out an unlocked one, locked.
 */
public class FramebufferCache {
    private final Size size;
    private final List<RenderTarget> targets = new ArrayList<>();

    public FramebufferCache(Size size) { this.size = size; }

    public Size getSize() { return size; }

    public RenderTarget obtain() {
        RenderTarget free = null;
        for (RenderTarget t : targets) {
            if (!t.isLocked()) { free = t; break; }
        }
        if (free == null) {
            free = new RenderTarget(size);
            targets.add(free);
        }
        free.lock();
        return free;
    }

    public void release() {
        for (RenderTarget t : targets) t.release();
        targets.clear();
    }
}
