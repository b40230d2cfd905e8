/*
 * Runs a restore task inside a progress dialog and reports back to the target fragment when the
 * dialog goes away. onCreateDialog reads the request code and the restore item names from the
 * arguments, then inflates the content view. onActivityCreated later gives that view and those
 * items to a new RestoreProgressTask and starts it. The task is cancelled from three places: the
 * Cancel button, onCancel and onDestroy. The screen is kept on from task start until the fragment
 * is destroyed.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ActionProgressDialog extends AppCompatDialogFragment {
    public View contentView;

    public int requestCode;
    public RestoreProgressTask.RestoreItem[] actionTypes;
    public RestoreProgressTask loadTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag set here is cleared in onDestroy, so the screen stays awake for the whole life
        // of the task.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This relies on onCreateDialog having already filled contentView and actionTypes. Without
        // arguments, actionTypes is still null and is passed on as is.
        this.loadTask = new RestoreProgressTask(this, this.contentView);
        this.loadTask.execute(this.actionTypes);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Back-press or any other cancellation of the dialog stops the task too, not only the
        // Cancel button.
        this.loadTask.cancel(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        if(getArguments() != null) {
            // The request code is handed back unchanged in onDismiss.
            this.requestCode = getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE");
            String[] buffer = getArguments().getStringArray("hu.selronia.mibandage.extra.ARGUMENT_PARAMS");
            this.actionTypes = new RestoreProgressTask.RestoreItem[buffer.length];
            for(int i = 0; i < buffer.length; ++i) {
                // Each string must be the exact name of a RestoreItem constant, or valueOf throws
                // IllegalArgumentException.
                this.actionTypes[i] = RestoreProgressTask.RestoreItem.valueOf(buffer[i]);
            }
        }

        this.contentView = getActivity().getLayoutInflater().inflate(2131492989, null);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        Drawable icon = AppCompatResources.getDrawable(getContext(), 2131230964);
        builder.setIcon(icon);
        String title = getString(2131820672);
        builder.setTitle(title);
        builder.setView(this.contentView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadTask.cancel(true);
            }
        });

        Dialog dialog = builder.create();
        // Touches outside the dialog are ignored, so only Cancel or back can end it early.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDestroy() {
        // loadTask is null if onActivityCreated never ran, hence the check.
        if(this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        this.loadTask = null;
        this.contentView = null;
        this.actionTypes = null;

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Intent intent = new Intent();
        // Every dismissal sends RESULT_OK with an empty intent, whether the task completed or was
        // cancelled.
        getTargetFragment().onActivityResult(this.requestCode, Activity.RESULT_OK, intent);
    }
}
