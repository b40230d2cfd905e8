package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import hu.selronia.mibandage.R;

/**
 * Asks whether the changes of an editor screen are to be dropped; OK closes the screen without
 * saving, cancel stays on it.
 */
public final class ErrorDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    /**
     * A null message shows the plain question about unsaved changes.
     */
    public static ErrorDialog newInstance(CharSequence message, int requestCode) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);
        args.putCharSequence("hu.selronia.mibandage.extra.ARGUMENT_TEXT", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence message = getArguments().getCharSequence("hu.selronia.mibandage.extra.ARGUMENT_TEXT");
        return new MaterialAlertDialogBuilder(getContext())
                .setMessage(message != null ? message : getString(R.string.notification_edit_discard))
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && getActivity() != null) {
            getActivity().finish();
        }
    }
}
