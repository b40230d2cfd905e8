/*
 * Shows a bottom sheet editor with a single-choice list of labels, optional icons and parallel
 * values. The factory methods pack all inputs into the fragment arguments. configureDialog reads
 * them back and builds an ItemAdapter, which finds the initially selected row by value. Tapping a
 * row moves the selection inside the adapter, and getResultValue reports the value at that
 * selection. onDestroy breaks the links between rows, adapter and fragment before the base class
 * tears down.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.selronia.mibandage.R;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.WeakReference;

public final class ListPickerSheet extends BottomEditorDialogFragment {

    public ItemAdapter adapter;
    public RecyclerView recyclerView;

    /**
     * The request code is kept both in the arguments and as the target request code. icons may be
     * null, but labels, and icons when given, are indexed by the same positions as values, so each
     * must be at least as long as values.
     */
    public static ListPickerSheet newInstanceWithIcons(Fragment target, int requestCode, String title,
                                                       int[] icons,
                                                       String[] items, String[] values,
                                                       String selected) {
        ListPickerSheet fragment = new ListPickerSheet();
        Bundle args = new Bundle();
        args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);
        args.putCharSequence("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_TITLE", title);
        args.putIntArray("hu.selronia.mibandage.extra.ARGUMENT_LIST_ICONS", icons);
        args.putStringArray("hu.selronia.mibandage.extra.ARGUMENT_LIST_ITEMS", items);
        args.putStringArray("hu.selronia.mibandage.extra.ARGUMENT_LIST_VALUES", values);
        args.putString("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_SELECTED_VALUE", selected);
        fragment.setArguments(args);
        fragment.setTargetFragment(target, requestCode);
        return fragment;
    }

    /**
     * Passes null icons, so the adapter never looks up or binds an icon view.
     */
    public static ListPickerSheet newInstance(Fragment target, int requestCode, String title,
                                              String[] items, String[] values,
                                              String selected) {
        return ListPickerSheet.newInstanceWithIcons(target, requestCode, title,
                null, items, values, selected);
    }

    /**
     * Reads values at the adapter's selection: with values {"a","b","c"} and selected value "b",
     * it returns "b" until a tap moves the selection.
     */
    @Override
    public String getResultValue() {
        return adapter.values[adapter.selectedIndex];
    }

    @Override
    public int getLayoutResId() {
        return R.layout.bottom_editor_list_layout;
    }

    @Override
    public void configureDialog(BottomSheetDialog context) {
        recyclerView = contentView.findViewById(R.id.list);
        // The list's own size does not depend on its content, so item changes caused by a tap skip
        // a full relayout. Up to 16 off-screen rows stay bound for reuse.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(16);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ScrollSnapHelper helper = new ScrollSnapHelper();
        helper.attachToRecyclerView(recyclerView);

        // Arguments are read back under the same keys the factory wrote. icons is null when the
        // sheet came from newInstance.
        int[] icons = getArguments().getIntArray("hu.selronia.mibandage.extra.ARGUMENT_LIST_ICONS");
        String[] items = getArguments().getStringArray("hu.selronia.mibandage.extra.ARGUMENT_LIST_ITEMS");
        String[] values = getArguments().getStringArray("hu.selronia.mibandage.extra.ARGUMENT_LIST_VALUES");
        String selectedValue = getArguments().getString("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_SELECTED_VALUE");

        adapter = new ItemAdapter(this, icons, items, values, selectedValue);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The null check skips scrolling when the list is not set yet or has already been cleared.
     * Otherwise the initially selected row is brought into view.
     */
    @Override
    public void setupContent(BottomSheetDialog context) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(adapter.selectedIndex);
        }
    }

    /**
     * Only rows currently attached as children are cleared: their click listeners, which point at
     * holders of this adapter, and their cached views. Then the adapter's weak reference and
     * arrays are dropped.
     */
    @Override
    public void onDestroy() {
        if (recyclerView != null) {
            for (int i = 0, len = recyclerView.getChildCount(); i < len; i++) {
                ItemAdapter.ItemHolder holder = (ItemAdapter.ItemHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                holder.itemView.setOnClickListener(null);
                holder.textView = null;
                holder.iconView = null;
            }
            recyclerView = null;
        }
        if (adapter != null) {
            if (adapter.fragmentRef != null) {
                adapter.fragmentRef.clear();
                adapter.fragmentRef = null;
            }
            adapter.labels = null;
            adapter.icons = null;
            adapter.values = null;
            adapter = null;
        }
        super.onDestroy();
    }

    /**
     * Binds parallel label, icon and value arrays to rows and tracks a single selected position.
     */
    public static class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public WeakReference<BottomEditorDialogFragment> fragmentRef;
        public String[] labels;
        public int[] icons;
        public String[] values;
        /**
         * Stays 0 when no value equals the requested one, including a null request, so the first
         * row is selected by default.
         */
        public int selectedIndex = 0;

        public ItemAdapter(ListPickerSheet fragment, int[] icons,
                    String[] labels, String[] values,
                    String selectedValue) {
            fragmentRef = new WeakReference<>(fragment);
            this.labels = labels;
            this.icons = icons;
            this.values = values;
            // Stops at the first match, so with duplicate values the earliest index wins.
            for (int i = 0, len = values.length; i < len; i++) {
                if (values[i].equals(selectedValue)) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }

        /**
         * values is null only after onDestroy clears it, which gives an empty list.
         */
        @Override
        public int getItemCount() {
            return values != null ? values.length : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.textView.setText(labels[position]);
            // The selected state of the text view marks the chosen row. It is recomputed on every
            // bind, which is why a tap notifies both rows.
            itemHolder.textView.setSelected(position == selectedIndex);
            // Skipped when no icons were given, matching ItemHolder, which only looks up iconView
            // in that case.
            if (icons != null) {
                itemHolder.iconView.setImageResource(icons[position]);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutUtils.inflate(parent, R.layout.bottom_editor_list_item, parent, false);
            return new ItemHolder(view);
        }

        public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView textView;
            public AppCompatImageView iconView;

            public ItemHolder(View view) {
                super(view);
                textView = view.findViewById(android.R.id.text1);
                // When there are no icons, iconView stays null and binding never touches it.
                if (icons != null) {
                    iconView = view.findViewById(R.id.icon);
                    iconView.setVisibility(View.VISIBLE);
                }
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The old row is notified before selectedIndex changes, so it rebinds unselected.
                // For example, tapping row 2 while row 0 is selected rebinds row 0, sets
                // selectedIndex to 2, then rebinds row 2.
                ItemAdapter.this.notifyItemChanged(selectedIndex);
                selectedIndex = getAdapterPosition();
                ItemAdapter.this.notifyItemChanged(selectedIndex);
                fragmentRef.get().expandSheetDelayed();
            }
        }
    }
}
