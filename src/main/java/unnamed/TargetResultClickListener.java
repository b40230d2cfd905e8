/*
 * Gives every button the same answer, because the dialog and which arguments are ignored.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

// Reports a cancelled result to the dialog's target fragment when clicked.
public final class TargetResultClickListener implements DialogInterface.OnClickListener
{
    public final ActionSettingsDialog fragment;

    public TargetResultClickListener(final ActionSettingsDialog fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(final DialogInterface dialog, int which)
    {
        final Intent i = new Intent();
        // Result code 0 is Activity.RESULT_CANCELED, and the dialog's requestCode lets the target
        // match the reply; a dialog without a target fragment throws NullPointerException here.
        this.fragment.getTargetFragment().onActivityResult(this.fragment.requestCode, 0, i);
    }
}
