/*
 * Shows a progress dialog that runs an ActionTask over a list of action types read from the
 * fragment arguments. onCreateDialog reads the request code and action names and builds the dialog
 * around an inflated content view. onActivityCreated then keeps the screen on and starts the task
 * with that view, so the view must exist before the task starts. The Cancel button, cancelling the
 * dialog and destroying the fragment all cancel the task. Every dismissal reports back to the
 * target fragment with the stored request code.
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

public final class ActionProgressDialogFragment extends AppCompatDialogFragment {

	public ActionTask actionTask;
	public ActionTask.ActionType[] actions;
	public int requestCode;
	public View contentView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		if (getArguments() != null) {
			requestCode = getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE");
			String[] stringActions = getArguments().getStringArray("hu.selronia.mibandage.extra.ARGUMENT_PARAMS");

			// The arguments must carry the string array. Each name must match an ActionType
			// constant exactly, or valueOf throws IllegalArgumentException.
			actions = new ActionTask.ActionType[stringActions.length];
			for (int i = 0; i < stringActions.length; i++) {
				actions[i] = ActionTask.ActionType.valueOf(stringActions[i]);
			}
		}

		contentView = getActivity().getLayoutInflater().inflate(2131492989, null);

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
		Drawable icon = AppCompatResources.getDrawable(getContext(), 2131230961);
		builder.setIcon(icon);
		final String title = getString(2131820670);
		builder.setTitle(title);
		builder.setView(contentView);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The field is read when the button is clicked, because actionTask is only
					// assigned in onActivityCreated, after this dialog is built.
					actionTask.cancel(true);
				}
			});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps the screen on while the task runs. onDestroy clears the flag again.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		actionTask = new ActionTask(this, contentView);
		actionTask.execute(actions);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		actionTask.cancel(true);
	}

	@Override
	public void onDestroy() {
		if (actionTask != null) {
			actionTask.cancel(true);
		}
		actionTask = null;
		actions = null;
		contentView = null;
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Intent intent = new Intent();
		// RESULT_OK is sent on every dismissal, including after a cancel. This requires a target
		// fragment to be set.
		getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, intent);
	}
}
