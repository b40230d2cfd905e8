/*
 * Draws an animated progress ring: an arc whose start, end and rotation are fractions of a full
 * turn, an optional arrowhead at the arc's end, and a circle inside the arc. The constructor
 * builds a repeating 0-to-1 ValueAnimator and attaches listener objects to it. applyTransformation
 * turns one fraction into the current trims and rotation kept in RingState and into the canvas
 * rotation, and draw reads those values. start copies the current values into the base trims and
 * picks a 666 ms cycle when an arc is already showing, or a 1332 ms cycle from zero; stop cancels
 * the animator and zeroes trims and rotations.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Material design circular progress drawable.
 */
public class CircularProgressDrawable extends Drawable implements Animatable {

    /**
     * Keeps the animator's fraction proportional to elapsed time.
     */
    public static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    /**
     * Shapes how fast the arc's ends move in applyTransformation's sweep branch.
     */
    public static final Interpolator SWEEP_INTERPOLATOR = new HideInterpolator();

    /**
     * Default palette with a single entry, so updateRingColor blends black with itself and the
     * color stays constant.
     */
    public static final int[] COLORS = new int[]{Color.BLACK};

    /**
     * Holds the geometry, paint and animation state that draw and applyTransformation share.
     */
    public final CircularProgressDrawable.RingState ring;

    public Resources resources;

    public Animator animator;

    /**
     * Set by start when an arc was already visible; applyTransformation then collapses the arc
     * instead of running the grow-and-shrink sweep.
     */
    public boolean running;

    /**
     * Whole-canvas rotation in degrees, applied by draw around the center of the bounds.
     */
    public float rotation;

    /**
     * Added to the animation fraction before it is scaled by 216 degrees.
     */
    public float rotationOffset;


    public CircularProgressDrawable(@NonNull Context context) {
        this.resources = Objects.requireNonNull(context).getResources();
        this.ring = new CircularProgressDrawable.RingState();
        this.ring.colors = COLORS;
        // colors must be set before setColorIndex, which reads colors[index] into color.
        this.ring.setColorIndex(0);
        // This width is in pixels; setSizeParameters later replaces it with a density-scaled
        // value.
        this.ring.strokeWidth = 2.5F;
        this.ring.ringPaint.setStrokeWidth(this.ring.strokeWidth);

        this.invalidateSelf();

        // The animator only supplies a fraction from 0 to 1 each frame; RESTART with INFINITE
        // repeats makes every cycle begin again at 0.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.addUpdateListener(new DrawableAnimatorUpdateListener(this, this.ring));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(CircularProgressDrawable.LINEAR_INTERPOLATOR);
        animator.addListener(new CircularAnimatorListener(this, this.ring));
        this.animator = animator;
    }


    /**
     * Maps one animation fraction to trims and rotation. While running, the arc's start slides
     * toward its end: startTrim 0.1, endTrim 0.6 and fraction 0.5 give currentStartTrim (0.6 -
     * 0.01 - 0.1) * 0.5 + 0.1 = 0.345, and at fraction 1 only 0.01 of a turn is left. Otherwise
     * the first half of the cycle moves the end away from the start and the second half pulls the
     * start after it.
     */
    public void applyTransformation(float interpolatedTime, CircularProgressDrawable.RingState ring, boolean lastCycle) {
        if (this.running) {
            this.updateRingColor(interpolatedTime, ring);

            // Counts whole 0.8-turn steps in the base rotation, plus one: rotation 0.5 gives
            // floor(0.625) + 1 = 1.
            final float floorRotations = (float) (Math.floor(ring.rotation / 0.8F) + 1.0D);
            final float originalStartTrim = ring.startTrim;
            final float originalEndTrim = ring.endTrim;

            ring.currentStartTrim = (originalEndTrim - 0.01F - originalStartTrim) * interpolatedTime + originalStartTrim;
            ring.currentEndTrim = originalEndTrim;

            final float originalRotation = ring.rotation;
            ring.currentRotation = LayoutUtils.interpolate(floorRotations, originalRotation, interpolatedTime, originalRotation);
        } else if (interpolatedTime != 1.0F || lastCycle) {
            final float originalRotation = ring.rotation;

            float startTrim;
            float endTrim;

            if (interpolatedTime < 0.5F) {
                startTrim = ring.startTrim;
                // The end grows from start plus 0.01 by up to 0.79 more as the first half
                // progresses.
                endTrim = CircularProgressDrawable.SWEEP_INTERPOLATOR.getInterpolation(interpolatedTime / 0.5F) * 0.79F + 0.01F + startTrim;
            } else {
                endTrim = ring.startTrim + 0.79F;
                // The end stays 0.79 past the base start while the arc's length shrinks toward
                // 0.01 of a turn, so the start catches up.
                startTrim = endTrim - ((1.0F - CircularProgressDrawable.SWEEP_INTERPOLATOR.getInterpolation((interpolatedTime - 0.5F) / 0.5F)) * 0.79F + 0.01F);
            }

            // Each cycle adds about 0.21 of a turn to the arc's rotation on top of the base
            // rotation.
            final float rotation = 0.20999998F * interpolatedTime + originalRotation;
            // Canvas rotation in degrees: fraction 0.5 with offset 0 gives 108.
            final float groupRotation = (interpolatedTime + this.rotationOffset) * 216.0F;

            ring.currentStartTrim = startTrim;
            ring.currentEndTrim = endTrim;
            ring.currentRotation = rotation;
            this.rotation = groupRotation;
        }
    }


    /**
     * Multiplies each size by the display density. At density 2, setSize(0) gives a 6 px stroke, a
     * 22 px inset and a 24 by 12 px arrow; arrow sizes are truncated to int.
     */
    public final void setSizeParameters(float strokeInset, float strokeWidth, float arrowWidth, float arrowHeight) {
        final CircularProgressDrawable.RingState ring = this.ring;
        final float density = this.resources.getDisplayMetrics().density;

        ring.strokeWidth = strokeWidth * density;
        ring.ringPaint.setStrokeWidth(ring.strokeWidth);

        ring.ringInset = strokeInset * density;
        // Resets the color to the first palette entry.
        ring.setColorIndex(0x0);
        ring.arrowWidth = (int) (arrowWidth * density);
        ring.arrowHeight = (int) (arrowHeight * density);
    }


    /**
     * Style 0 picks the larger set of sizes; any other value picks the smaller set.
     */
    public void setSize(int style) {
        if (style == 0x0) {
            this.setSizeParameters(11.0F, 3.0F, 12.0F, 6.0F);
        } else {
            this.setSizeParameters(7.5F, 2.5F, 10.0F, 5.0F);
        }

        this.invalidateSelf();
    }


    /**
     * Holds the current palette color for the first 75% of a cycle, then blends each ARGB channel
     * linearly toward the next color. Fraction 0.875 gives interpolation 0.5, halfway between the
     * two colors.
     */
    public void updateRingColor(float interpolatedTime, CircularProgressDrawable.RingState ring) {
        if (interpolatedTime > 0.75F) {
            final float interpolation = (interpolatedTime - 0.75F) / 0.25F;
            final int[] colors = ring.colors;
            final int lastIndex = ring.colorIndex;
            final int startValue = colors[lastIndex];
            // Wraps back to index 0 after the last color.
            final int nextIndex = (lastIndex + 1) % colors.length;
            final int endValue = colors[nextIndex];
            final int startA = startValue >> 0x18 & 0xFF;
            final int startR = startValue >> 0x10 & 0xFF;
            final int startG = startValue >> 0x8 & 0xFF;
            final int startB = startValue & 0xFF;

            // Addition binds tighter than the shift, so each channel's blended value is shifted
            // into place before the channels are ORed together.
            ring.color = startA + (int) (interpolation * ((float) ((endValue >> 0x18 & 0xFF) - startA))) << 0x18
                    | (startR + (int) (interpolation * ((float) ((endValue >> 0x10 & 0xFF) - startR)))) << 0x10
                    | (startG + (int) (interpolation * ((float) ((endValue >> 0x8 & 0xFF) - startG)))) << 0x8
                    | startB + (int) (interpolation * ((float) ((endValue & 0xFF) - startB)));
        } else {
            ring.color = ring.colors[ring.colorIndex];
        }
    }


    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = this.getBounds();
        canvas.save();

        // Rotates everything drawn below by the animation's canvas rotation; the final restore
        // undoes it.
        canvas.rotate(this.rotation, bounds.exactCenterX(), bounds.exactCenterY());


        CircularProgressDrawable.RingState ring = this.ring;
        RectF arcBounds = ring.arcBounds;

        // A positive inset fixes the radius; otherwise the ring is fitted into the bounds.
        float arcRadius = ring.ringInset + (ring.strokeWidth / 2.0F);

        if (ring.ringInset <= 0.0F) {
            // Leaves room for the wider of half the arrow and half the stroke: bounds 100 by 80,
            // stroke 2.5 and arrow width 10 give 40 - max(5, 1.25) = 35.
            float ringRadius = Math.min(bounds.width(), bounds.height()) / 2.0F - Math.max(ring.arrowWidth * ring.arrowScale / 2.0F, ring.strokeWidth / 2.0F);
            arcRadius = ringRadius;
        }

        arcBounds.set(bounds.centerX() - arcRadius, bounds.centerY() - arcRadius, bounds.centerX() + arcRadius, bounds.centerY() + arcRadius);
        // Trims and rotation are fractions of a turn: start 0.1, end 0.6 and rotation 0.25 give a
        // start angle of 126 and a sweep of 180 degrees.
        final float startAngle = (ring.currentStartTrim + ring.currentRotation) * 360.0F;
        final float sweepAngle = (ring.currentEndTrim + ring.currentRotation) * 360.0F - startAngle;
        ring.ringPaint.setColor(ring.color);
        ring.ringPaint.setAlpha(ring.alpha);

        // The circle is drawn half a stroke inside the arc, then the inset is undone so the arc
        // uses the full radius.
        float inverseInset = ring.strokeWidth / 0x2;
        arcBounds.inset(inverseInset, inverseInset);

        canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2.0F, ring.circlePaint);
        final float inset = -inverseInset;
        arcBounds.inset(inset, inset);

        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, ring.ringPaint);


        // The arrowhead is built as a triangle at the ring's rightmost point, and the canvas is
        // rotated to the arc's end angle, so the tip follows the end of the arc.
        if (ring.showArrow) {
            // The path is created once and reset on later frames, so no path is allocated per
            // draw.
            if (ring.arrowPath == null) {
                ring.arrowPath = new Path();
                ring.arrowPath.setFillType(Path.FillType.EVEN_ODD);
            } else {
                ring.arrowPath.reset();
            }

            float centerRadius = Math.min(arcBounds.width(), arcBounds.height()) / 2.0F;
            final float inset2 = ring.arrowWidth * ring.arrowScale / 2.0F;

            ring.arrowPath.moveTo(0.0F, 0.0F);
            ring.arrowPath.lineTo(ring.arrowWidth * ring.arrowScale, 0.0F);
            ring.arrowPath.lineTo(ring.arrowWidth * ring.arrowScale / 2.0F, ring.arrowHeight * ring.arrowScale);
            // Centers the triangle on the ring's right edge and drops it by half a stroke.
            ring.arrowPath.offset(arcBounds.centerX() + centerRadius - inset2, arcBounds.centerY() + ring.strokeWidth / 2.0F);
            ring.arrowPath.close();

            ring.arrowPaint.setColor(ring.color);
            ring.arrowPaint.setAlpha(ring.alpha);

            // The inner save and restore keep the arrow's rotation from leaking into the rest of
            // the drawing.
            canvas.save();
            canvas.rotate(startAngle + sweepAngle, arcBounds.centerX(), arcBounds.centerY());
            canvas.drawPath(ring.arrowPath, ring.arrowPaint);
            canvas.restore();
        }

        canvas.restore();
    }


    @Override
    public int getAlpha() {
        return this.ring.alpha;
    }


    @Override
    public void setAlpha(int alpha) {
        // Stored on the ring and applied to both paints on the next draw.
        this.ring.alpha = alpha;
        this.invalidateSelf();
    }


    @Override
    public void setColorFilter(ColorFilter cf) {
        this.ring.ringPaint.setColorFilter(cf);
        this.invalidateSelf();
    }


    @Override
    public int getOpacity() {
        return -3;
    }


    @Override
    public boolean isRunning() {
        // Reflects the animator's state, not the running field.
        return this.animator.isRunning();
    }


    /**
     * Cancels any cycle, then continues from what is on screen by copying the current trims and
     * rotation into the bases.
     */
    @Override
    public void start() {
        this.animator.cancel();
        this.ring.startTrim = this.ring.currentStartTrim;
        this.ring.endTrim = this.ring.currentEndTrim;
        this.ring.rotation = this.ring.currentRotation;

        // A visible arc (start and end differ) gets the shorter shrink cycle. With no arc, all
        // state is zeroed and the full sweep runs at twice that duration.
        if (this.ring.endTrim != this.ring.startTrim) {
            this.running = true;
            this.animator.setDuration(666L);
            this.animator.start();
        } else {
            this.ring.setColorIndex(0x0);
            CircularProgressDrawable.RingState ring = this.ring;
            ring.startTrim = 0.0F;
            ring.endTrim = 0.0F;
            ring.rotation = 0.0F;
            ring.currentStartTrim = 0.0F;
            ring.currentEndTrim = 0.0F;
            ring.currentRotation = 0.0F;
            this.animator.setDuration(1332L);
            this.animator.start();
        }
    }


    /**
     * Resets rotation, arrow, color and every trim to zero and redraws, which leaves an empty
     * ring.
     */
    @Override
    public void stop() {
        this.animator.cancel();
        this.rotation = 0.0F;
        this.ring.setShowArrow(false);
        this.ring.setColorIndex(0x0);
        CircularProgressDrawable.RingState ring = this.ring;
        ring.startTrim = 0.0F;
        ring.endTrim = 0.0F;
        ring.rotation = 0.0F;
        ring.currentStartTrim = 0.0F;
        ring.currentEndTrim = 0.0F;
        ring.currentRotation = 0.0F;

        this.invalidateSelf();
    }


    /**
     * The base values (startTrim, endTrim, rotation) are where a cycle begins; the current values
     * are what draw shows and what start copies back into the bases.
     */
    public static class RingState {
        public final RectF arcBounds = new RectF();

        public final Paint ringPaint = new Paint();

        public final Paint arrowPaint = new Paint();

        public final Paint circlePaint = new Paint();

        /**
         * Created by draw the first time the arrow is shown.
         */
        public Path arrowPath;

        /**
         * Must be non-empty before setColorIndex or updateRingColor read it.
         */
        public int[] colors;

        public int colorIndex;

        public float currentStartTrim = 0.0F;

        public float currentEndTrim = 0.0F;

        public float currentRotation = 0.0F;

        /**
         * Replaced by the drawable's constructor and by setSizeParameters.
         */
        public float strokeWidth = 5.0F;

        public float arrowScale = 1.0F;

        public float ringInset;

        public float startTrim;

        public float endTrim;

        public float rotation;

        public int color;

        public int arrowWidth;

        public int arrowHeight;

        /**
         * Applied to the ring and arrow paints on each draw.
         */
        public int alpha = 0xFF;

        public boolean showArrow;


        /**
         * Square caps give the arc square ends rather than round ones.
         */
        public RingState() {
            this.ringPaint.setStrokeCap(Paint.Cap.SQUARE);
            this.ringPaint.setAntiAlias(true);
            this.ringPaint.setStyle(Paint.Style.STROKE);
            this.arrowPaint.setStyle(Paint.Style.FILL);
            this.arrowPaint.setAntiAlias(true);
            this.circlePaint.setColor(0x0);
        }


        public void setColorIndex(int index) {
            this.colorIndex = index;
            this.color = this.colors[this.colorIndex];
        }


        /**
         * Only changes the flag; callers redraw, as stop does through invalidateSelf.
         */
        public void setShowArrow(boolean show) {
            if (this.showArrow != show) {
                this.showArrow = show;
            }
        }
    }
}
