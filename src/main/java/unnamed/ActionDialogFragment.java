/*
 * Shows a dialog that lists alert actions as icons in a vertical list, lets the user pick one and
 * reports the pick back to the target fragment. onCreate reads the request code, title and current
 * action from the arguments and builds the action array for the bonded device. onCreateDialog then
 * builds the Material alert dialog, wires the inner adapter and preselects the entry whose enum
 * name matches the current action. The adapter and the OK handler share the actions array and the
 * adapter's selected index: a tap changes the index, and OK reads it. onDestroy releases the
 * adapter, the animator and the view references.
 */
package unnamed;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import hu.selronia.mibandage.R;

/**
 * Registered as the positive-button listener of its own dialog, so onClick below runs only for OK.
 * Cancel has no listener and just closes the dialog.
 */
public final class ActionDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    public RecyclerView recyclerView;
    public ActionAdapter adapter;
    /**
     * Built once in onCreate and read by both the adapter and the OK handler. Set to null in
     * onDestroy.
     */
    public AlertIconManager.AlertDrawable[] actions;

    public int requestCode;
    public int titleResId;
    public String titleString;
    /**
     * Enum name of the action to preselect. When it is null or matches nothing, the first entry
     * stays selected.
     */
    public String currentAction;
    public boolean blockIconEnabled;
    public boolean vibrateEnabled;


    public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> {

        /**
         * Position of the highlighted action, 0 by default. Taps and the preselect loop in
         * onCreateDialog change it, and the OK handler reads it.
         */
        public int selectedIndex = 0;
        /**
         * One animator is shared by all rows. It is loaded when the adapter is built in
         * onCreateDialog, at a point where the fragment already has a context.
         */
        public AnimatorSet pulseAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.icon_select_pulse);


        @Override
        public int getItemCount() {
            return (actions != null) ? actions.length : 0;
        }

        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutUtils.inflate(parent, R.layout.list_item_action, parent, false);
            return new ActionViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
            holder.iconView.setImageDrawable(actions[position].drawable);
            boolean isSelected = (position == selectedIndex);
            holder.iconView.setSelected(isSelected);
            // Only the selected row pulses. The running animation is ended before it is
            // retargeted, so it never stays on the previous icon. Any failure while animating is
            // swallowed and leaves the icon static.
            if (isSelected && pulseAnimator != null) {
                try {
                    if (pulseAnimator.isStarted()) {
                        pulseAnimator.end();
                    }
                    pulseAnimator.setTarget(holder.iconView);
                    pulseAnimator.start();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        public class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public AppCompatImageView iconView;

            public ActionViewHolder(@NonNull final View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.icon);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // select the clicked element
                int position = getAdapterPosition();
                // skip when the holder has no position
                if (position != RecyclerView.NO_POSITION) {
                    // Rebinding every row clears the old highlight and starts the pulse on the new
                    // one. For example, moving from index 0 to 2 updates both rows.
                    selectedIndex = position;
                    // rebind all items to update the selection
                    ActionAdapter.this.notifyDataSetChanged();
                }
            }
        }


    }


    /**
     * Sends the chosen alert's enum name as an extra in an intent to the target fragment's
     * onActivityResult with RESULT_OK, then closes. A target fragment must have been set by
     * whoever shows this dialog.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent("hu.selronia.mibandage.action.MI_BAND_ACTION");
        intent.putExtra("hu.selronia.mibandage.action.result.MI_BAND_ACTION", actions[adapter.selectedIndex].alert.name());
        getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, intent);
        dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: request code 0, no title string, no
        // current action and both flags off.
        if (getArguments() != null) {
            requestCode = getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE");
            titleResId = getArguments().getInt("hu.selronia.mibandage.extra.ARGUMENT_TITLE_ID");
            titleString = getArguments().getString("hu.selronia.mibandage.extra.ARGUMENT_TITLE_STRING");
            currentAction = getArguments().getString("hu.selronia.mibandage.extra.ARGUMENT_MI_BAND_ACTION");
            blockIconEnabled = getArguments().getBoolean("hu.selronia.mibandage.extra.ARGUMENT_BLOCK_ICON_ENABLED", false);
            vibrateEnabled = getArguments().getBoolean("hu.selronia.mibandage.extra.ARGUMENT_VIBRATE_DEFINED_ENABLED", false);
        }

        SharedPreferences settings = PrefsHelper.getDefaultSharedPreferences(getContext());
        DeviceModel deviceInfo = MiBandSessionState.getBondedDevice(settings);
        // The device read from the default preferences, together with the two flags, decides which
        // alerts appear in the list.
        actions = AlertIconManager.buildAlertList(getContext(), deviceInfo, blockIconEnabled, vibrateEnabled);

        UiUtils.applyDefaults(getContext());
        UiUtils.applyStyles(getContext());

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_actions, null);
        // Build the dialog
        Context context = getContext();
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
        // A title string, when given, wins over the resource id.
        alertDialogBuilder.setTitle((titleString != null) ? titleString : getString(titleResId));
        alertDialogBuilder.setPositiveButton(android.R.string.ok, this);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        alertDialogBuilder.setView(view);

        // Set up the recycler view
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        adapter = new ActionAdapter();
        recyclerView.setAdapter(adapter);
        new ScrollSnapHelper().attachToRecyclerView(recyclerView);

        // Initialize
        for (int alertIndex = 0, count = actions.length; alertIndex < count; alertIndex++) {
            if (actions[alertIndex].alert.name().equals(currentAction)) {
                adapter.selectedIndex = alertIndex;
                break;
            }
        }
        recyclerView.scrollToPosition(adapter.selectedIndex);

        Dialog dialog = alertDialogBuilder.create();
        // Only the buttons or back can close the dialog, not a tap outside it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Cancels the animator and drops the click listeners and icon views of the rows still
     * attached, so those rows no longer reach this fragment.
     */
    @Override
    public void onDestroy() {
        actions = null;
        if (adapter.pulseAnimator != null) {
            adapter.pulseAnimator.cancel();
            adapter.pulseAnimator = null;
        }
        adapter = null;
        if (recyclerView != null) {
            int count = recyclerView.getChildCount();
            ActionAdapter.ActionViewHolder holder;
            for (int i = 0; i < count; i++) {
                View itemView = recyclerView.getChildAt(i);
                holder = (ActionAdapter.ActionViewHolder) recyclerView.getChildViewHolder(itemView);
                holder.itemView.setOnClickListener(null);
                holder.iconView = null;
            }
        }
        recyclerView = null;
        super.onDestroy();
    }

}
