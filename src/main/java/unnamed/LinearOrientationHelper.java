/*
 * Implements tj's measurements along the horizontal axis using the layout manager in a_4. Child
 * edges and sizes include the child's margins. Limits come from a_4.d minus the P and Q insets.
 * Offsets are applied through c0.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Orientation helper measuring along the horizontal axis, including child margins.
 */
public class LinearOrientationHelper extends tj {

    public LinearOrientationHelper(RecyclerView.LayoutManager layoutManager) {
        super(layoutManager, null);
    }

    @Override
    public void p(int offset) {
        a_4.c0(offset);
    }

    @Override
    public int f() {
        return a_4.d;
    }

    @Override
    public int g() {
        // End limit is d minus Q: with d = 1080 and Q = 24, this returns 1056.
        return a_4.d - a_4.Q();
    }

    @Override
    public int h() {
        return a_4.Q();
    }

    @Override
    public int i() {
        return a_4.b_5;
    }

    @Override
    public int j() {
        return a_4.c_7;
    }

    @Override
    public int k() {
        return a_4.P();
    }

    @Override
    public int l() {
        // Space left between both insets: d = 1080, P = 24, Q = 24 gives 1032.
        return a_4.d - a_4.P() - a_4.Q();
    }

    @Override
    public int n(View view) {
        // W writes into the shared rect a_3, so each n or o call overwrites the previous result.
        a_4.W(view, true, a_3);
        return a_3.right;
    }

    @Override
    public int o(View view) {
        a_4.W(view, true, a_3);
        return a_3.left;
    }

    @Override
    public int e(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Start edge moves out by the left margin, so the margin counts as part of the child.
        return a_4.E(view) - params.leftMargin;
    }

    @Override
    public int b(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return a_4.H(view) + params.rightMargin;
    }

    @Override
    public int c(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Size along this axis adds both horizontal margins, while d below adds the vertical ones
        // for the cross axis.
        return a_4.G(view) + params.leftMargin + params.rightMargin;
    }

    @Override
    public int d(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return a_4.F(view) + params.topMargin + params.bottomMargin;
    }

}
