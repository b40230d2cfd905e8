/*
 * Answers orientation-neutral layout questions for a vertical list. Start and end mean top and
 * bottom, so margins and transformed bounds are read on the vertical axis, and the left and right
 * margins count only for the cross-axis measurement.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalOrientationHelper extends OrientationHelper {


    public VerticalOrientationHelper(RecyclerView.m layoutManager) {
        super(layoutManager, null);
    }


    @Override
    public int getDecoratedEnd(View view) {
        RecyclerView.n layoutParams = (RecyclerView.n) view.getLayoutParams();
        // Adds the bottom margin so the end lies past it; getDecoratedStart likewise subtracts the
        // top margin.
        return this.layoutManager.D(view) + layoutParams.bottomMargin;
    }


    @Override
    public int getDecoratedMeasurement(View view) {
        RecyclerView.n layoutParams = (RecyclerView.n) view.getLayoutParams();
        // Includes both vertical margins; the cross-axis measurement in the next method uses the
        // horizontal margins instead.
        return this.layoutManager.F(view) + layoutParams.topMargin + layoutParams.bottomMargin;
    }


    @Override
    public int getDecoratedMeasurementInOther(View view) {
        RecyclerView.n layoutParams = (RecyclerView.n) view.getLayoutParams();
        return this.layoutManager.G(view) + layoutParams.leftMargin + layoutParams.rightMargin;
    }


    @Override
    public int getDecoratedStart(View view) {
        RecyclerView.n layoutParams = (RecyclerView.n) view.getLayoutParams();
        return this.layoutManager.I(view) - layoutParams.topMargin;
    }


    @Override
    public int getEnd() {
        return this.layoutManager.e;
    }


    @Override
    public int getEndAfterPadding() {
        return this.layoutManager.e - this.layoutManager.O();
    }


    @Override
    public int getEndPadding() {
        return this.layoutManager.O();
    }


    @Override
    public int getMode() {
        return this.layoutManager.c_7;
    }


    @Override
    public int getModeInOther() {
        return this.layoutManager.b_5;
    }


    @Override
    public int getStartAfterPadding() {
        return this.layoutManager.R();
    }


    @Override
    public int getTotalSpace() {
        // Equals getEndAfterPadding minus getStartAfterPadding.
        return this.layoutManager.e - this.layoutManager.R() - this.layoutManager.O();
    }


    @Override
    public int getTransformedEndWithDecoration(View view) {
        // Both transformed queries write into the shared tmpRect, so its values hold only until
        // the next call.
        this.layoutManager.W(view, true, this.tmpRect);
        return this.tmpRect.bottom;
    }


    @Override
    public int getTransformedStartWithDecoration(View view) {
        this.layoutManager.W(view, true, this.tmpRect);
        return this.tmpRect.top;
    }


    @Override
    public void offsetChildren(int offset) {
        this.layoutManager.d0(offset);
    }
}
