/*
 * Covers the view with a solid colour for flicker effects. setFlicker stores the request, shows or
 * hides the view and asks for a redraw. onDraw then fills a square around the view's center
 * according to the type, reposting itself while a one-shot flash still has a frame to clear. The
 * bounds computed in onSizeChanged and the drawn flag are shared between these steps.
 */
package co.talnotec.ui.view;

import app.util.ViewUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import co.talnotec.rica.R;
import co.talnotec.ui.shutter.FlickerStates;

/**
 * {@link android.view.View} that draws a custom surface required for 'flicker' effects.
 */
public class ShutterFlickerView extends View {

    private final Paint paint = ViewUtils.createPaint();
    private final RectF bounds = new RectF();

    /**
     * True once the one-shot flash has been painted; setFlicker resets it so each new request
     * flashes again.
     */
    private boolean drawn = false;
    private FlickerStates.Flicker flicker;

    public ShutterFlickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShutterFlickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ShutterFlickerView, defStyleAttr, 0);
        // Without the flickerColor attribute the paint is transparent and nothing shows.
        paint.setColor(attributes.getColor(R.styleable.ShutterFlickerView_flickerColor, Color.TRANSPARENT));
        attributes.recycle();
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Set the bounds.
        final float centerX = w * 0.5F;
        final float centerY = h * 0.5F;
        final float diagonalLength =
                (float) Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2));
        bounds.set((centerX - diagonalLength),
                (centerY - diagonalLength),
                (centerX + diagonalLength),
                (centerY + diagonalLength));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (flicker != null && flicker.type != FlickerStates.Flicker.FlickerType.NONE) {
            canvas.save();

            // This flag is used to determine when (if at all) to reinvalidate the view.
            boolean drawingFinished = true;

            switch (flicker.type) {
                case FLICKER_ON_AND_THEN_OFF:
                    // drawOnce returns false after painting, which forces one more pass; that pass
                    // paints nothing, so the flash lasts a single frame.
                    drawingFinished = drawOnce(canvas);
                    break;
                case FLICKER_ON:
                case FLICKER_OFF:
                    drawingFinished = drawFlicker(canvas);
                    break;
                // NONE is filtered out above, and FLICKER_PROGRESS lands here and draws nothing.
                default:
                    break;
            }

            canvas.restore();

            // Repost if not finished drawing.
            if (!drawingFinished) {
                postInvalidate();
            }
        }
    }

    /**
     * Flickers the surface once.
     */
    public void startFlicker() {
        setFlicker(FlickerStates.Flicker.ofType(FlickerStates.Flicker.FlickerType.FLICKER_ON_AND_THEN_OFF));
    }

    /**
     * Applies the requested flicker style.
     *
     * @param flicker the {@link FlickerStates.Flicker} to apply
     */
    public void setFlicker(FlickerStates.Flicker flicker) {
        // flicker must not be null, because its type is read right after it is stored.
        this.flicker = flicker;
        this.drawn = false;

        // NONE goes to ViewUtils.hideAll without a redraw; every other type goes to
        // ViewUtils.showAll and requests a redraw through postInvalidate, which may be called from
        // any thread.
        switch (flicker.type) {
            case NONE:
                ViewUtils.hideAll(this);
                break;
            default:
                ViewUtils.showAll(this);
                postInvalidate();
                break;
        }
    }

    /**
     * Draws and finishes.
     */
    private boolean drawOnce(Canvas canvas) {
        boolean drawingFinished = true;
        if (!drawn) {
            drawn = true;
            canvas.drawRect(bounds, paint);
            drawingFinished = false;
        }

        return drawingFinished;
    }

    /**
     * Draws and/or omits the flicker on the canvas.
     */
    private boolean drawFlicker(Canvas canvas) {
        if (flicker.type == FlickerStates.Flicker.FlickerType.FLICKER_ON) {
            canvas.drawRect(bounds, paint);
        } else if (flicker.type == FlickerStates.Flicker.FlickerType.FLICKER_OFF) {
            // Leave blank.
        }

        // Always reports finished, so FLICKER_ON and FLICKER_OFF draw one steady state and never
        // repost.
        return true;
    }
}
