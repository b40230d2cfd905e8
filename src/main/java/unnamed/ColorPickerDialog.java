/*
 * Builds the dialog around a GridView of round swatches and sends the chosen name back when a
 * swatch is tapped. newInstance puts the title resource and the current colour name into the
 * arguments, and onCreateDialog reads them back. The anonymous BaseAdapter and onItemClick both
 * index the same ColorPalette.instance.colors array, so a grid position always maps to the same
 * palette entry.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Picks one colour of the app's palette (ColorPalette) from a grid of swatches, the current one
 * ringed. The chosen colour's palette name goes back to the target fragment's onActivityResult
 * under the request code, in the extra "hu.selronia.mibandage.extra.result.COLOR".
 */
public final class ColorPickerDialog extends AppCompatDialogFragment
        implements AdapterView.OnItemClickListener {

    public static final String EXTRA_COLOR = "hu.selronia.mibandage.extra.result.COLOR";

    /**
     * A picker titled titleRes for the target, with the palette colour named colorName (may be
     * null) marked as the current one.
     */
    public static ColorPickerDialog newInstance(Fragment target, int requestCode, int titleRes,
                                                String colorName) {
        // The target and request code are set here, before show, because onItemClick reads them
        // back to deliver the result.
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("hu.selronia.mibandage.extra.TITLE", titleRes);
        arguments.putString("hu.selronia.mibandage.extra.COLOR", colorName);
        dialog.setArguments(arguments);
        dialog.setTargetFragment(target, requestCode);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ColorPalette.getColorId("color_red_50");
        final ColorPalette.ColorEntry[] colors = ColorPalette.instance.colors;
        final String current = requireArguments().getString("hu.selronia.mibandage.extra.COLOR");
        // Sizes are given in dp and converted to pixels. At density 2.0 a swatch is 80 px, the
        // ring is 6 px, each column is 80 + 2·6 = 92 px wide, and the padding is 24 px.
        final int size = (int) (40 * getResources().getDisplayMetrics().density);
        final int ring = (int) (3 * getResources().getDisplayMetrics().density);
        final int accent = UiUtils.getAccentColor(requireContext());

        GridView grid = new GridView(requireContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(size + 2 * ring);
        grid.setVerticalSpacing(ring * 2);
        grid.setPadding(ring * 4, ring * 4, ring * 4, ring * 4);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return colors.length;
            }

            @Override
            public Object getItem(int position) {
                return colors[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are reused, but the layout params and the background are set
                // again every time, so a reused swatch never keeps the previous position's ring.
                View swatch = convertView != null ? convertView : new View(parent.getContext());
                swatch.setLayoutParams(new AbsListView.LayoutParams(size, size));
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(colors[position].resId);
                // When no current colour was passed, current is null and equals is false for every
                // entry, so every swatch gets the grey ring.
                circle.setStroke(ring, colors[position].name.equals(current) ? accent : Color.LTGRAY);
                swatch.setBackground(circle);
                // Gives screen readers the palette name, because the swatch has no text.
                swatch.setContentDescription(colors[position].name);
                return swatch;
            }
        });
        grid.setOnItemClickListener(this);

        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(requireArguments().getInt("hu.selronia.mibandage.extra.TITLE"))
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Sends the tapped colour's palette name to the target and closes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment target = getTargetFragment();
        if (target != null) {
            Intent data = new Intent();
            // This position indexes the same array that the adapter showed, so the name matches
            // the tapped swatch.
            data.putExtra(EXTRA_COLOR, ColorPalette.instance.colors[position].name);
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
        // The dialog closes even when there is no target left to receive the result.
        dismiss();
    }
}
