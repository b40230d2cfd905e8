/*
 * Holds a flat table of public int constants, one per name, with no methods or state, read
 * directly by callers. Each value is a compile-time constant, so Java copies it into every class
 * that reads it, and a changed value reaches those classes only when they are recompiled. Names
 * appear in ASCII order, where digits sort before uppercase, uppercase before underscore and
 * underscore before lowercase, and the values rise strictly in that same order.
 */
package unnamed;

public final class ViewIds2 {
  /**
   * Smallest value in the table, 2131296308; every later constant is larger, up to wrap_content at
   * 2131298855, a span of 2547.
   */
  public static final int accessibility_action_clickable_span = 2131296308;
  
  /**
   * The custom action numbers follow string order, not numeric order: _0 is 2131296309, _1 is
   * 2131296310, _10 is 2131296311 and _2 only 2131296321, so no id here equals a base plus its
   * suffix.
   */
  public static final int accessibility_custom_action_0 = 2131296309;
  
  public static final int accessibility_custom_action_1 = 2131296310;
  
  public static final int accessibility_custom_action_10 = 2131296311;
  
  public static final int accessibility_custom_action_11 = 2131296312;
  
  public static final int accessibility_custom_action_12 = 2131296313;
  
  public static final int accessibility_custom_action_13 = 2131296314;
  
  public static final int accessibility_custom_action_14 = 2131296315;
  
  public static final int accessibility_custom_action_15 = 2131296316;
  
  public static final int accessibility_custom_action_16 = 2131296317;
  
  public static final int accessibility_custom_action_17 = 2131296318;
  
  public static final int accessibility_custom_action_18 = 2131296319;
  
  public static final int accessibility_custom_action_19 = 2131296320;
  
  /**
   * Suffix 2 comes after 19 because the strings are compared character by character and '1' sorts
   * before '2'; _20 to _29 then follow at 2131296322 to 2131296331.
   */
  public static final int accessibility_custom_action_2 = 2131296321;
  
  public static final int accessibility_custom_action_20 = 2131296322;
  
  public static final int accessibility_custom_action_21 = 2131296323;
  
  public static final int accessibility_custom_action_22 = 2131296324;
  
  public static final int accessibility_custom_action_23 = 2131296325;
  
  public static final int accessibility_custom_action_24 = 2131296326;
  
  public static final int accessibility_custom_action_25 = 2131296327;
  
  public static final int accessibility_custom_action_26 = 2131296328;
  
  public static final int accessibility_custom_action_27 = 2131296329;
  
  public static final int accessibility_custom_action_28 = 2131296330;
  
  public static final int accessibility_custom_action_29 = 2131296331;
  
  /**
   * Same pattern again: _3 at 2131296332 is followed by _30 and _31, and the single-digit suffixes
   * 4 to 9 close the run at 2131296340.
   */
  public static final int accessibility_custom_action_3 = 2131296332;
  
  public static final int accessibility_custom_action_30 = 2131296333;
  
  public static final int accessibility_custom_action_31 = 2131296334;
  
  public static final int accessibility_custom_action_4 = 2131296335;
  
  public static final int accessibility_custom_action_5 = 2131296336;
  
  public static final int accessibility_custom_action_6 = 2131296337;
  
  public static final int accessibility_custom_action_7 = 2131296338;
  
  public static final int accessibility_custom_action_8 = 2131296339;
  
  public static final int accessibility_custom_action_9 = 2131296340;
  
  /**
   * The values skip a number here, 2131296340 to 2131296342, so adjacent names need not differ by
   * one.
   */
  public static final int action_bar = 2131296342;
  
  public static final int action_bar_activity_content = 2131296343;
  
  public static final int action_bar_container = 2131296344;
  
  public static final int action_bar_root = 2131296345;
  
  public static final int action_bar_spinner = 2131296346;
  
  public static final int action_bar_subtitle = 2131296347;
  
  public static final int action_bar_title = 2131296348;
  
  /**
   * A wider gap: action_bar_title is 2131296348 and action_container 2131296377, 29 apart, so no
   * offset between neighbours can be assumed.
   */
  public static final int action_container = 2131296377;
  
  public static final int action_context_bar = 2131296378;
  
  public static final int action_divider = 2131296383;
  
  public static final int action_image = 2131296387;
  
  public static final int action_menu_divider = 2131296393;
  
  public static final int action_menu_presenter = 2131296394;
  
  public static final int action_mode_bar = 2131296395;
  
  public static final int action_mode_bar_stub = 2131296396;
  
  public static final int action_mode_close_button = 2131296397;
  
  public static final int action_text = 2131296406;
  
  /**
   * actions sorts after action_text because underscore (95) precedes lowercase s (115) in ASCII;
   * its value, 2131296418, keeps the rising order.
   */
  public static final int actions = 2131296418;
  
  public static final int activity_chooser_view_content = 2131296419;
  
  public static final int add = 2131296432;
  
  public static final int alertTitle = 2131296444;
  
  public static final int async = 2131296463;
  
  public static final int blocking = 2131296526;
  
  public static final int bottom = 2131296527;
  
  public static final int buttonPanel = 2131296554;
  
  public static final int checkbox = 2131296564;
  
  public static final int checked = 2131296565;
  
  public static final int chronometer = 2131296571;
  
  public static final int content = 2131296581;
  
  public static final int contentPanel = 2131296582;
  
  public static final int custom = 2131296585;
  
  public static final int customPanel = 2131296586;
  
  public static final int decor_content_parent = 2131296593;
  
  public static final int default_activity_button = 2131296594;
  
  public static final int dialog_button = 2131296639;
  
  public static final int edit_query = 2131296721;
  
  public static final int end = 2131296722;
  
  public static final int expand_activities_button = 2131296727;
  
  public static final int expanded_menu = 2131296728;
  
  public static final int forever = 2131296768;
  
  public static final int fragment_container_view_tag = 2131296770;
  
  public static final int group_divider = 2131296781;
  
  public static final int home = 2131296789;
  
  public static final int icon = 2131296794;
  
  public static final int icon_frame = 2131296796;
  
  public static final int icon_group = 2131296797;
  
  public static final int image = 2131296802;
  
  public static final int info = 2131296805;
  
  public static final int italic = 2131296807;
  
  public static final int item_touch_helper_previous_elevation = 2131296808;
  
  public static final int left = 2131296815;
  
  public static final int line1 = 2131296817;
  
  public static final int line3 = 2131296819;
  
  /**
   * listMode precedes list_item since uppercase M (77) sorts before underscore (95); their values
   * 2131296822 and 2131296823 match that order.
   */
  public static final int listMode = 2131296822;
  
  public static final int list_item = 2131296823;
  
  public static final int message = 2131296894;
  
  /**
   * message at 2131296894 to multiply at 2131297105 is a jump of 211, so the values come in runs
   * with wide spaces between them.
   */
  public static final int multiply = 2131297105;
  
  public static final int none = 2131297110;
  
  public static final int normal = 2131297111;
  
  public static final int notification_background = 2131297113;
  
  /**
   * notification_background is 2131297113 but notification_main_column is 2131297198, 85 apart,
   * even though the two names are neighbours here.
   */
  public static final int notification_main_column = 2131297198;
  
  public static final int notification_main_column_container = 2131297199;
  
  public static final int off = 2131297222;
  
  public static final int on = 2131297223;
  
  public static final int parentPanel = 2131297294;
  
  public static final int progress_circular = 2131297496;
  
  public static final int progress_horizontal = 2131297497;
  
  public static final int radio = 2131297609;
  
  public static final int recycler_view = 2131297612;
  
  public static final int right = 2131297702;
  
  public static final int right_icon = 2131297703;
  
  public static final int right_side = 2131297704;
  
  public static final int screen = 2131297720;
  
  public static final int scrollIndicatorDown = 2131297722;
  
  public static final int scrollIndicatorUp = 2131297723;
  
  public static final int scrollView = 2131297724;
  
  /**
   * The search_ names form an unbroken run from 2131297726 to 2131297735, one value per name, and
   * seekbar, seekbar_value and select_dialog_listview continue it up to 2131297738.
   */
  public static final int search_badge = 2131297726;
  
  public static final int search_bar = 2131297727;
  
  public static final int search_button = 2131297728;
  
  public static final int search_close_btn = 2131297729;
  
  public static final int search_edit_frame = 2131297730;
  
  public static final int search_go_btn = 2131297731;
  
  public static final int search_mag_icon = 2131297732;
  
  public static final int search_plate = 2131297733;
  
  public static final int search_src_text = 2131297734;
  
  public static final int search_voice_btn = 2131297735;
  
  public static final int seekbar = 2131297736;
  
  public static final int seekbar_value = 2131297737;
  
  public static final int select_dialog_listview = 2131297738;
  
  public static final int shortcut = 2131297744;
  
  public static final int spacer = 2131297818;
  
  public static final int spinner = 2131297820;
  
  public static final int split_action_bar = 2131297822;
  
  public static final int src_atop = 2131297826;
  
  public static final int src_in = 2131297827;
  
  public static final int src_over = 2131297828;
  
  public static final int start = 2131297831;
  
  public static final int submenuarrow = 2131297915;
  
  public static final int submit_area = 2131297916;
  
  public static final int switchWidget = 2131297917;
  
  public static final int tabMode = 2131297918;
  
  /**
   * The tag_ names run from 2131297920 to 2131297929 but skip 2131297924 and 2131297926, so a tag
   * value cannot be found by counting from tag_accessibility_actions.
   */
  public static final int tag_accessibility_actions = 2131297920;
  
  public static final int tag_accessibility_clickable_spans = 2131297921;
  
  public static final int tag_accessibility_heading = 2131297922;
  
  public static final int tag_accessibility_pane_title = 2131297923;
  
  public static final int tag_screen_reader_focusable = 2131297925;
  
  public static final int tag_transition_group = 2131297927;
  
  public static final int tag_unhandled_key_event_manager = 2131297928;
  
  public static final int tag_unhandled_key_listeners = 2131297929;
  
  public static final int text = 2131297935;
  
  /**
   * text2 precedes textSpacerNoButtons because the digit 2 (50) sorts before uppercase S (83).
   */
  public static final int text2 = 2131297936;
  
  public static final int textSpacerNoButtons = 2131297938;
  
  public static final int textSpacerNoTitle = 2131297939;
  
  public static final int time = 2131297990;
  
  public static final int title = 2131298176;
  
  /**
   * titleDividerNoCustom comes before title_template since uppercase D sorts before underscore;
   * their values 2131298177 and 2131298180 follow suit.
   */
  public static final int titleDividerNoCustom = 2131298177;
  
  public static final int title_template = 2131298180;
  
  public static final int top = 2131298183;
  
  public static final int topPanel = 2131298184;
  
  /**
   * The largest jump in the table: topPanel is 2131298184 and unchecked 2131298730, 546 apart.
   */
  public static final int unchecked = 2131298730;
  
  public static final int uniform = 2131298731;
  
  public static final int up = 2131298733;
  
  public static final int visible_removing_fragment_view_tag = 2131298750;
  
  /**
   * Largest value and last name in ASCII order, so the name order and the value order end together
   * here.
   */
  public static final int wrap_content = 2131298855;
}
