/*
 * Provides a base bottom-sheet editor dialog. It inflates a subclass layout, wires a title, an
 * optional title image and confirm/cancel buttons, and reports to its target fragment through
 * onActivityResult when dismissed. The discardOnDismiss flag is shared by onClick,
 * expandSheetDelayed, SheetStateCallback and onDismiss, and decides whether dismissal reports
 * RESULT_OK with getResultValue() or RESULT_CANCELED. It starts true and is cleared only when
 * confirm is pressed or expandSheetDelayed runs while canExpand() is true. onViewCreated attaches
 * the sheet behavior, state callback and show listener before calling configureDialog, and
 * onDestroy drops views, listeners and the callback's weak reference.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.R;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * A base bottom sheet {@link androidx.fragment.app.DialogFragment} class to handle the common cases
 */
public abstract class BottomEditorDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Root view inflated in onCreateView from getLayoutResId(); onViewCreated looks up the title,
     * image and buttons inside it, and expandSheetDelayed posts its runnable on it.
     */
    public View contentView;
    /**
     * Behavior of the sheet container, found in onViewCreated; it stays null if neither lookup
     * finds one, and then confirming cancels the dialog directly and no state callback is
     * registered.
     */
    public BottomSheetBehavior sheetBehavior;
    /**
     * Registered on sheetBehavior; it holds only a weak reference back to this fragment, which
     * onDestroy clears.
     */
    public SheetStateCallback sheetCallback;
    /**
     * When true, a hidden sheet cancels the dialog and onDismiss reports RESULT_CANCELED; when
     * false, a hidden sheet calls dismiss() and onDismiss reports RESULT_OK with getResultValue().
     */
    public boolean discardOnDismiss = true;
    /**
     * Optional in the layout: onViewCreated attaches the click listener only if the view is found.
     */
    public View confirmButton;
    /**
     * Required in the layout: onViewCreated sets its listener without a null check.
     */
    public View cancelButton;

    /**
     * Called last in onViewCreated, after cancel-on-outside-touch is turned off and cancelable is
     * turned on, so subclasses can override those settings here.
     */
    public abstract void configureDialog(@NonNull BottomSheetDialog dialog);

    /**
     * The layout must contain text_view_title and button_cancel, because onViewCreated uses both
     * without null checks.
     */
    public abstract int getLayoutResId();

    public abstract void setupContent(@NonNull BottomSheetDialog dialog);

    /**
     * Marks the edit as kept and posts CollapseSheetRunnable on the content view after the
     * platform short animation time; when canExpand() is false nothing changes. The flag is
     * cleared even when the runnable cannot be posted.
     */
    public void expandSheetDelayed() {
        if (canExpand()) {
            discardOnDismiss = false;
            if (sheetBehavior != null && contentView != null) {
                contentView.postDelayed(new CollapseSheetRunnable(this), getResources().getInteger(android.R.integer.config_shortAnimTime));
            }
        }
    }

    /**
     * Subclasses can return false to block both confirming and expandSheetDelayed.
     */
    public boolean canExpand() {
        return true;
    }

    /**
     * Writes into the existing arguments bundle, so arguments must be set first; onViewCreated
     * reads the value, treating 0 as no image, so call this before the view is created.
     */
    public void setTitleImage(@DrawableRes int imageRes) {
        getArguments().putInt("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_TITLE_IMAGE", imageRes);
    }

    /**
     * Sent back in the RESULT_OK intent; it is read in onDismiss after the dialog has already been
     * dismissed.
     */
    @NonNull
    public abstract String getResultValue();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_confirm: {
                // Hide the sheet if it is hideable, otherwise cancel the dialog
                if (canExpand()) {
                    // Cleared first so that whichever path closes the dialog, the hidden-state
                    // callback or cancel(), onDismiss ends up reporting RESULT_OK with the value.
                    discardOnDismiss = false;
                    if (sheetBehavior != null && sheetBehavior.isHideable()) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    } else {
                        getDialog().cancel();
                    }
                }
                break;
            }
            case R.id.button_cancel: {
                // Leaves discardOnDismiss unchanged, so onDismiss reports RESULT_CANCELED unless
                // expandSheetDelayed has already cleared the flag.
                getDialog().cancel();
                break;
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses getTheme() so subclasses can restyle the sheet by overriding it.
        return new BottomSheetDialog(getContext(), getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(getLayoutResId(), container, false);
        // Resizes the window when the soft keyboard opens so input fields in the sheet stay
        // visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return contentView;
    }

    @Override
    public void onDestroy() {
        // Listeners and references are dropped so the views and the callback no longer reach this
        // fragment, and the weak reference is cleared so a late state change finds no fragment.
        if (confirmButton != null) {
            confirmButton.setOnClickListener(null);
            confirmButton = null;
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
            cancelButton = null;
        }
        sheetBehavior = null;
        if (sheetCallback != null) {
            if (sheetCallback.dialogRef != null) {
                sheetCallback.dialogRef.clear();
                sheetCallback.dialogRef = null;
            }
            sheetCallback = null;
        }
        contentView = null;
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Results go only to a target fragment; without one, dismissal is silent. Both branches
        // echo ARGUMENT_BOTTOM_UNIQUE_ID and use the REQUEST_CODE argument (0 if absent) so the
        // target can tell which editor answered.
        if (getTargetFragment() != null) {
            if (!discardOnDismiss) {
                Intent intent = new Intent();
                intent.putExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE", getResultValue());
                intent.putExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_UNIQUE_ID", getArguments().getSerializable("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_UNIQUE_ID"));
                getTargetFragment().onActivityResult(getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE"), Activity.RESULT_OK, intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_UNIQUE_ID", getArguments().getSerializable("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_UNIQUE_ID"));
                getTargetFragment().onActivityResult(getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE"), Activity.RESULT_CANCELED, intent);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The behavior sits on the parent of the content view inside the BottomSheetDialog; if
            // from() throws, UiUtils searches starting from the content view instead.
            sheetBehavior = BottomSheetBehavior.from((View) getView().getParent());
        } catch (Exception e) {
            sheetBehavior = UiUtils.findBottomSheetBehavior(contentView);
        }

        if (sheetBehavior != null) {
            sheetCallback = new SheetStateCallback(this);
            BottomSheetBehavior behavior = sheetBehavior;
            Objects.requireNonNull(behavior);
            behavior.setBottomSheetCallback(sheetCallback);
            // Skips the collapsed state so a sheet moving down goes straight to hidden.
            sheetBehavior.setSkipCollapsed(true);
        }

        // Replaces any show listener on the dialog with one bound to this fragment.
        getDialog().setOnShowListener(new BottomEditorShowListener(this));

        // The default of 0 means no image was set, so the title image view keeps its layout
        // visibility.
        final int titleImageRes = getArguments().getInt("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_TITLE_IMAGE", 0);
        if (titleImageRes != 0) {
            AppCompatImageView titleImage = contentView.findViewById(R.id.image_view_title);
            titleImage.setImageResource(titleImageRes);
            titleImage.setVisibility(View.VISIBLE);
        }

        MaterialTextView title = contentView.findViewById(R.id.text_view_title);
        title.setText(getArguments().getString("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_TITLE"));

        confirmButton = contentView.findViewById(R.id.button_confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }
        cancelButton = contentView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);

        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        // Touches outside do not close the editor, but back still cancels it, which reports
        // RESULT_CANCELED.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        configureDialog(dialog);
    }

    /**
     * Reacts to sheet state changes through a weak reference so the behavior does not keep the
     * fragment alive.
     */
    public static class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
        public WeakReference<BottomEditorDialogFragment> dialogRef;

        public SheetStateCallback(BottomEditorDialogFragment dialogRef) {
            this.dialogRef = new WeakReference<>(dialogRef);
        }

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            switch (newState) {
                // A hidden sheet closes the dialog: cancel() when the edit is discarded, dismiss()
                // when it is kept. Both lead to onDismiss, which reads the same flag, and any
                // exception from dismiss() is logged rather than thrown.
                case BottomSheetBehavior.STATE_HIDDEN: {
                    if (dialogRef != null) {
                        BottomEditorDialogFragment fragment = dialogRef.get();
                        if (fragment != null) {
                            if (fragment.discardOnDismiss) {
                                Dialog dialog = fragment.getDialog();
                                if (dialog != null) {
                                    dialog.cancel();
                                }
                            } else {
                                try {
                                    fragment.dismiss();
                                } catch (Exception e) {
                                    Log.e("MiBandage", ".onStateChanged: ", e);
                                }
                            }
                        }
                    }
                    break;
                }
                // When the sheet is not hideable, a drag is pushed back to the expanded state so
                // the user cannot drag the sheet away.
                case BottomSheetBehavior.STATE_DRAGGING: {
                    if (dialogRef != null) {
                        BottomEditorDialogFragment fragment = dialogRef.get();
                        if (fragment != null && !fragment.sheetBehavior.isHideable()) {
                            fragment.sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // ignore this
        }
    }
}
