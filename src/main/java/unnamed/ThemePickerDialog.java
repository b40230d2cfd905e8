/*
 * Shows a theme picker dialog with one list that switches between two theme arrays from
 * ThemeManager, chosen by a bottom navigation bar. onCreateDialog builds the views, reads the
 * current theme from the target fragment's shared preferences, shows the matching array and marks
 * that theme's row. Each adapter keeps its own selected index, and switching tabs carries a
 * missing index over from the other tab. The positive button saves the chosen theme name to both
 * the preferences and the target fragment's settings, then reports RESULT_OK with requestCode. The
 * target fragment must be a ThemeSettingsFragment, since every use casts it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Objects;

import hu.selronia.mibandage.R;

import unnamed.ThemeManager.ThemeInfo;

public final class ThemePickerDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener, BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener {
    /**
     * Read from the arguments in onCreate and handed back unchanged in onActivityResult, so the
     * target can tell which request finished.
     */
    public int requestCode;
    /**
     * The theme in effect when the dialog was built; onClick compares its type with the chosen
     * one.
     */
    public ThemeManager.ThemeInfo selectedTheme;
    public View rootView;
    public BottomNavigationView bottomNavigation;
    public RecyclerView themeList;
    /**
     * Each adapter holds its own selectedPosition, where -1 means no row is chosen in that list.
     */
    public ThemePickerDialog.ThemeAdapter primaryAdapter;
    public ThemePickerDialog.ThemeAdapter secondaryAdapter;

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        // Reveal the new background starting from the centre of the selected navigation item
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread, after this method has swapped the adapter and
                // colours, so the reveal starts from the item's centre in the laid-out bar. For
                // example, a bar at x 0 with an item at x 240 that is 120 wide gives x = 0 + 240 +
                // 60 = 300.
                View view = bottomNavigation.findViewById(item.getItemId());
                int x = (int) (bottomNavigation.getX() + view.getX() + (view.getWidth() / 2));
                int y = (int) (bottomNavigation.getY() + view.getY() + (view.getHeight() / 2));

                UiUtils.startRevealAnimation(
                        getContext(),
                        view,
                        rootView,
                        x,
                        y,
                        UiUtils.getAnimationDuration(getContext()));
            }
        });

        switch (item.getItemId()) {
            case R.id.bottom_navigation_themes_primary:
                themeList.setAdapter(primaryAdapter);
                getDialog().getWindow().setBackgroundDrawable(
                        new ColorDrawable(ColorResolver.getColor(getResources(), R.color.lightThemePickerToolbarBackground, getContext().getTheme())));
                rootView.setBackgroundColor(ColorResolver.getColor(getResources(), R.color.lightThemePickerToolbarBackground, getContext().getTheme()));

                // Copies the index, not the theme, from the other list when this list has nothing
                // chosen. For example, row 3 chosen in the second list and 5 rows here gives row 3
                // here. A -1 also passes the check, so this list stays unselected.
                if (primaryAdapter.selectedPosition == -1 && secondaryAdapter.selectedPosition < primaryAdapter.getItemCount()) {
                    primaryAdapter.selectedPosition = secondaryAdapter.selectedPosition;
                }
                break;
            case R.id.bottom_navigation_themes_secondary:
                themeList.setAdapter(secondaryAdapter);
                getDialog().getWindow().setBackgroundDrawable(
                        new ColorDrawable(ColorResolver.getColor(getResources(), R.color.darkThemePickerToolbarBackground, getContext().getTheme())));
                rootView.setBackgroundColor(ColorResolver.getColor(getResources(), R.color.darkThemePickerToolbarBackground, getContext().getTheme()));

                if (secondaryAdapter.selectedPosition == -1 && primaryAdapter.selectedPosition < secondaryAdapter.getItemCount()) {
                    secondaryAdapter.selectedPosition = primaryAdapter.selectedPosition;
                }
                break;
        }

        // Scrolls only when the list now shown has a chosen row.
        if (((ThemeAdapter) themeList.getAdapter()).selectedPosition > -1) {
            themeList.scrollToPosition(((ThemeAdapter) themeList.getAdapter()).selectedPosition);
        }

        // Returning true lets the bar show the tapped item as selected.
        return true;
    }

    /**
     * Left empty on purpose. Because this listener is set, tapping the current tab calls it
     * instead of onNavigationItemSelected, so the reveal and adapter swap are not replayed.
     */
    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is wired to this listener. The negative button has no listener,
        // so cancelling saves nothing.
        SharedPreferences.Editor editor = ((ThemeSettingsFragment) getTargetFragment()).getSharedPrefs().edit();

        ThemeAdapter adapter = (ThemeAdapter) themeList.getAdapter();
        // Takes the theme from whichever list is showing. When nothing is chosen there, nothing is
        // saved and no result is sent.
        final ThemeManager.ThemeName selectedTheme = (adapter.selectedPosition != -1) ? adapter.themes[adapter.selectedPosition].name : null;
        if (selectedTheme != null) {
            String name = selectedTheme.name();
            editor.putString("pref_theme", name);
            ((ThemeSettingsFragment) getTargetFragment()).getSettings().setString("pref_theme", name);

            ThemeManager.ThemeName selectedThemeName = ThemeManager.ThemeName.valueOf(name);
            // When the chosen theme's miBandThemeType differs from the one in effect when the
            // dialog opened, the stored window background is removed from both stores.
            if (selectedThemeName.miBandThemeType != this.selectedTheme.name.miBandThemeType
            ) {
                editor.remove("pref_theme_window_background");
                ((ThemeSettingsFragment) getTargetFragment()).getSettings().removeKey("pref_theme_window_background");
            }

            editor.apply();
            // Sent after apply, so the target reads the new preference through the editor's
            // in-memory update.
            getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, requestCode keeps its default of 0.
        if (getArguments() != null) {
            requestCode = getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE");
        }
    }

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the builder attaches it as the dialog's content view,
        // which is why InflateParams is suppressed.
        rootView = inflater.inflate(R.layout.dialog_theme_picker, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(getString(R.string.settings_programs_theme));
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(rootView);
        final Dialog dialog = builder.create();

        // Outside taps cannot close the dialog, so it closes only through its buttons.
        dialog.setCanceledOnTouchOutside(false);

        this.themeList = rootView.findViewById(R.id.theme_picker_list);
        themeList.setHasFixedSize(true);
        // Keeps up to 16 off-screen rows bound, so scrolling back does not rebind their icons.
        themeList.setItemViewCacheSize(16);

        LinearLayoutManager layoutManager;

        getActivity();
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        themeList.setLayoutManager(layoutManager);
        themeList.setItemAnimator(new DefaultItemAnimator());

        ScrollSnapHelper snapHelper = new ScrollSnapHelper();
        snapHelper.attachToRecyclerView(themeList);

        bottomNavigation = rootView.findViewById(R.id.bottom_navigation);

        SharedPreferences prefs = ((ThemeSettingsFragment) getTargetFragment()).getSharedPrefs();

        ThemeInfo[] primaryThemes = ThemeManager.getInstance().themes;
        ThemeInfo[] secondaryThemes = ThemeManager.getInstance().darkThemes;

        primaryAdapter = new ThemeAdapter(primaryThemes);
        secondaryAdapter = new ThemeAdapter(secondaryThemes);

        selectedTheme = ThemeManager.getThemeInfo(prefs);
        ThemeInfo[] selectedThemes = null;

        // Ordinal 0 of miBandThemeType opens on the first array and ordinal 1 on the second, each
        // with its own background colour and tab.
        switch (selectedTheme.name.miBandThemeType.ordinal()) {
            case 0:
                themeList.setAdapter(primaryAdapter);
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(ColorResolver.getColor(getResources(), R.color.lightThemePickerToolbarBackground, getContext().getTheme())));
                rootView.setBackgroundColor(ColorResolver.getColor(getResources(), R.color.lightThemePickerToolbarBackground, getContext().getTheme()));

                // Done before the listeners are set at the end of this method, so the initial tab
                // selection triggers no reveal or adapter swap.
                bottomNavigation.setSelectedItemId(R.id.bottom_navigation_themes_primary);
                selectedThemes = primaryThemes;
                break;
            case 1:
                themeList.setAdapter(secondaryAdapter);
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(ColorResolver.getColor(getResources(), R.color.darkThemePickerToolbarBackground, getContext().getTheme())));
                rootView.setBackgroundColor(ColorResolver.getColor(getResources(), R.color.darkThemePickerToolbarBackground, getContext().getTheme()));

                bottomNavigation.setSelectedItemId(R.id.bottom_navigation_themes_secondary);
                selectedThemes = secondaryThemes;
                break;
        }

        // Matches by enum identity. If the current theme is not in the array, the index stays -1.
        for (int i = 0; i < selectedThemes.length; i++) {
            if (selectedThemes[i].name == selectedTheme.name) {
                ((ThemeAdapter) themeList.getAdapter()).selectedPosition = i;
                break;
            }
        }

        themeList.scrollToPosition(((ThemeAdapter) themeList.getAdapter()).selectedPosition);

        // Listeners are attached last, once the adapters and the initial selection exist.
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        bottomNavigation.setOnNavigationItemReselectedListener(this);

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Throws if onCreateDialog never ran, because the adapters would still be null.
        Objects.requireNonNull(primaryAdapter);
        primaryAdapter = null;
        Objects.requireNonNull(secondaryAdapter);
        secondaryAdapter = null;

        if (themeList != null) {
            // Clears the click listener and icon reference on each holder still attached to the
            // list before the list is dropped.
            int childCount = themeList.getChildCount();
            for (int i = 0; i < childCount; i++) {
                ThemeAdapter.ThemeViewHolder holder = (ThemeAdapter.ThemeViewHolder) themeList.getChildViewHolder(themeList.getChildAt(i));
                holder.itemView.setOnClickListener(null);
                holder.icon = null;
            }
        }

        themeList = null;

        super.onDestroy();
    }

    /**
     * Inner, non-static class, so it reads the fragment's context when binding icons.
     */
    public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final ThemeInfo[] themes;
        /**
         * NO_POSITION is -1, the same value the checks in the dialog test for.
         */
        public int selectedPosition = RecyclerView.NO_POSITION;

        public ThemeAdapter(ThemeInfo[] themes) {
            this.themes = themes;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int i) {
            View view = LayoutUtils.inflate(viewGroup, R.layout.item_list_themes, viewGroup, false);
            return new ThemeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
            ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;
            // The selected state on the icon drives its chosen look. Every rebind resets it, so
            // only the row at selectedPosition shows it.
            themeViewHolder.icon.setSelected(i == selectedPosition);
            themeViewHolder.icon.setImageDrawable(
                    AppCompatResources.getDrawable(getContext(), themes[i].drawableRes));
        }

        @Override
        public int getItemCount() {
            // A null array reports zero rows instead of failing.
            return themes != null ? themes.length : 0;
        }

        public class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public AppCompatImageView icon;

            public ThemeViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.theme_picker_list_item_theme);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Refresh the previously selected item and the newly selected one
                ThemeAdapter.this.notifyItemChanged(selectedPosition);
                // The row's current position in the adapter. Moving from row 2 to row 5 rebinds
                // row 2 as unselected and row 5 as selected.
                selectedPosition = getAdapterPosition();
                ThemeAdapter.this.notifyItemChanged(selectedPosition);
            }
        }
    }
}
