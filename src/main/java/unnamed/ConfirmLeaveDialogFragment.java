/*
 * Asks one question and reports the answer once, when the dialog goes away. onClick only records
 * which button was pressed. onDismiss runs after either button or after back, sends the result,
 * and then closes the activity on Discard.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import hu.selronia.mibandage.R;

/**
 * Asks whether unsaved edits may be dropped. Discard closes the target fragment's activity; either
 * answer goes to the target through onActivityResult with the request code from newInstance.
 */
public final class ConfirmLeaveDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
    /**
     * Cleared only by Discard, so back and Cancel report RESULT_CANCELED.
     */
    public boolean cancelled = true;

    public static ConfirmLeaveDialogFragment newInstance(Fragment target, int requestCode) {
        ConfirmLeaveDialogFragment fragment = new ConfirmLeaveDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);
        fragment.setArguments(arguments);
        fragment.setTargetFragment(target, requestCode);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setMessage(R.string.confirm_leave_message);
        builder.setPositiveButton(R.string.confirm_leave_discard, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button except Discard sets the flag back to true. So pressing Cancel still reports
        // RESULT_CANCELED.
        cancelled = which != DialogInterface.BUTTON_POSITIVE;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment target = getTargetFragment();
        if (target == null) {
            return;
        }
        // The request code is read from the arguments; newInstance stored the same value there as
        // the target request code.
        target.onActivityResult(getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE"),
                cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent());
        // The activity is finished only after the target has received RESULT_OK, so it can react
        // before it closes.
        if (!cancelled && target.getActivity() != null) {
            target.getActivity().finish();
        }
    }
}
