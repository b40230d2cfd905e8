package unnamed;

import com.google.android.material.tabs.TabLayout;

public final class TabTitleProvider implements q10.b {
    public static final TabTitleProvider INSTANCE = new TabTitleProvider();

    // Sets each tab's title string resource by its position.
    @Override
    public final void a(TabLayout.Tab tab, int position) {
        // Positions 0 to 5 map to fixed string resources, not in numeric order. Any other position
        // leaves the tab's title unset.
        switch (position) {
            case 0:
                tab.a(2131821255);
                break;
            case 1:
                tab.a(2131821260);
                break;
            case 2:
                tab.a(2131821256);
                break;
            case 3:
                tab.a(2131821257);
                break;
            case 4:
                tab.a(2131821259);
                break;
            case 5:
                tab.a(2131821258);
                break;
        }
    }
}
