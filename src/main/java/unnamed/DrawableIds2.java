/*
 * Holds named int constants whose values rise strictly in declaration order, grouped by name
 * prefix, with gaps where values are skipped. Each field is a compile-time constant, so the
 * compiler copies its value into every class that reads it. Changing a value here takes effect in
 * those classes only after they are recompiled as well.
 */
package unnamed;

public final class DrawableIds2 {
    /**
     * The abc_ group spans 2131230746 to 2131230824. Values 2131230809–2131230810 and
     * 2131230816–2131230818 are skipped, so neighbouring names here are not always one apart.
     */
    public final static int abc_ab_share_pack_mtrl_alpha = 2131230746;
    public final static int abc_action_bar_item_background_material = 2131230747;
    public final static int abc_btn_borderless_material = 2131230748;
    public final static int abc_btn_check_material = 2131230749;
    public final static int abc_btn_check_material_anim = 2131230750;
    public final static int abc_btn_check_to_on_mtrl_000 = 2131230751;
    public final static int abc_btn_check_to_on_mtrl_015 = 2131230752;
    public final static int abc_btn_colored_material = 2131230753;
    public final static int abc_btn_default_mtrl_shape = 2131230754;
    public final static int abc_btn_radio_material = 2131230755;
    public final static int abc_btn_radio_material_anim = 2131230756;
    public final static int abc_btn_radio_to_on_mtrl_000 = 2131230757;
    public final static int abc_btn_radio_to_on_mtrl_015 = 2131230758;
    public final static int abc_btn_switch_to_on_mtrl_00001 = 2131230759;
    public final static int abc_btn_switch_to_on_mtrl_00012 = 2131230760;
    public final static int abc_cab_background_internal_bg = 2131230761;
    public final static int abc_cab_background_top_material = 2131230762;
    public final static int abc_cab_background_top_mtrl_alpha = 2131230763;
    public final static int abc_control_background_material = 2131230764;
    public final static int abc_dialog_material_background = 2131230765;
    public final static int abc_edit_text_material = 2131230766;
    public final static int abc_ic_ab_back_material = 2131230767;
    public final static int abc_ic_arrow_drop_right_black_24dp = 2131230768;
    public final static int abc_ic_clear_material = 2131230769;
    public final static int abc_ic_commit_search_api_mtrl_alpha = 2131230770;
    public final static int abc_ic_go_search_api_material = 2131230771;
    public final static int abc_ic_menu_copy_mtrl_am_alpha = 2131230772;
    public final static int abc_ic_menu_cut_mtrl_alpha = 2131230773;
    public final static int abc_ic_menu_overflow_material = 2131230774;
    public final static int abc_ic_menu_paste_mtrl_am_alpha = 2131230775;
    public final static int abc_ic_menu_selectall_mtrl_alpha = 2131230776;
    public final static int abc_ic_menu_share_mtrl_alpha = 2131230777;
    public final static int abc_ic_search_api_material = 2131230778;
    public final static int abc_ic_voice_search_api_material = 2131230779;
    public final static int abc_item_background_holo_dark = 2131230780;
    public final static int abc_item_background_holo_light = 2131230781;
    public final static int abc_list_divider_material = 2131230782;
    public final static int abc_list_divider_mtrl_alpha = 2131230783;
    public final static int abc_list_focused_holo = 2131230784;
    public final static int abc_list_longpressed_holo = 2131230785;
    public final static int abc_list_pressed_holo_dark = 2131230786;
    public final static int abc_list_pressed_holo_light = 2131230787;
    public final static int abc_list_selector_background_transition_holo_dark = 2131230788;
    public final static int abc_list_selector_background_transition_holo_light = 2131230789;
    public final static int abc_list_selector_disabled_holo_dark = 2131230790;
    public final static int abc_list_selector_disabled_holo_light = 2131230791;
    public final static int abc_list_selector_holo_dark = 2131230792;
    public final static int abc_list_selector_holo_light = 2131230793;
    public final static int abc_menu_hardkey_panel_mtrl_mult = 2131230794;
    public final static int abc_popup_background_mtrl_mult = 2131230795;
    public final static int abc_ratingbar_indicator_material = 2131230796;
    public final static int abc_ratingbar_material = 2131230797;
    public final static int abc_ratingbar_small_material = 2131230798;
    public final static int abc_scrubber_control_off_mtrl_alpha = 2131230799;
    public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230800;
    public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230801;
    public final static int abc_scrubber_primary_mtrl_alpha = 2131230802;
    public final static int abc_scrubber_track_mtrl_alpha = 2131230803;
    public final static int abc_seekbar_thumb_material = 2131230804;
    public final static int abc_seekbar_tick_mark_material = 2131230805;
    public final static int abc_seekbar_track_material = 2131230806;
    public final static int abc_spinner_mtrl_am_alpha = 2131230807;
    public final static int abc_spinner_textfield_background_material = 2131230808;
    public final static int abc_switch_thumb_material = 2131230811;
    public final static int abc_switch_track_mtrl_alpha = 2131230812;
    public final static int abc_tab_indicator_material = 2131230813;
    public final static int abc_tab_indicator_mtrl_alpha = 2131230814;
    public final static int abc_text_cursor_material = 2131230815;
    public final static int abc_textfield_activated_mtrl_alpha = 2131230819;
    public final static int abc_textfield_default_mtrl_alpha = 2131230820;
    public final static int abc_textfield_search_activated_mtrl_alpha = 2131230821;
    public final static int abc_textfield_search_default_mtrl_alpha = 2131230822;
    public final static int abc_textfield_search_material = 2131230823;
    public final static int abc_vector_test = 2131230824;
    
    /**
     * The blank line separates the abc_ run from the rest; values resume at 2131230831 after
     * skipping six.
     */
    public final static int avd_hide_password = 2131230831;
    public final static int avd_show_password = 2131230834;
    /**
     * The checkbox and radio entries come in fours: two end states and the two animations between
     * them, in consecutive values from 2131230844 to 2131230851.
     */
    public final static int btn_checkbox_checked_mtrl = 2131230844;
    public final static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230845;
    public final static int btn_checkbox_unchecked_mtrl = 2131230846;
    public final static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230847;
    public final static int btn_radio_off_mtrl = 2131230848;
    public final static int btn_radio_off_to_on_mtrl_animation = 2131230849;
    public final static int btn_radio_on_mtrl = 2131230850;
    public final static int btn_radio_on_to_off_mtrl_animation = 2131230851;
    /**
     * The design_ entries run consecutively from 2131230871 to 2131230876.
     */
    public final static int design_bottom_navigation_item_background = 2131230871;
    public final static int design_fab_background = 2131230872;
    public final static int design_ic_visibility = 2131230873;
    public final static int design_ic_visibility_off = 2131230874;
    public final static int design_password_eye = 2131230875;
    public final static int design_snackbar_background = 2131230876;
    /**
     * The ic_ values are far apart (2131231003, 2131231059, then 2131231148 onward), so no code
     * may assume that adjacent names differ by one.
     */
    public final static int ic_clock_black_24dp = 2131231003;
    public final static int ic_keyboard_black_24dp = 2131231059;
    public final static int ic_mtrl_checked_circle = 2131231148;
    public final static int ic_mtrl_chip_checked_black = 2131231149;
    public final static int ic_mtrl_chip_checked_circle = 2131231150;
    public final static int ic_mtrl_chip_close_circle = 2131231151;
    /**
     * The material_ constants are consecutive from 2131231381 to 2131231390.
     */
    public final static int material_cursor_drawable = 2131231381;
    public final static int material_ic_calendar_black_24dp = 2131231382;
    public final static int material_ic_clear_black_24dp = 2131231383;
    public final static int material_ic_edit_black_24dp = 2131231384;
    public final static int material_ic_keyboard_arrow_left_black_24dp = 2131231385;
    public final static int material_ic_keyboard_arrow_next_black_24dp = 2131231386;
    public final static int material_ic_keyboard_arrow_previous_black_24dp = 2131231387;
    public final static int material_ic_keyboard_arrow_right_black_24dp = 2131231388;
    public final static int material_ic_menu_arrow_down_black_24dp = 2131231389;
    public final static int material_ic_menu_arrow_up_black_24dp = 2131231390;
    /**
     * The mtrl_ values run from 2131231393 to 2131231402, with 2131231398 absent between
     * mtrl_ic_cancel and mtrl_ic_error.
     */
    public final static int mtrl_dialog_background = 2131231393;
    public final static int mtrl_dropdown_arrow = 2131231394;
    public final static int mtrl_ic_arrow_drop_down = 2131231395;
    public final static int mtrl_ic_arrow_drop_up = 2131231396;
    public final static int mtrl_ic_cancel = 2131231397;
    public final static int mtrl_ic_error = 2131231399;
    public final static int mtrl_popupmenu_background = 2131231400;
    public final static int mtrl_popupmenu_background_dark = 2131231401;
    public final static int mtrl_tabs_default_indicator = 2131231402;
    /**
     * Continues directly after the mtrl_ run, at 2131231403.
     */
    public final static int navigation_empty_icon = 2131231403;
    /**
     * The notification_ values are consecutive except for a skip of 2131231412–2131231413 before
     * notification_template_icon_bg.
     */
    public final static int notification_action_background = 2131231404;
    public final static int notification_bg = 2131231405;
    public final static int notification_bg_low = 2131231406;
    public final static int notification_bg_low_normal = 2131231407;
    public final static int notification_bg_low_pressed = 2131231408;
    public final static int notification_bg_normal = 2131231409;
    public final static int notification_bg_normal_pressed = 2131231410;
    public final static int notification_icon_background = 2131231411;
    public final static int notification_template_icon_bg = 2131231414;
    public final static int notification_template_icon_low_bg = 2131231415;
    public final static int notification_tile_bg = 2131231416;
    public final static int notify_panel_notification_icon_bg = 2131231417;
    /**
     * The last three values jump to 2131231434 and end the class at 2131231436.
     */
    public final static int test_custom_background = 2131231434;
    public final static int tooltip_frame_dark = 2131231435;
    public final static int tooltip_frame_light = 2131231436;
}
