/*
 * OK/cancel confirmation dialog whose result goes to a target fragment through onActivityResult.
 * newInstance stores the request code, message and a serializable id in the arguments, and
 * onCreateDialog builds the dialog from them. The click and cancel callbacks set cancelled.
 * onDismiss then reports RESULT_OK or RESULT_CANCELED, putting the id back in an Intent extra so
 * the target can tell which item the answer refers to.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import java.io.Serializable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ConfirmDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
    /**
     * Starts true, so any dismissal without a positive click reports RESULT_CANCELED.
     */
    public boolean cancelled = true;
    public int requestCode;

    /**
     * The same request code goes into the arguments and into setTargetFragment; onCreateDialog
     * reads it back from the arguments.
     */
    public static ConfirmDialogFragment newInstance(Fragment target, int requestCode, Serializable uniqueId, CharSequence text) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        Bundle arguments = new Bundle();

        arguments.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);
        arguments.putCharSequence("hu.selronia.mibandage.extra.ARGUMENT_TEXT", text);
        arguments.putSerializable("hu.selronia.mibandage.extra.ARGUMENT_UNIQUE_ID", uniqueId);

        fragment.setArguments(arguments);

        // onDismiss calls getTargetFragment() directly, so the target set here must be present
        // when the dialog closes.
        fragment.setTargetFragment(target, requestCode);

        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelled = true;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Any other button id leaves cancelled unchanged.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                cancelled = false;
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
                super.onCancel(dialogInterface);
                cancelled = true;

                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass dialog is not kept; a Material dialog is built and returned instead.
        super.onCreateDialog(savedInstanceState);

        // Without arguments, requestCode stays 0.
        if (getArguments() != null) {
            requestCode = getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE");
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        CharSequence text = getArguments().getCharSequence("hu.selronia.mibandage.extra.ARGUMENT_TEXT");
        builder.setMessage(text);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton(android.R.string.ok, this);
        Dialog dialog = builder.create();
        // Touching outside does not dismiss the dialog; a back press still goes through onCancel.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Context context = getContext();
        Handler expHandler = new Handler(context.getMainLooper());

        expHandler.sendEmptyMessage(Integer.MIN_VALUE);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        Intent intent = new Intent();

        intent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_UNIQUE_ID", getArguments().getSerializable("hu.selronia.mibandage.extra.ARGUMENT_UNIQUE_ID"));

        // The Intent carries the id whether the result is OK or cancelled.
        if (!cancelled) {
            getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, intent);
        } else {
            getTargetFragment().onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
        }
    }
}
