/*
 * Preference whose summary can wrap onto up to 1024 lines, styled through the
 * baseSettingsPreferenceInfo theme attribute; the line limit is applied when the row is bound.
 */
package hu.selronia.mibandage.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.R;

import androidx.preference.PreferenceViewHolder;

/*
 * Preference that shows long summaries on up to 1024 lines.
 *
 */
public class SettingsPreferenceTextConversion extends Preference {

    public SettingsPreferenceTextConversion( Context context, AttributeSet attrs ) {
        // The same attribute id is passed both as the default style attribute and as the default
        // style resource.
        super( context, attrs, R.attr.baseSettingsPreferenceInfo,
                R.attr.baseSettingsPreferenceInfo );
    }

    @Override
    public void onBindViewHolder( PreferenceViewHolder holder ) {
        // Requires the bound layout's android.R.id.summary view to be a MaterialTextView,
        // otherwise the cast throws; the line limit is set before the superclass binds the summary
        // text.
        final MaterialTextView summary = (MaterialTextView) holder.itemView.findViewById(
                android.R.id.summary );
        summary.setMaxLines( 1024 );

        super.onBindViewHolder( holder );
    }
}
