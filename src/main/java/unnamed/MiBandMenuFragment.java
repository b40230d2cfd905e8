/*
 * Shows a device's menu and shortcut lists as RecyclerViews and lets the user edit them. Edits are
 * saved to settings as comma-joined keys, and each saved change is announced by an intent sent to
 * the app's service. onCreate reads bandType, onActivityCreated builds the views and adapters that
 * bandType's ordinal calls for, and onStart refreshes the two edit flags and rebinds. Each list
 * section pairs an in-use adapter with an available adapter that reach each other through the
 * fragment's fields, so moving a key removes it from one list and inserts it into the other. For
 * two ordinals, a single toggle list writes the shortcut setting directly instead.
 */
package unnamed;

import android.animation.StateListAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandIntentService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class MiBandMenuFragment extends BaseFragment {

    public int themeId;
    /**
     * Drag callback for the in-use shortcut list. It is set only for ordinals 6, 7, 12 and 13.
     */
    public MenuDragCallback shortcutTouchCallback;
    public MenuListAdapter menuAdapter;
    /**
     * In-use shortcut adapter, created only for ordinals 6, 7, 12 and 13. Otherwise it stays null,
     * and refreshState and the add-button path rely on that.
     */
    public MenuListAdapter shortcutAdapter;
    public RecyclerView menuRecycler;
    public RecyclerView shortcutRecycler;
    public RecyclerView availableRecycler;
    public RecyclerView availableShortcutRecycler;
    /**
     * Toggle-style shortcut adapter, created only for ordinals 10 and 11. It is used there in
     * place of the shortcutAdapter and availableShortcutAdapter pair.
     */
    public ShortcutListAdapter shortcutListAdapter;
    public MenuListAdapter availableAdapter;
    public MenuListAdapter availableShortcutAdapter;
    public MenuDragCallback menuTouchCallback;


    public View menuTitle;
    public View shortcutTitle;
    public View menuDivider;
    public View shortcutDivider;
    public View availableShortcutTitle;
    public View availableShortcutDivider;
    /**
     * Set in onCreate from the fragment arguments. Every switch in onActivityCreated and
     * onBindViewHolder calls ordinal() on it, so it must be non-null before the view is built.
     */
    public DeviceModel bandType;
    /**
     * menuEnabled and shortcutEnabled are refreshed from settings in refreshState. Binding enables
     * a row's controls only when menuEnabled is false and shortcutEnabled is true.
     */
    public boolean menuEnabled;
    public boolean shortcutEnabled;

    /**
     * Maps a list key to the icon resource id shown on its row. Any key not listed returns 0, and
     * callers then skip setImageResource. A null name throws NullPointerException, because a
     * switch on a String dereferences it.
     */
    public static int iconForName(final String name) {
        int value;
        switch (name) {
            case "BATTERY":
                value = 2131230973;
                break;
            case "STATUS":
            // STATUS and STEP share one icon.
            case "STEP":
                value = 2131231321;
                break;
            case "HEART_RATE":
                value = 2131231202;
                break;
            case "ACTIVITY":
                value = 2131230934;
                break;
            case "ALARM":
                value = 2131230950;
                break;
            case "NOTIFICATION":
                value = 2131231158;
                break;
            case "MUSIC":
                value = 2131231152;
                break;
            case "REMINDER":
                value = 2131231212;
                break;
            case "STOPWATCH":
                value = 2131231309;
                break;
            case "CLOCK":
                value = 2131230884;
                break;
            case "WORLD_CLOCK":
                value = 2131231375;
                break;
            case "WORKOUT":
                value = 2131231378;
                break;
            case "TIMER":
                value = 2131230958;
                break;
            case "CYCLES":
                value = 2131231045;
                break;
            case "ALIPAY":
                value = 2131231093;
                break;
            case "NFC":
                value = 2131231156;
                break;
            case "MORE":
                value = 2131231145;
                break;
            case "FIND_PHONE":
                value = 2131231190;
                break;
            case "STRESS":
                value = 2131231257;
                break;
            case "SPO2":
                value = 2131230982;
                break;
            case "PAI":
                value = 2131231186;
                break;
            case "COMPASS":
                value = 2131231008;
                break;
            case "BREATHING":
                value = 2131231002;
                break;
            case "DND":
                value = 2131231250;
                break;
            case "CALORIE":
                value = 2131231319;
                break;
            case "PHOTO":
                value = 2131230998;
                break;
            case "SETTINGS":
                value = 2131231005;
                break;
            case "DISTANCE":
                value = 2131231320;
                break;
            case "WEATHER":
                value = 2131231351;
                break;
            case "SILENT":
                value = 2131231018;
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    /**
     * Every add, remove or drag that changes a saved list ends here, so the service hears about
     * each change once the settings are written.
     */
    public static void sendMenuIntent(final MiBandMenuFragment miBandMenuFragment) {
        Intent intent = new Intent("hu.selronia.mibandage.action.MI_BAND_DISPLAY_MENU_AND_SHORTCUT");
        // The target class name is built from the context's package name plus a fixed suffix. This
        // makes the intent explicit to that service class in this package.
        intent.setClassName(miBandMenuFragment.getContext().getPackageName(), miBandMenuFragment.getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(miBandMenuFragment.getContext(), intent, false);
    }

    /**
     * Builds the menu section on every call, then adds one of two shortcut layouts depending on
     * bandType's ordinal. All views are looked up in getView(), so this must run after
     * onCreateView has inflated the layout.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        menuRecycler = getView().findViewById(2131296995);
        menuTitle = getView().findViewById(2131296990);
        menuDivider = getView().findViewById(2131296992);
        availableRecycler = getView().findViewById(2131296991);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        menuRecycler.setLayoutManager(layoutManager);

        final RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        menuRecycler.setItemAnimator(itemAnimator);

        final DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(menuRecycler.getContext(),
                layoutManager.getOrientation());
        menuRecycler.addItemDecoration(mDividerItemDecoration);
        menuRecycler.setItemViewCacheSize(12);

        // The in-use menu list passes inUse=true, so its constructor fills items from the saved
        // menu and leaves the visibility of the given views alone.
        menuAdapter = new MenuListAdapter(this, menuTitle, menuDivider, availableRecycler, true, true);
        menuAdapter.setHasStableIds(false);
        menuRecycler.setAdapter(menuAdapter);

        // Drag reordering of the in-use menu is attached only for ordinals 3 through 18. For other
        // ordinals menuTouchCallback stays null and rows can only be moved with the add and remove
        // buttons.
        switch (bandType.ordinal()) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18: {
                menuTouchCallback = new MenuTouchCallback(menuAdapter);
                new ItemTouchHelper(menuTouchCallback)
                    .attachToRecyclerView(menuRecycler);
                break;
            }
            default:
                break;
        }

        final LinearLayoutManager layoutManager2 = new LinearLayoutManager(getActivity());
        availableRecycler.setLayoutManager(layoutManager2);

        final RecyclerView.ItemAnimator itemAnimator2 = new DefaultItemAnimator();
        availableRecycler.setItemAnimator(itemAnimator2);

        final DividerItemDecoration mDividerItemDecoration2 = new DividerItemDecoration(availableRecycler.getContext(),
                layoutManager2.getOrientation());
        availableRecycler.addItemDecoration(mDividerItemDecoration2);
        availableRecycler.setItemViewCacheSize(20);

        // The available menu list passes inUse=false. Its constructor lists the default keys not
        // already in use, and it hides the given title, divider and recycler when none are left.
        availableAdapter = new MenuListAdapter(this, menuTitle, menuDivider, availableRecycler, true, false);
        availableAdapter.setHasStableIds(false);
        availableRecycler.setAdapter(availableAdapter);

        // Ordinals 10 and 11 get a single toggle list of all default shortcuts. Ordinals 6, 7, 12
        // and 13 get an in-use and an available shortcut pair like the menu section. Every other
        // ordinal shows no shortcut section.
        switch (bandType.ordinal()) {
            case 10:
            case 11: {
                shortcutRecycler = getView().findViewById(2131297013);
                shortcutTitle = getView().findViewById(2131297012);
                shortcutDivider = getView().findViewById(2131297014);
                shortcutRecycler = getView().findViewById(2131297013);

                final LinearLayoutManager layoutManager3 = new LinearLayoutManager(getActivity());
                shortcutRecycler.setLayoutManager(layoutManager3);

                final RecyclerView.ItemAnimator itemAnimator3 = new DefaultItemAnimator();
                shortcutRecycler.setItemAnimator(itemAnimator3);

                final DividerItemDecoration mDividerItemDecoration3 = new DividerItemDecoration(shortcutRecycler.getContext(),
                        layoutManager3.getOrientation());
                shortcutRecycler.addItemDecoration(mDividerItemDecoration3);
                shortcutRecycler.setItemViewCacheSize(2);

                // ShortcutListAdapter ignores its boolean argument. Its rows always list every
                // default shortcut and only swap the add and remove buttons.
                shortcutListAdapter = new ShortcutListAdapter(this, true);
                shortcutListAdapter.setHasStableIds(false);
                shortcutRecycler.setAdapter(shortcutListAdapter);


                shortcutTitle.setVisibility(View.VISIBLE);
                shortcutDivider.setVisibility(View.VISIBLE);
                shortcutRecycler.setVisibility(View.VISIBLE);
                break;
            }
            // Here the shortcut pair mirrors the menu pair. The in-use adapter is given the
            // available section's title, divider and recycler, so removing a shortcut can make
            // that section visible again.
            case 6:
            case 7:
            case 12:
            case 13: {
                shortcutRecycler = getView().findViewById(2131297013);
                shortcutTitle = getView().findViewById(2131297012);
                shortcutDivider = getView().findViewById(2131297014);
                shortcutRecycler = getView().findViewById(2131297013);

                availableShortcutTitle = getView().findViewById(2131297009);
                availableShortcutDivider = getView().findViewById(2131297011);
                availableShortcutRecycler = getView().findViewById(2131297010);

                final LinearLayoutManager layoutManager3 = new LinearLayoutManager(getActivity());
                shortcutRecycler.setLayoutManager(layoutManager3);

                final RecyclerView.ItemAnimator itemAnimator3 = new DefaultItemAnimator();
                shortcutRecycler.setItemAnimator(itemAnimator3);

                final DividerItemDecoration mDividerItemDecoration3 = new DividerItemDecoration(shortcutRecycler.getContext(),
                        layoutManager3.getOrientation());
                shortcutRecycler.addItemDecoration(mDividerItemDecoration3);
                shortcutRecycler.setItemViewCacheSize(20);

                // The shortcut adapter is created before availableShortcutAdapter, but both exist
                // before any click can reach onClick. onClick dereferences the other adapter of
                // the pair through the fragment.
                shortcutAdapter = new MenuListAdapter(this, availableShortcutTitle, availableShortcutDivider, availableShortcutRecycler, false, true);
                shortcutAdapter.setHasStableIds(false);
                shortcutRecycler.setAdapter(shortcutAdapter);

                shortcutTitle.setVisibility(View.VISIBLE);
                shortcutDivider.setVisibility(View.VISIBLE);
                shortcutRecycler.setVisibility(View.VISIBLE);

                // Unlike the menu, drag reordering of shortcuts is not limited by a further
                // ordinal check beyond this case group.
                shortcutTouchCallback = new MenuTouchCallback(shortcutAdapter);
                new ItemTouchHelper(shortcutTouchCallback)
                    .attachToRecyclerView(shortcutRecycler);

                final LinearLayoutManager layoutManager4 = new LinearLayoutManager(getActivity());
                availableShortcutRecycler.setLayoutManager(layoutManager4);

                final RecyclerView.ItemAnimator itemAnimator4 = new DefaultItemAnimator();
                availableShortcutRecycler.setItemAnimator(itemAnimator4);

                final DividerItemDecoration mDividerItemDecoration4 = new DividerItemDecoration(availableShortcutRecycler.getContext(),
                        layoutManager2.getOrientation());
                availableShortcutRecycler.addItemDecoration(mDividerItemDecoration4);
                availableShortcutRecycler.setItemViewCacheSize(12);

                // The available shortcut adapter hides the available-shortcut views itself when
                // every default shortcut is already in use.
                availableShortcutAdapter = new MenuListAdapter(this, availableShortcutTitle, availableShortcutDivider, availableShortcutRecycler, false, false);
                availableShortcutAdapter.setHasStableIds(false);
                availableShortcutRecycler.setAdapter(availableShortcutAdapter);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If the fragment has no arguments, bandType stays null, and onActivityCreated cannot
            // proceed.
            bandType = (DeviceModel) getArguments().getSerializable("hu.selronia.mibandage.extra.MI_BAND_TYPE");
        }
        themeId = UiUtils.getAccentColor(getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(2131493004, container, false);
        return rootView;
    }

    /**
     * Only the menu adapter has its fragment reference cleared and its list emptied. The shortcut
     * and available adapters and their views keep their references.
     */
    @Override
    public void onDestroy() {
        bandType = null;
        if (menuAdapter != null) {
            menuAdapter.fragmentRef = null;
            menuAdapter.items.clear();
            menuAdapter.items = null;
            menuAdapter = null;
        }
        menuRecycler = null;
        availableRecycler = null;
        menuTouchCallback = null;
        menuTitle = null;
        menuDivider = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * onStart runs after onActivityCreated, so the adapters used by refreshState already exist
     * here.
     */
    @Override
    public void onStart() {
        super.onStart();
        refreshState(true);
    }

    /**
     * Re-reads the two edit flags and rebinds every adapter that exists, so row buttons switch
     * between enabled and disabled. When refreshList is false, or getSettings() returns null,
     * nothing changes.
     */
    public void refreshState(boolean refreshList) {
        if (getSettings() != null && refreshList) {
            menuEnabled = getSettings().isMiFitAuth();
            shortcutEnabled = getSettings().getAuthAuthenticated();
            // menuAdapter and availableAdapter are not null-checked because onActivityCreated
            // always creates them. The shortcut adapters depend on the ordinal and so are checked.
            menuAdapter.notifyDataSetChanged();
            availableAdapter.notifyDataSetChanged();
            if (shortcutAdapter != null) {
                shortcutAdapter.notifyDataSetChanged();
            }
            if (availableShortcutAdapter != null) {
                availableShortcutAdapter.notifyDataSetChanged();
            }
            if (shortcutListAdapter != null) {
                shortcutListAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Finishes a drag on an in-use list. When a row is released, the new order is saved and the
     * service is notified.
     */
    public class MenuTouchCallback extends MenuDragCallback {
        public final MenuListAdapter adapter;

        public MenuTouchCallback(final MenuListAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Undoes the lift effect that ItemTouchHelper applied during the drag, then persists the
         * list. The saved elevation is restored before the tag is cleared, otherwise it would be
         * lost.
         */
        @Override
        public void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
            final View itemView = viewHolder.itemView;

            // ItemTouchHelper stores the row's elevation from before the drag under this tag id.
            // The code reads that value back from the same key.
            final int elevationTag = androidx.recyclerview.R.id.item_touch_helper_previous_elevation;
            final Object tag = itemView.getTag(elevationTag);
            if (tag instanceof Float) {
                final float elevation = (Float) tag;
                itemView.setElevation(elevation);
            }
            itemView.setTag(elevationTag, null);

            // Both translations are zeroed so a recycled row does not keep the drag offset.
            itemView.setTranslationX(0F);
            itemView.setTranslationY(0F);


            // Saving happens only for this adapter's own view holders. The adapter's items list
            // already holds the dragged order, because the list order is what saveItems writes.
            if (viewHolder instanceof MenuListAdapter.MenuViewHolder) {
                final MenuListAdapter.MenuViewHolder itemViewHolder = (MenuListAdapter.MenuViewHolder) viewHolder;
                itemViewHolder.itemView.setSelected(false);
                itemViewHolder.itemView.setTranslationZ(0F);
                adapter.saveItems();
                sendMenuIntent(adapter.fragmentRef.get());
            }
        }
    }

    /**
     * Backs one of four lists: the in-use or available menu, or the in-use or available shortcuts,
     * chosen by isMenu and inUse. The lists on each side share saved state through settings and
     * reach their partner adapter through the fragment's fields.
     */
    public static class MenuListAdapter extends RecyclerView.Adapter {
        /**
         * The keys shown, in display order. For in-use lists this order is what saveItems writes
         * out.
         */
        public List<String> items = new ArrayList<>();
        /**
         * Weak references to the fragment and views. Each use calls get() without a null check, so
         * they are expected to outlive the adapter's use.
         */
        public WeakReference<MiBandMenuFragment> fragmentRef;
        public WeakReference<View> titleRef;
        public WeakReference<View> dividerRef;
        public WeakReference<RecyclerView> recyclerRef;
        public boolean isMenu;
        /**
         * True for lists backed by saved settings, which show remove buttons. False for lists
         * derived as the defaults minus what is in use, which show add buttons.
         */
        public boolean inUse;
        /**
         * The default key order for this band. It serves as the full catalogue for the available
         * list and as the ordering reference for insertItem.
         */
        public String[] selectedKeys;
        /**
         * labels and keys are parallel resource arrays: a key at index i is shown as the label at
         * the same index. A key with no match is shown as-is.
         */
        public String[] labels;
        public String[] keys;

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Fills items either from the saved list or from the defaults not in use, after first
         * removing NFC for three models when the NFC preference is off.
         */
        public MenuListAdapter(final MiBandMenuFragment fragment, final View title, final View divider, final RecyclerView recycler,
                        final boolean menu, final boolean isInUse) {
            fragmentRef = new WeakReference<>(fragment);
            titleRef = new WeakReference<>(title);
            dividerRef = new WeakReference<>(divider);
            recyclerRef = new WeakReference<>(recycler);
            isMenu = menu;
            inUse = isInUse;
            labels = fragment.getResources().getStringArray(2130903080);
            keys = fragment.getResources().getStringArray(2130903081);
            String[] inUseArrayString;
            // The menu and shortcut branches differ only in which default string and which saved
            // array they read.
            if (menu) {
                selectedKeys = fragment.getSettings().getDefaultMenu(fragment.bandType).split(",");
                inUseArrayString = fragment.getSettings().getMenuItems(fragment.bandType);
            } else {
                selectedKeys = fragment.getSettings().getDefaultShortcut(fragment.bandType).split(",");
                inUseArrayString = fragment.getSettings().getShortcuts(fragment.bandType);
            }
            // For MI_BAND_3, MI_BAND_3I and MI_BAND_4 with pref_mi_band_nfc off (false by
            // default), NFC is filtered out of the in-use keys.
            if ((fragment.bandType == DeviceModel.MI_BAND_3 || fragment.bandType == DeviceModel.MI_BAND_3I || fragment.bandType == DeviceModel.MI_BAND_4)
                    && !fragment.getSharedPrefs().getBoolean("pref_mi_band_nfc", false)) {
                // The last default key is dropped by position rather than by value. For example,
                // four defaults become the first three.
                selectedKeys = Arrays.copyOf(selectedKeys, selectedKeys.length - 1);
                final ArrayList<String> elements = new ArrayList<>(inUseArrayString.length);
                for (final String s : inUseArrayString) {
                    if (!s.equals("NFC")) {
                        elements.add(s);
                    }
                }
                // Rebuilds the in-use array without any "NFC" entries. With [CLOCK, NFC, MORE] it
                // becomes [CLOCK, MORE].
                inUseArrayString = elements.toArray(new String[elements.size()]);
            }
            if (inUse) {
                items.addAll(Arrays.asList(inUseArrayString));
            } else {
                // Nested scan: each default key is kept only if no in-use key equals it. Defaults
                // [A,B,C] with in-use [B] give items [A,C], in default order.
                for (final String key : selectedKeys) {
                    boolean found = false;
                    for (final String inUseKey : inUseArrayString) {
                        if (inUseKey.equals(key)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        items.add(key);
                    }
                }
                // An empty available list hides its whole section, and a non-empty one shows it.
                // The remove and add clicks later update this again.
                if (items.size() == 0) {
                    title.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    recycler.setVisibility(View.GONE);
                } else {
                    title.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    recycler.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final MenuViewHolder viewHolder = (MenuViewHolder) holder;
            final MiBandMenuFragment fragment = fragmentRef.get();
            // A return of 0 from iconForName skips setImageResource, so the handle keeps whatever
            // image it already had.
            int imageResource = MiBandMenuFragment.iconForName(items.get(position));
            if (imageResource > 0) {
                viewHolder.handle.setImageResource(imageResource);
            }
            // Translates the key to its label by a linear search over keys. If nothing matches,
            // the raw key is displayed.
            String label = items.get(position);
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(label)) {
                    label = labels[i];
                    break;
                }

            }
            viewHolder.label.setText(label);

            // In-use rows show the icon and remove button and get back the background and animator
            // captured in the holder. Available rows show only the add button.
            if (inUse) {
                // The CLOCK row in an in-use list has no visible buttons, so it cannot be removed
                // with the button path.
                if (items.get(position).equals("CLOCK")) {
                    viewHolder.icon.setVisibility(View.INVISIBLE);
                    viewHolder.removeButton.setVisibility(View.INVISIBLE);
                    viewHolder.addButton.setVisibility(View.INVISIBLE);
                    viewHolder.itemView.setBackground(null);
                    viewHolder.itemView.setStateListAnimator(null);
                } else {
                    viewHolder.removeButton.setVisibility(View.VISIBLE);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                    viewHolder.itemView.setBackground(viewHolder.background);
                    viewHolder.itemView.setStateListAnimator(viewHolder.animator);
                }
            } else {
                viewHolder.icon.setVisibility(View.INVISIBLE);
                viewHolder.removeButton.setVisibility(View.GONE);
                viewHolder.addButton.setVisibility(View.VISIBLE);
                viewHolder.itemView.setBackground(null);
                viewHolder.itemView.setStateListAnimator(null);
            }

            // Runs after the branch above, so for ordinals 0 to 2 it overrides it. The icon is
            // hidden and no background or press animator is set, whichever list this is.
            switch (fragment.bandType.ordinal()) {
                case 0:
                case 1:
                case 2:
                    viewHolder.icon.setVisibility(View.GONE);
                    viewHolder.itemView.setBackground(null);
                    viewHolder.itemView.setStateListAnimator(null);
                    break;
            }

            // The result is true only when menuEnabled is false and shortcutEnabled is true. For
            // example, false/false is equal and so disabled, and true/anything is disabled.
            boolean enableChanges = true;
            if (fragment.menuEnabled || fragment.menuEnabled == fragment.shortcutEnabled) {
                enableChanges = false;
            }

            if (enableChanges) {
                viewHolder.itemView.setEnabled(true);
                viewHolder.removeButton.setEnabled(true);
                viewHolder.addButton.setEnabled(true);
            } else {
                viewHolder.itemView.setEnabled(false);
                viewHolder.removeButton.setEnabled(false);
                viewHolder.addButton.setEnabled(false);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutUtils.inflate(parent, 2131493153, parent, false);
            return new MenuViewHolder(view);
        }

        /**
         * Inserts a key returned from the other list at the place its default order implies.
         * Otherwise the key is appended.
         */
        public final void insertItem(final String key) {
            // Add at its old position.
            int oldPosition = -1;
            // First oldPosition is set to the key's index in selectedKeys, or -1 if the key is not
            // a default.
            for (int i = 0, selectedKeysLength = selectedKeys.length; i < selectedKeysLength; i++) {
                String selectedKey = selectedKeys[i];
                if (selectedKey.equals(key)) {
                    oldPosition = i;
                    break;
                }
            }
            boolean added = false;
            // Finds the first current item that comes after the key in default order and reuses
            // oldPosition as that item's list index. Defaults [A,B,C,D], items [A,D], key C: C has
            // index 2, and D (index 3) is the first later item, at position 1, so the result is
            // [A,C,D].
            for (int j = 0, itemsSize = items.size(); j < itemsSize; j++) {
                String s = items.get(j);
                int itemPosition = -1;
                for (int i = 0, selectedKeysLength = selectedKeys.length; i < selectedKeysLength; i++) {
                    String selectedKey = selectedKeys[i];
                    if (selectedKey.equals(s)) {
                        itemPosition = i;
                        break;
                    }
                }
                if (oldPosition < itemPosition) {
                    oldPosition = j;
                    break;
                }
            }
            // The bounds check keeps add(index) within 0..size. An empty items list falls through
            // to the append below.
            if (oldPosition > -1 && oldPosition < items.size()) {
                items.add(oldPosition, key);
                notifyItemInserted(oldPosition);
                added = true;
            }
            if (!added) {
                items.add(key);
                notifyItemInserted(items.size() - 1);
            }
        }

        /**
         * Writes the in-use list as comma-joined keys. Available lists are never saved, because
         * they are always derived from the defaults and the saved list.
         */
        public final void saveItems() {
            if (inUse) {
                String value = items.toString();
                // List.toString gives "[A, B]". Stripping the brackets and every space gives
                // "A,B", and an empty list gives "".
                value = value.substring(1, value.length() - 1).replaceAll(" ", "");
                if (isMenu) {
                    fragmentRef.get().getSettings().setString("pref_mi_band_menu", value);
                } else {
                    fragmentRef.get().getSettings().setString("pref_mi_band_shortcut", value);
                }
            }
        }

        /**
         * Holds one row. Both buttons route to onClick, and the outer adapter decides what a click
         * does.
         */
        public class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public AppCompatImageView icon;
            public AppCompatImageView handle;
            public MaterialTextView label;
            public AppCompatImageButton removeButton;
            public AppCompatImageButton addButton;
            private Drawable background;
            private StateListAnimator animator;

            public MenuViewHolder(final View convertView) {
                super(convertView);
                UiUtils.prepareItemView(convertView);
                // The original background and animator are captured once here so that
                // onBindViewHolder can restore them after it has cleared them for other rows.
                background = convertView.getBackground();
                animator = convertView.getStateListAnimator();
                icon = convertView.findViewById(2131297710);
                handle = convertView.findViewById(2131297709);
                label = convertView.findViewById(2131297712);
                removeButton = convertView.findViewById(2131297708);
                addButton = convertView.findViewById(2131297707);
                removeButton.setOnClickListener(this);
                addButton.setOnClickListener(this);
            }

            /**
             * Moves a key between the two adapters of a pair. The adapter the click came from
             * removes the key, and the partner adapter inserts it. Each path ends by notifying the
             * service.
             */
            @Override
            public void onClick(final View view) {
                switch (view.getId()) {
                    // Add click: valid only on an available list. The key goes to the in-use
                    // adapter for the same section, which then saves.
                    case 2131297707: {
                        // getAdapterPosition() returns -1 (NO_POSITION) while the row is being
                        // removed or rebound, so such clicks are ignored.
                        if (getAdapterPosition() > -1) {
                            MenuListAdapter adapter = MenuListAdapter.this;
                            final int position = getAdapterPosition();
                            if (!adapter.inUse) {
                                // notifyItemRangeRemoved must follow the removal so the
                                // RecyclerView matches the shortened list.
                                final String key = adapter.items.remove(position);
                                adapter.notifyItemRangeRemoved(position, 1);
                                // For the shortcut side this uses shortcutAdapter, which exists
                                // only for ordinals 6, 7, 12 and 13.
                                if (adapter.isMenu) {
                                    adapter.fragmentRef.get().menuAdapter.insertItem(key);
                                } else {
                                    adapter.fragmentRef.get().shortcutAdapter.insertItem(key);
                                }
                                // Saving happens on the in-use adapter after insertItem, so the
                                // stored string includes the new key in its position.
                                if (adapter.isMenu) {
                                    adapter.fragmentRef.get().menuAdapter.saveItems();
                                } else {
                                    adapter.fragmentRef.get().shortcutAdapter.saveItems();
                                }

                                // Taking the last key from the available list hides that section.
                                if (adapter.items.size() == 0) {
                                    adapter.titleRef.get().setVisibility(View.GONE);
                                    adapter.dividerRef.get().setVisibility(View.GONE);
                                    adapter.recyclerRef.get().setVisibility(View.GONE);
                                }
                                sendMenuIntent(adapter.fragmentRef.get());
                            }
                        }
                        break;
                    }
                    // Remove click: valid only on an in-use list. It saves first, then returns the
                    // key to the partner available adapter.
                    case 2131297708: {
                        if (getAdapterPosition() > -1) {
                            MenuListAdapter adapter = MenuListAdapter.this;
                            final int position = getAdapterPosition();
                            if (adapter.inUse) {
                                // Remove slot.
                                final String key = adapter.items.remove(position);
                                // saveItems runs before the key moves on, so the stored value no
                                // longer contains it.
                                adapter.notifyItemRangeRemoved(position, 1);
                                adapter.saveItems();

                                if (adapter.isMenu) {
                                    adapter.fragmentRef.get().availableAdapter.insertItem(key);
                                } else {
                                    adapter.fragmentRef.get().availableShortcutAdapter.insertItem(key);
                                }

                                // After a removal the in-use list is shorter than the defaults, so
                                // the available section given to this adapter is made visible
                                // again.
                                if (adapter.items.size() != adapter.selectedKeys.length) {
                                    adapter.titleRef.get().setVisibility(View.VISIBLE);
                                    adapter.dividerRef.get().setVisibility(View.VISIBLE);
                                    adapter.recyclerRef.get().setVisibility(View.VISIBLE);
                                }

                                sendMenuIntent(adapter.fragmentRef.get());
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Toggle list for ordinals 10 and 11. It always lists every default shortcut and reads the
     * saved shortcut array on each bind to decide whether a row shows add or remove.
     */
    public static class ShortcutListAdapter extends RecyclerView.Adapter {
        public List<String> items = new ArrayList<>();
        public WeakReference<MiBandMenuFragment> fragmentRef;
        public String[] selectedShortcuts;
        public String[] labels;
        public String[] keys;

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * items is fixed to the default shortcuts and never changes afterward. Toggling only
         * rewrites the setting and rebinds a row.
         */
        public ShortcutListAdapter(final MiBandMenuFragment fragment, final boolean isInUse) {
            fragmentRef = new WeakReference<>(fragment);
            labels = fragment.getResources().getStringArray(2130903080);
            keys = fragment.getResources().getStringArray(2130903081);
            selectedShortcuts = fragment.getSettings().getDefaultShortcut(fragment.bandType).split(",");
            items.addAll(Arrays.asList(selectedShortcuts));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final ShortcutViewHolder viewHolder = (ShortcutViewHolder) holder;
            // Settings are read again for every bound row rather than cached, so a rebind after a
            // click sees the value just written.
            final String[] inUseKeys = fragmentRef.get().getSettings().getShortcuts(fragmentRef.get().bandType);
            final MiBandMenuFragment fragment = fragmentRef.get();

            final String key = items.get(position);
            final int imageResource = MiBandMenuFragment.iconForName(key);
            if (imageResource > 0) {
                viewHolder.icon.setImageResource(imageResource);
            }
            String label = key;
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(label)) {
                    label = labels[i];
                    break;
                }
            }
            viewHolder.label.setText(label);

            // Display remove button only.
            boolean inUse = false;
            // A row counts as in use when its key appears in the saved shortcuts.
            for (final String inUseKey : inUseKeys) {
                if (inUseKey.equals(key)) {
                    inUse = true;
                    break;
                }
            }
            if (inUse) {
                viewHolder.removeButton.setVisibility(View.VISIBLE);
                viewHolder.addButton.setVisibility(View.GONE);
            } else {
                viewHolder.removeButton.setVisibility(View.GONE);
                viewHolder.addButton.setVisibility(View.VISIBLE);
            }

            // Same rule as the menu adapter: controls are enabled only with menuEnabled false and
            // shortcutEnabled true.
            boolean enableChanges = true;
            if (fragment.menuEnabled || !fragment.shortcutEnabled) {
                enableChanges = false;
            }

            if (enableChanges) {
                viewHolder.itemView.setEnabled(true);
                viewHolder.removeButton.setEnabled(true);
                viewHolder.addButton.setEnabled(true);
            } else {
                viewHolder.itemView.setEnabled(false);
                viewHolder.removeButton.setEnabled(false);
                viewHolder.addButton.setEnabled(false);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutUtils.inflate(parent, 2131493154, parent, false);
            return new ShortcutViewHolder(view);
        }

        /**
         * Row holder for the toggle list. Its add and remove clicks both rewrite
         * pref_mi_band_shortcut from the currently saved array.
         */
        public class ShortcutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public AppCompatImageView icon;
            public MaterialTextView label;
            public AppCompatImageButton removeButton;
            public AppCompatImageButton addButton;

            public ShortcutViewHolder(final View convertView) {
                super(convertView);
                final AppCompatImageView handle = convertView.findViewById(2131297710);
                icon = convertView.findViewById(2131297709);
                label = convertView.findViewById(2131297712);
                removeButton = convertView.findViewById(2131297714);
                addButton = convertView.findViewById(2131297713);
                removeButton.setOnClickListener(this);
                addButton.setOnClickListener(this);
            }

            @Override
            public void onClick(final View view) {
                switch (view.getId()) {
                    // Add click: appends the row's key to the saved shortcuts unless it is already
                    // there, so repeated taps do not create duplicates.
                    case 2131297713: {
                        if (getAdapterPosition() > -1) {
                            final String key = items.get(getAdapterPosition());
                            final String[] inUseKeys = fragmentRef.get().getSettings().getShortcuts(fragmentRef.get().bandType);
                            final ArrayList<String> elements = new ArrayList<>(Arrays.asList(inUseKeys));
                            if (!elements.contains(key)) {
                                elements.add(key);
                            }
                            // Joined the same way as saveItems: [A, B] becomes "A,B".
                            String value = elements.toString();
                            value = value.substring(1, value.length() - 1).replaceAll(" ", "");
                            fragmentRef.get().getSettings().setString("pref_mi_band_shortcut", value);
                            ShortcutListAdapter.this.notifyItemChanged(getAdapterPosition());
                            sendMenuIntent(fragmentRef.get());
                        }
                        break;
                    }
                    // Remove click: drops the first matching key from the saved list. A key that
                    // is not present leaves the list unchanged.
                    case 2131297714: {
                        if (getAdapterPosition() > -1) {
                            final String key = items.get(getAdapterPosition());
                            final String[] inUseKeys = fragmentRef.get().getSettings().getShortcuts(fragmentRef.get().bandType);
                            final ArrayList<String> elements = new ArrayList<>(Arrays.asList(inUseKeys));
                            elements.remove(key);
                            String value = elements.toString();
                            value = value.substring(1, value.length() - 1).replaceAll(" ", "");
                            fragmentRef.get().getSettings().setString("pref_mi_band_shortcut", value);
                            // Rebinding the row rereads the setting, which swaps its add and
                            // remove buttons.
                            ShortcutListAdapter.this.notifyItemChanged(getAdapterPosition());
                            sendMenuIntent(fragmentRef.get());
                        }
                        break;
                    }
                }
            }
        }
    }
}
