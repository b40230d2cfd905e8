/*
 * Maps layout resource ids and root-view tags to binding objects. A layout id is first translated
 * through INTERNAL_LAYOUT_ID_LOOKUP into a small local id. The root view's tag must then match the
 * expected "layout/<name>_0" string before the matching binding class is constructed. getLayoutId
 * works in the reverse direction, from tag to layout id, and convertBrIdToString returns the name
 * for a binding variable id. All lookup tables are filled once in static initialisers and are only
 * read afterwards.
 */
package hu.selronia.mibandage;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.FragmentBatteryDetailsBinding;
import unnamed.FloatingActionsBinding;
import unnamed.FragmentMainBinding;
import unnamed.FragmentSettingsBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for an absent key, so 0 can mean
   * "layout not handled here".
   */
  private static final int LAYOUT_FRAGMENTBATTERYDETAILS = 1;
  private static final int LAYOUT_FRAGMENTDEVICESEARCHDIALOG = 2;
  private static final int LAYOUT_FRAGMENTMAIN = 3;
  private static final int LAYOUT_FRAGMENTMIBANDSETTINGTEXT = 4;
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);
  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_battery_details, LAYOUT_FRAGMENTBATTERYDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_device_search_dialog, LAYOUT_FRAGMENTDEVICESEARCHDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_main, LAYOUT_FRAGMENTMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_mi_band_setting_text, LAYOUT_FRAGMENTMIBANDSETTINGTEXT);
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.fragment_main maps to 3 and reaches the fragment_main case. Any layout
    // id not put in the table yields 0, and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is checked before the switch, so an untagged root fails with its own message
      // rather than as a mismatch reporting "Received: null".
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTBATTERYDETAILS: {
          // Calling equals on the literal also rejects a tag that is not a String. A mismatch
          // throws rather than returning null, so a root whose tag differs from its layout fails
          // loudly.
          if ("layout/fragment_battery_details_0".equals(tag)) {
            return new FragmentBatteryDetailsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_battery_details is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDEVICESEARCHDIALOG: {
          if ("layout/fragment_device_search_dialog_0".equals(tag)) {
            return new FloatingActionsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_device_search_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMAIN: {
          if ("layout/fragment_main_0".equals(tag)) {
            return new FragmentMainBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_main is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMIBANDSETTINGTEXT: {
          if ("layout/fragment_mi_band_setting_text_0".equals(tag)) {
            return new FragmentSettingsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_mi_band_setting_text is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty input returns null. Otherwise only the first view's tag is checked, and only
    // for presence; no branch builds a binding, so the result is null whenever nothing is thrown.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * The layout id for a root tag such as "layout/fragment_main_0", or 0 for an unknown tag.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // A tag absent from the map, such as one with a suffix other than _0, makes HashMap.get return
    // null, so the result is 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * The name of a binding variable id, or null for an id this app does not declare.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get yields null for an id not put in InnerBrLookup; id 0 is named "_all".
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single dependency added, which is the base adapters mapper from the
    // androidx data binding library.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Names of the binding variables by BR id: device and viewModel of fragment_mi_band_setting_text.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "device");
      sKeys.put(2, "viewModel");
    }
  }

  /**
   * Layout ids by the root tag each layout carries.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      sKeys.put("layout/fragment_battery_details_0", R.layout.fragment_battery_details);
      sKeys.put("layout/fragment_device_search_dialog_0", R.layout.fragment_device_search_dialog);
      sKeys.put("layout/fragment_main_0", R.layout.fragment_main);
      sKeys.put("layout/fragment_mi_band_setting_text_0", R.layout.fragment_mi_band_setting_text);
    }
  }
}
