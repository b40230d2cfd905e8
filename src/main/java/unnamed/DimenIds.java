/*
 * Holds int identifier constants for sizes, grouped by name prefix: compat buttons and controls,
 * compat notification icons, fast scroll, item touch helper, and notification layout. The class
 * has no methods or state, only static final int fields with constant initializers, so they are
 * compile-time constants that Java copies into every class that reads them. Within each prefix
 * group the values run one apart, while the groups sit in separate ranges. Code that needs one of
 * these sizes refers to the constant by name rather than by its number.
 */
package unnamed;

public final class DimenIds {
  /**
   * The seven compat values run consecutively from 2131165276 to 2131165282.
   */
  public static final int compat_button_inset_horizontal_material = 2131165276;
  
  public static final int compat_button_inset_vertical_material = 2131165277;
  
  public static final int compat_button_padding_horizontal_material = 2131165278;
  
  public static final int compat_button_padding_vertical_material = 2131165279;
  
  public static final int compat_control_corner_material = 2131165280;
  
  public static final int compat_notification_large_icon_max_height = 2131165281;
  
  public static final int compat_notification_large_icon_max_width = 2131165282;
  
  /**
   * The three fastscroll values and the three item touch helper values each form their own
   * consecutive run.
   */
  public static final int fastscroll_default_thickness = 2131165344;
  
  public static final int fastscroll_margin = 2131165345;
  
  public static final int fastscroll_minimum_range = 2131165346;
  
  public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165354;
  
  public static final int item_touch_helper_swipe_escape_max_velocity = 2131165355;
  
  public static final int item_touch_helper_swipe_escape_velocity = 2131165356;
  
  /**
   * The notification group spans fifteen consecutive values, 2131165564 through 2131165578.
   */
  public static final int notification_action_icon_size = 2131165564;
  
  public static final int notification_action_text_size = 2131165565;
  
  public static final int notification_big_circle_margin = 2131165566;
  
  public static final int notification_content_margin_start = 2131165567;
  
  public static final int notification_large_icon_height = 2131165568;
  
  public static final int notification_large_icon_width = 2131165569;
  
  public static final int notification_main_column_padding_top = 2131165570;
  
  public static final int notification_media_narrow_margin = 2131165571;
  
  public static final int notification_right_icon_size = 2131165572;
  
  public static final int notification_right_side_padding_top = 2131165573;
  
  public static final int notification_small_icon_background_padding = 2131165574;
  
  public static final int notification_small_icon_size_as_large = 2131165575;
  
  public static final int notification_subtext_size = 2131165576;
  
  public static final int notification_top_pad = 2131165577;
  
  public static final int notification_top_pad_large_text = 2131165578;
}
