/*
 * Keeps typed references to the views of a battery details screen so callers reach them without
 * lookups. It extends the data binding base class, and the constructor passes the binding
 * component, root and local field count to it. Five of the views given to the constructor are
 * stored as fields: the operation button, the title text, the horizontal scroll container and two
 * chart views.
 */
package unnamed;

import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.ui.BatteryDetailsChartsView;

public abstract class BatteryDetailsBinding extends ViewDataBinding {
    public static final int DEFAULT_VALUE = 0;

    public final AppCompatImageButton imageButton;
    public final MaterialTextView titleText;
    public final HorizontalScrollView chartScroll;
    public final BatteryDetailsChartsView time1;
    public final BatteryDetailsChartsView time2;
    /**
     * The two image views, the constraint layout, the recycler view and the stats card are
     * accepted here but kept in no field.
     */
    public BatteryDetailsBinding(Object bindingComponent, View root, int localFieldCount, AppCompatImageView arrowBackDetail, AppCompatImageView arrowBatteryDetail, AppCompatImageButton buttonOperation, MaterialTextView textBatteryDetailTitle, BatteryDetailsChartsView time1, BatteryDetailsChartsView time2, HorizontalScrollView chartScroll, ConstraintLayout constraintLayout2, RecyclerView recyclerView, MaterialCardView statsCard) {
        super(bindingComponent, root, localFieldCount);
        this.imageButton = buttonOperation;
        this.titleText = textBatteryDetailTitle;
        this.time1 = time1;
        this.time2 = time2;
        this.chartScroll = chartScroll;
    }
}
