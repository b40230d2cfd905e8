/*
 * Interpolates between two packed ARGB colour integers for property animations. Alpha is blended
 * directly from its 0..1 value, while red, green and blue are first raised to the power 2.2. The
 * class holds no mutable state, so the shared INSTANCE can be reused.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class ArgbEvaluator implements TypeEvaluator {
    private static final double COLOR_GAMMA = 2.2;
    /**
     * This equals 1/2.2 and undoes COLOR_GAMMA before the channels are scaled back to 0..255.
     */
    private static final double COLOR_GAMMA_INV = 0.45454545454545453;
    public static final ArgbEvaluator INSTANCE = new ArgbEvaluator();

    // colour channels are blended in linear space and converted back with the inverse gamma
    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        int end = (Integer) endValue;
        float startA = (((int) startValue) >> 24 & 0xFF) / 255.0f;
        // For example, a channel of 128 gives 128/255 ≈ 0.502, which raised to 2.2 is about 0.22.
        float startR = (float) Math.pow((((int) startValue >> 16) & 0xFF) / 255.0f, COLOR_GAMMA);
        float startG = (float) Math.pow((((int) startValue >> 8) & 0xFF) / 255.0f, COLOR_GAMMA);
        float startB = (float) Math.pow((((int) startValue) & 0xFF) / 255.0f, COLOR_GAMMA);
        float endA = ((end >> 24) & 0xFF) / 255.0f;
        float endR = (float) Math.pow(((end >> 16) & 0xFF) / 255.0f, COLOR_GAMMA);
        float endG = (float) Math.pow(((end >> 8) & 0xFF) / 255.0f, COLOR_GAMMA);
        float endB = (float) Math.pow((end & 0xFF) / 255.0f, COLOR_GAMMA);

        float a = LayoutUtils.lerp(endA, startA, fraction, startA);
        float r = LayoutUtils.lerp(endR, startR, fraction, startR);
        float g = LayoutUtils.lerp(endG, startG, fraction, startG);
        float b = LayoutUtils.lerp(endB, startB, fraction, startB);

        r = (float) Math.pow(r, COLOR_GAMMA_INV) * 255.0f;
        g = (float) Math.pow(g, COLOR_GAMMA_INV) * 255.0f;
        b = (float) Math.pow(b, COLOR_GAMMA_INV) * 255.0f;

        // Each channel is rounded and shifted back into its byte. An alpha of 255 lands in the
        // sign bit, giving the usual negative int for opaque colours.
        return Math.round(a * 255.0f) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
    }
}
