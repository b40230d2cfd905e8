/*
 * Shows a vertical list of alert icons for the bonded device, highlights the entry whose alert
 * name matches the selected value passed in the arguments, and returns the tapped entry's alert
 * name as the result. configureDialog has to fill actions before it creates the adapter, because
 * the adapter's constructor scans actions to find the starting index, and setupContent later
 * scrolls to that index. The adapter reaches the fragment only through a weak reference, and it
 * shares selectedIndex with its view holders, so a tap updates the selection and asks the fragment
 * to expand the sheet. onDestroy cancels the pulse animation and breaks the links between
 * fragment, adapter and row views.
 */
package unnamed;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import hu.selronia.mibandage.R;

import java.lang.ref.WeakReference;

/**
 * Bottom editor dialog that lets the user pick one entry from a list of alert icons.
 */
public final class ActionListFragment extends BottomEditorDialogFragment {

    public RecyclerView recyclerView;
    public ActionAdapter adapter;
    public AlertIconManager.AlertDrawable[] actions;

    @Override
    public void configureDialog(BottomSheetDialog setupContext) {
        // The bonded device comes from the hosting activity's prefs, so this cast requires a
        // ThemeAwareBaseActivity host.
        final DeviceModel mBondedDevice = MiBandSessionState.getBondedDevice(((ThemeAwareBaseActivity) getActivity()).prefs);

        // The two boolean arguments control which optional entries buildAlertList includes, and
        // the list must exist before the adapter is built below.
        actions = AlertIconManager.buildAlertList(
                getContext(), mBondedDevice,
                getArguments().getBoolean("hu.selronia.mibandage.extra.ARGUMENT_BLOCK_ICON_ENABLED"),
                getArguments().getBoolean("hu.selronia.mibandage.extra.ARGUMENT_VIBRATE_DEFINED_ENABLED"));

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A fixed size lets layout skip re-measuring when item content changes, and a cache of 16
        // keeps that many off-screen rows bound for reuse.
        recyclerView.setItemViewCacheSize(16);

        getActivity();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        new ScrollSnapHelper().attachToRecyclerView(recyclerView);

        // If this value is missing or matches no entry, selectedIndex keeps its default of 0, so
        // the first entry is selected.
        String selectedAction = getArguments().getString("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_SELECTED_VALUE");
        adapter = new ActionAdapter(this, selectedAction);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public String getResultValue() {
        // Tracing a tap on the third row: selectedIndex is 2 and the result is
        // actions[2].alert.name(). The lookup goes through the adapter's weak reference, so it
        // only works before onDestroy clears that reference.
        return adapter.fragmentRef.get().actions[adapter.selectedIndex].alert.name();
    }

    @Override
    public void setupContent(BottomSheetDialog setupContext) {
        // recyclerView is null before configureDialog runs and after onDestroy, so the scroll is
        // skipped in both cases.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(adapter.selectedIndex);
        }
    }

    @Override
    public int getLayoutResId() {
        return 2131492952;
    }

    @Override
    public void onDestroy() {
        actions = null;
        if (adapter != null) {
            if (adapter.fragmentRef != null) {
                adapter.fragmentRef.clear();
                adapter.fragmentRef = null;
            }

            // The animator is cancelled so that its target view is no longer animated once the
            // dialog is gone.
            if (adapter.selectionAnimator != null) {
                adapter.selectionAnimator.cancel();
                adapter.selectionAnimator = null;
            }

            adapter = null;
        }

        if (recyclerView != null) {
            final int numChildViews = recyclerView.getChildCount();
            for (int i = 0; i < numChildViews; i++) {
                // Each bound row loses its click listener and image reference, so a late click can
                // no longer reach this adapter.
                final ActionAdapter.ActionViewHolder viewHolder = (ActionAdapter.ActionViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                viewHolder.itemView.setOnClickListener(null);
                viewHolder.imageView = null;
            }

            recyclerView = null;
        }

        super.onDestroy();
    }

    /**
     * Recycler view adapter that powers the list of actions.
     */
    public static class ActionAdapter extends RecyclerView.Adapter {
        /**
         * Shared with the inner view holders, which write the tapped position into it.
         */
        public int selectedIndex = 0;
        public WeakReference<ActionListFragment> fragmentRef;
        /**
         * The list uses one animator for all rows, so at most one row pulses at a time.
         */
        public AnimatorSet selectionAnimator;

        public ActionAdapter(ActionListFragment fragment, String selectedAction) {
            fragmentRef = new WeakReference<>(fragment);

            selectionAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(fragment.getContext(), R.animator.icon_select_pulse);
            final int actionQtt = fragment.actions.length;
            // The first entry whose alert name equals selectedAction wins, and the loop stops
            // there.
            for (int c = 0; c < actionQtt; c++) {
                if (fragment.actions[c].alert.name().equals(selectedAction)) {
                    selectedIndex = c;
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return fragmentRef != null ? fragmentRef.get().actions.length : 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int i) {
            final ActionViewHolder viewHolder = (ActionViewHolder) holder;

            viewHolder.imageView.setImageDrawable(fragmentRef.get().actions[i].drawable);

            final boolean isSelected = i == selectedIndex;

            viewHolder.imageView.setSelected(isSelected);

            // A pulse that is already running is ended before the animator is retargeted, so the
            // previous row is not left mid-animation, and any exception leaves the row unanimated.
            if (isSelected && selectionAnimator != null) {
                try {
                    if (selectionAnimator.isStarted()) {
                        selectionAnimator.end();
                    }

                    selectionAnimator.setTarget(viewHolder.imageView);
                    selectionAnimator.start();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View cellView = LayoutUtils.inflate(viewGroup, 2131492949, viewGroup, false);
            return new ActionViewHolder(cellView);
        }

        /**
         * The class is inner rather than static so that onClick can write the adapter's
         * selectedIndex directly.
         */
        public class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public AppCompatImageView imageView;

            public ActionViewHolder(final View view) {
                super(view);

                imageView = (AppCompatImageView) view.findViewById(R.id.image);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The selection is stored as the holder's current adapter position, and then the
                // sheet is expanded through the fragment.
                selectedIndex = getAdapterPosition();

                fragmentRef.get().expandSheetDelayed();
            }

        }
    }
}
