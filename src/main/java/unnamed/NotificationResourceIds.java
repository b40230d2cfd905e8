/*
 * Named integer resource ids for notification layout views, accessibility actions and view tags.
 * All fields but one are compile-time constants, and the Java compiler copies those values into
 * every class that reads them, so a changed value only reaches classes that are recompiled. When
 * the field names are sorted as text, their ids come out in ascending numeric order.
 */
package unnamed;

public final class NotificationResourceIds {
    /**
     * This id comes just before custom action 0, and the 32 custom-action ids for actions 0 to 31
     * fill the consecutive range 2131296309 to 2131296340.
     */
    public static final int accessibility_action_clickable_span = 2131296308;
    public static final int accessibility_custom_action_0 = 2131296309;
    public static final int accessibility_custom_action_1 = 2131296310;
    /**
     * Ids follow the text order of the names, not the numeric action index: action_1 is
     * 2131296310, action_10 is 2131296311 and action_2 is 2131296321. An id therefore cannot be
     * computed as a base value plus the index.
     */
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
    public static final int accessibility_custom_action_9 = 2131296340;
    public static final int action_container = 2131296377;
    public static final int action_divider = 2131296383;
    public static final int action_image = 2131296387;
    public static final int action_text = 2131296406;
    public static final int actions = 2131296418;
    public static final int async = 2131296463;
    public static final int blocking = 2131296526;
    public static final int chronometer = 2131296571;
    public static final int dialog_button = 2131296639;
    public static final int forever = 2131296768;
    public static final int icon = 2131296794;
    public static final int icon_group = 2131296797;
    public static final int info = 2131296805;
    public static final int italic = 2131296807;
    /**
     * This field is declared blank final and assigned in the static initializer, so it is not a
     * compile-time constant. Reading classes load it from this class at run time instead of
     * holding a copied value, and it is set only when this class is initialized.
     */
    public static final int item_touch_helper_previous_elevation;
    public static final int line1 = 2131296817;
    public static final int line3 = 2131296819;
    public static final int normal = 2131297111;
    public static final int notification_background = 2131297113;
    public static final int notification_main_column = 2131297198;
    public static final int notification_main_column_container = 2131297199;
    public static final int right_icon = 2131297703;
    public static final int right_side = 2131297704;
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
    public static final int time = 2131297990;
    public static final int title = 2131298176;

    static {
        // The value 2131296808 keeps the ascending order, one above italic.
        item_touch_helper_previous_elevation = 2131296808;
    }
}
