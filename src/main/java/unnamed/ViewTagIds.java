/*
 * Holds int identifier constants, listed alphabetically by name, with values that rise in the same
 * order and skip some numbers. The class has no behaviour; callers read the static fields
 * directly. All but two are compile-time constants that Java inlines into every class reading
 * them, so a changed value reaches a caller only when that caller is recompiled. save_overlay_view
 * and transition_current_scene are assigned in the static initializer instead, so they are read
 * from this class at run time.
 */
package unnamed;

public final class ViewTagIds
{
  public static final int accessibility_action_clickable_span = 2131296308;
  /**
   * The custom action ids are ordered by their names as strings, so a suffix is not an offset: _0
   * is 2131296309, _1 is 2131296310, _10 is 2131296311, and _2 is 2131296321, twelve values past
   * _0.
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
  public static final int accessibility_custom_action_3 = 2131296332;
  public static final int accessibility_custom_action_30 = 2131296333;
  public static final int accessibility_custom_action_31 = 2131296334;
  public static final int accessibility_custom_action_4 = 2131296335;
  public static final int accessibility_custom_action_5 = 2131296336;
  public static final int accessibility_custom_action_6 = 2131296337;
  public static final int accessibility_custom_action_7 = 2131296338;
  public static final int accessibility_custom_action_8 = 2131296339;
  /**
   * _9 ends a run of 32 consecutive values, from 2131296309 to 2131296340; the next id,
   * action_bar, skips 2131296341.
   */
  public static final int accessibility_custom_action_9 = 2131296340;
  /**
   * From here the values keep rising but with gaps, for example action_bar_title at 2131296348 and
   * action_container at 2131296377.
   */
  public static final int action_bar = 2131296342;
  public static final int action_bar_activity_content = 2131296343;
  public static final int action_bar_container = 2131296344;
  public static final int action_bar_root = 2131296345;
  public static final int action_bar_spinner = 2131296346;
  public static final int action_bar_subtitle = 2131296347;
  public static final int action_bar_title = 2131296348;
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
  public static final int actions = 2131296418;
  public static final int activity_chooser_view_content = 2131296419;
  public static final int add = 2131296432;
  public static final int alertTitle = 2131296444;
  public static final int async = 2131296463;
  public static final int blocking = 2131296526;
  public static final int bottom = 2131296527;
  public static final int buttonPanel = 2131296554;
  public static final int checkbox = 2131296564;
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
  public static final int ghost_view = 2131296775;
  public static final int ghost_view_holder = 2131296776;
  public static final int group_divider = 2131296781;
  public static final int home = 2131296789;
  public static final int icon = 2131296794;
  public static final int icon_group = 2131296797;
  public static final int image = 2131296802;
  public static final int info = 2131296805;
  public static final int italic = 2131296807;
  public static final int left = 2131296815;
  public static final int line1 = 2131296817;
  public static final int line3 = 2131296819;
  public static final int listMode = 2131296822;
  public static final int list_item = 2131296823;
  public static final int message = 2131296894;
  /**
   * multiply at 2131297105 follows message at 2131296894, one of the widest gaps in the sequence.
   */
  public static final int multiply = 2131297105;
  public static final int none = 2131297110;
  public static final int normal = 2131297111;
  public static final int notification_background = 2131297113;
  public static final int notification_main_column = 2131297198;
  public static final int notification_main_column_container = 2131297199;
  public static final int parentPanel = 2131297294;
  public static final int parent_matrix = 2131297296;
  public static final int progress_circular = 2131297496;
  public static final int progress_horizontal = 2131297497;
  public static final int radio = 2131297609;
  public static final int right = 2131297702;
  public static final int right_icon = 2131297703;
  public static final int right_side = 2131297704;
  public static final int save_non_transition_alpha = 2131297716;
  /**
   * Declared without a value, so it is not a compile-time constant: the static initializer fills
   * it in, other classes read it at run time, and it cannot serve as a switch case label.
   */
  public static final int save_overlay_view;
  public static final int screen = 2131297720;
  public static final int scrollIndicatorDown = 2131297722;
  public static final int scrollIndicatorUp = 2131297723;
  public static final int scrollView = 2131297724;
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
  public static final int select_dialog_listview = 2131297738;
  public static final int shortcut = 2131297744;
  public static final int spacer = 2131297818;
  public static final int split_action_bar = 2131297822;
  public static final int src_atop = 2131297826;
  public static final int src_in = 2131297827;
  public static final int src_over = 2131297828;
  public static final int start = 2131297831;
  public static final int submenuarrow = 2131297915;
  public static final int submit_area = 2131297916;
  public static final int tabMode = 2131297918;
  /**
   * The tag_ ids run from 2131297920 to 2131297929, with 2131297924 and 2131297926 absent from
   * this list.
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
  public static final int text2 = 2131297936;
  public static final int textSpacerNoButtons = 2131297938;
  public static final int textSpacerNoTitle = 2131297939;
  public static final int time = 2131297990;
  public static final int title = 2131298176;
  public static final int titleDividerNoCustom = 2131298177;
  public static final int title_template = 2131298180;
  public static final int top = 2131298183;
  public static final int topPanel = 2131298184;
  /**
   * Assigned in the static block like save_overlay_view; its value keeps the rising order between
   * topPanel and transition_layout_save.
   */
  public static final int transition_current_scene;
  public static final int transition_layout_save = 2131298725;
  public static final int transition_position = 2131298726;
  public static final int transition_scene_layoutid_cache = 2131298727;
  public static final int transition_transform = 2131298728;
  public static final int uniform = 2131298731;
  public static final int up = 2131298733;
  public static final int visible_removing_fragment_view_tag = 2131298750;
  /**
   * wrap_content at 2131298855 holds the highest value in the list.
   */
  public static final int wrap_content = 2131298855;
  
  /**
   * Runs once when the class is first initialized, which reading either blank final triggers; each
   * blank final must be assigned exactly once here or the class does not compile.
   */
  static
  {
    // 2131297717 keeps the order between save_non_transition_alpha at 2131297716 and screen at
    // 2131297720.
    save_overlay_view = 2131297717;
    // 2131298724 sits one below transition_layout_save.
    transition_current_scene = 2131298724;
  }
  
  /**
   * The class is final and has only static members, so an instance made through this public
   * constructor carries no state.
   */
  public ViewTagIds() {}
}
