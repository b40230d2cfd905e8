/*
 * Maps an animation fraction onto a curve given as evenly spaced samples, clamping inputs outside
 * 0..1 and combining the two samples around the input through LayoutUtils.lerp.
 */
package unnamed;

import android.view.animation.Interpolator;

public abstract class FloatArrayInterpolator implements Interpolator {

    public final float[] samples;
    public final float step;

    public FloatArrayInterpolator(float[] samples) {
        this.samples = samples;
        step = 1f / (samples.length -1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1) {
            return 1;
        }
        if (input <= 0) {
            return 0;
        }
        // E.g. 5 samples (step 0.25) and input 0.6 give segment 2 with remainder 0.4; the min
        // keeps posInArray + 1 inside the array.
        int posInArray = (int) ((samples.length - 1) * input);
        posInArray = Math.min(posInArray, samples.length - 2);
        float currentStep = posInArray * step;
        float remainder = (input - currentStep) / step;
        return LayoutUtils.lerp(samples[posInArray + 1], samples[posInArray],
                remainder, samples[posInArray]);
    }
}
