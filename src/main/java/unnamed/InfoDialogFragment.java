/*
 * Shows an alert dialog whose HTML message is tailored to the bonded band model. The message comes
 * from a string resource id, or from a raw string when the id is 0. onCreateDialog reads both from
 * the arguments and picks an image getter for inline img tags. It then strips blocks meant for
 * other models with filterByBandType and parses the result into the dialog. newInstance stores
 * only the id, so a caller that wants the raw string must put it under the string key itself.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.content.res.AppCompatResources;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class InfoDialogFragment extends AppCompatDialogFragment {

    public int infoId;

    public String infoString;

    /**
     * The id travels in the arguments bundle, so it is restored when the framework re-creates the
     * fragment.
     */
    public static InfoDialogFragment newInstance (final int infoId) {
        final InfoDialogFragment dialog = new InfoDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt("hu.selronia.mibandage.parameter.DIALOG_PARAMETER_INFO_ID", infoId);
        dialog.setArguments(arguments);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog (final Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // With no arguments, both fields keep whatever values they already held.
        if (getArguments() != null) {
            infoId = getArguments().getInt("hu.selronia.mibandage.parameter.DIALOG_PARAMETER_INFO_ID");
            infoString = getArguments().getString("hu.selronia.mibandage.parameter.DIALOG_PARAMETER_INFO_STRING");
        }

        // Computed once, then used to tint both the icons resolved by name and the title icon.
        final int color = UiUtils.getAccentColor(getContext());

        // The bonded model from preferences drives both the text filtering and the broadcast-alert
        // icons.
        final DeviceModel deviceModel = MiBandSessionState.getBondedDevice(PrefsHelper.getDefaultSharedPreferences(getContext()));

        // Broadcast-alert text gets its icons from AlertIconManager at intrinsic size, untinted.
        // Any other text resolves the img source as a drawable resource name in the app package
        // and tints it with the accent color.
        final Html.ImageGetter imageGetter = infoId == R.string.screen_broadcast_alert ?
            new Html.ImageGetter() {
                @Override
                public Drawable getDrawable (final String source) {
                    Drawable drawable;
                    drawable = AlertIconManager.getDrawable(source,
                        getContext(), deviceModel);

                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());

                    return drawable;
                }
            } : new Html.ImageGetter() {
                @Override
                public Drawable getDrawable (final String source) {
                    Drawable drawable;
                    try {
                        final int resourceId = getResources().getIdentifier(source,
                            "drawable", getContext().getPackageName());

                        // mutate gives this drawable its own state, so the tint does not spread to
                        // other users of the same resource.
                        drawable = AppCompatResources.getDrawable(getContext(), resourceId).mutate();
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());

                        drawable.setTint(color);

                        return drawable;
                    } catch (final Exception e) {
                        MiBandageApp.logError("InfoDialogFragment.ImageGetter() " + source, e);
                    }

                    return null;
                }
            };

        // A nonzero resource id takes precedence over infoString.
        final String infoToShow =
            infoId != 0
                ? getString(infoId)
                : infoString;

        getContext();
        final String dialogInfoTextWithoutHtmlTagsPersonalised = filterByBandType(
            infoToShow,
            deviceModel);

        Drawable info = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_info_24dp).mutate();
        info.setTint(color);

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        final String title = getString(R.string.app_info_dialog_title);
        builder.setTitle(title);

        // Image tags go through the getter chosen above. The tags of the current model's blocks
        // are left in the text for Html to handle.
        final Spanned message =
            Html.fromHtml(dialogInfoTextWithoutHtmlTagsPersonalised, imageGetter, null);
        builder.setMessage(message);
        builder.setIcon(info);

        // OK only dismisses the dialog; the listener itself does nothing.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (final DialogInterface dialog, final int which) {
            }
        });

        return builder.create();
    }

    /**
     * Removes every block wrapped in the lowercase enum name of a model other than the given one,
     * keeping the given model's blocks along with their tags. For example, with models A and B and
     * B bonded, "<a>x</a><b>y</b>" becomes "<b>y</b>". It then keeps exactly one of the
     * support_icon_text or not_support_icon_text variants and fills in <mi_band_type>.
     */
    public static String filterByBandType (final String fullString, final DeviceModel deviceModel) {
        String filteredString = fullString;
        String htmlTag;

        for (DeviceModel bandType : DeviceModel.values()) {
            if (bandType != deviceModel) {
                htmlTag = bandType.name().toLowerCase();
                // The tempered pattern stops at the first closing tag of the same name. Because
                // "." does not match line breaks, only blocks that sit on a single line are
                // removed.
                filteredString = filteredString.replaceAll(
                    "<" + htmlTag + ">" + "((?!</" + htmlTag + ">).)*" + "</" + htmlTag + ">",
                    "");
            }
        }

        // Models that support icon text keep the support_icon_text blocks; all others keep the
        // not_support_icon_text blocks.
        if (deviceModel.isSupportIconText()) {
            filteredString = filteredString.replaceAll(
                "<not_support_icon_text>" + "((?!</not_support_icon_text>).)*" + "</not_support_icon_text>",
                "");
        } else {
            filteredString = filteredString.replaceAll(
                "<support_icon_text>" + "((?!</support_icon_text>).)*" + "</support_icon_text>",
                "");
        }

        // Replace <mi_band_type> with the device model name
        return filteredString.replaceAll("<mi_band_type>", deviceModel.toString());
    }

    @Override
    public void onDestroy () {
        // Clearing the fields means a reused instance relies only on what onCreateDialog re-reads
        // from its arguments.
        infoId = 0;
        infoString = null;

        super.onDestroy();
    }
}
