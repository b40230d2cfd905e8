/*
 * Draws a small preview of a stored touch pattern on top of an image view, and picks which pattern
 * to show from the view's own id. Patterns are comma-separated numeric strings. loadPatterns
 * copies them into fields. setDataSources stores the two objects that onDraw passes to
 * BandConnection.isReadyForSync. onDraw then draws one of three things: a rounded bar for
 * "LONG_PRESS", a timeline whose dots sit at running sums of the values, or evenly spaced dots
 * with a per-type icon. In both dot styles the horizontal scale is the largest pattern among all
 * loaded fields, so views filled from the same map line up. loadPatterns has to run before the
 * start-trigger view draws, because touchMode is dereferenced there.
 */
package hu.selronia.mibandage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import hu.selronia.mibandage.MiBandageApp;

import unnamed.ColorResolver;
import unnamed.BandConnection;
import unnamed.DeviceModel;
import unnamed.UiUtils;
import unnamed.MiBandPreferences;

/**
 * One instance is placed per pattern row, and getId decides which field it renders, so the same
 * class serves every row.
 */
public class TouchTestingImageView extends AppCompatImageView {

    /**
     * Outline paint in the theme's primary colour. Its width switches between strokeWidth and
     * thinStrokeWidth within one draw, so every drawing step sets the width again before using it.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Accent fill painted before the outline for the bar and for each dot, so the outline stays
     * visible on top.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Centre-aligned paint for the time labels, so a dot's x can be passed straight to drawText.
     */
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pixel sizes converted from dp once per instance. The thin width is used only for the tick
     * marks in the timeline style.
     */
    public float thinStrokeWidth = UiUtils.dpToPx(1f);
    public float strokeWidth = UiUtils.dpToPx(2f);
    /**
     * Half the height of the long-press bar, which spans baselineY minus to plus this value, i.e.
     * 6dp to 14dp.
     */
    public float boxHalfHeight = UiUtils.dpToPx(4f);
    /**
     * Dot radius. It is also the half-height of each tick mark and the gap between the line and
     * the top of a type icon.
     */
    public float circleRadius = UiUtils.dpToPx(6f);
    /**
     * X where the line, the bar and the first dot begin.
     */
    public float leftMargin = UiUtils.dpToPx(8f);
    /**
     * Half of a type icon's width. Icons are centred on their dot and end up 18dp wide.
     */
    public float iconHalfWidth = UiUtils.dpToPx(9f);
    /**
     * Subtracted from the canvas width to get the width the scale spreads over.
     */
    public float sideMargin = UiUtils.dpToPx(16f);

    /**
     * Y of the pattern line and of every dot centre, measured from the top of the view.
     */
    public float baselineY = UiUtils.dpToPx(10f);
    /**
     * Distance from the line to the first label baseline. It is in sp, like the 10sp text size, so
     * it grows with the font scale, and the second label line sits one text size lower.
     */
    public float labelOffsetY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19, MiBandageApp.instance.getResources().getDisplayMetrics());
    /**
     * Shortens the long-press bar from the canvas width. It also sets the bottom of the type icons
     * 24dp below the line, so with the 6dp radius an icon spans 16dp to 34dp.
     */
    public float rightPadding = UiUtils.dpToPx(24f);

    /**
     * Start-trigger pattern from the settings. It is shown when touchMode is "PATTERN" and always
     * counts toward the shared scale when non-null.
     */
    public String patternValue;
    /**
     * Compared against "PATTERN" and "LONG_PRESS" in onDraw. Any other value leaves the
     * start-trigger view with only its image.
     */
    public String touchMode;
    /**
     * Each action field holds whatever the map returned for its key. Null means the key was
     * absent: that view draws nothing, and the field is skipped when the scale is computed.
     */
    public String callAnswerPattern;
    public String callEndPattern;
    public String callMutePattern;
    public String callMuteTogglePattern;
    public String callOutPattern;
    public String musicPlayPausePattern;
    public String musicSkipPreviousPattern;
    public String musicSkipNextPattern;
    public String musicVolumeUpPattern;
    public String musicVolumeDownPattern;
    public String musicVolumeTrackInfoPattern;
    public String timeLaunchPattern;
    public String timeReminderPattern;
    public String weatherPattern;
    public String deviceLocationPattern;
    public String repeatNotifPattern;
    public String clearNotifPattern;
    public String googleAssistantPattern;
    public String flashlightPattern;
    public String cameraPattern;
    public String appLauncher1Pattern;
    public String broadcast1Pattern;
    public String httpRequest1Pattern;
    public String httpRequest2Pattern;
    public String taskerTaskLauncher1Pattern;
    public String taskerTaskLauncher2Pattern;
    /**
     * When non-null, this value alone sets the scale, replacing the maximum over all the other
     * fields.
     */
    public String extraPattern;

    /**
     * Passed together with actionHandler to BandConnection.isReadyForSync on every non-long-press
     * draw to choose the dot style.
     */
    public MiBandPreferences settings;
    public DeviceModel actionHandler;

    /**
     * Icons for touch types 1 to 6 in the evenly spaced style. Type 1 and any unlisted type both
     * use defaultDotIcon. They are loaded once here so onDraw creates no drawables.
     */
    public Drawable defaultDotIcon;
    public Drawable dotIcon2;
    public Drawable dotIcon3;
    public Drawable dotIcon4;
    public Drawable dotIcon5;
    public Drawable dotIcon6;

    /**
     * Sets colours, styles and text size once. Only strokePaint's width changes later, inside
     * onDraw.
     */
    public TouchTestingImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // Colours are read from the view's context, so they follow the theme the view was inflated
        // with.
        fillPaint.setColor(UiUtils.getAccentColor(getContext()));
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(UiUtils.getPrimaryColor(getContext()));
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(ColorResolver.getColor(getResources(), 2131099716, null));
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Label size is 10sp, converted with the application's display metrics, the same ones used
        // for labelOffsetY.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, MiBandageApp.instance.getResources().getDisplayMetrics()));

        // The match between these drawables and touch types is made only in onDraw's switch, not
        // by the order they load here.
        defaultDotIcon = AppCompatResources.getDrawable(getContext(), 2131231312);
        dotIcon2 = AppCompatResources.getDrawable(getContext(), 2131231318);
        dotIcon3 = AppCompatResources.getDrawable(getContext(), 2131231316);
        dotIcon4 = AppCompatResources.getDrawable(getContext(), 2131231314);
        dotIcon5 = AppCompatResources.getDrawable(getContext(), 2131231315);
        dotIcon6 = AppCompatResources.getDrawable(getContext(), 2131231192);
    }

    /**
     * Stores the arguments for the style check in onDraw. Nothing is redrawn here, so the new
     * values show at the view's next draw.
     */
    public void setDataSources(DeviceModel actionHandler, MiBandPreferences settings) {
        this.actionHandler = actionHandler;
        this.settings = settings;
    }

    /**
     * Reads the start trigger from the given settings and each action pattern from the map by its
     * exact key. A key missing from the map yields null for that field. No invalidate happens
     * here, so the new values appear at the next draw.
     */
    public void loadPatterns(MiBandPreferences settings, ArrayMap<String, String> touchPatternsMap) {
        // The settings argument is used only here and is independent of the field set by
        // setDataSources.
        this.patternValue = settings.getTouchRecognitionStartTriggerPattern();
        this.touchMode = settings.getTouchRecognitionStartTrigger();

        this.callAnswerPattern = touchPatternsMap.get("pref_touch_call_answer_pattern");
        this.callEndPattern = touchPatternsMap.get("pref_touch_call_end_pattern");
        this.callMutePattern = touchPatternsMap.get("pref_touch_call_mute_pattern");
        this.callMuteTogglePattern = touchPatternsMap.get("pref_touch_call_mute_toggle_pattern");
        this.callOutPattern = touchPatternsMap.get("pref_touch_call_out_pattern");
        this.weatherPattern = touchPatternsMap.get("pref_touch_weather_pattern");
        this.deviceLocationPattern = touchPatternsMap.get("pref_touch_device_location_pattern");
        this.repeatNotifPattern = touchPatternsMap.get("pref_touch_repeat_notif_pattern");
        this.clearNotifPattern = touchPatternsMap.get("pref_touch_clear_notif_pattern");

        // Lookups match strings exactly, so a key that differs by one character from the stored
        // one simply leaves its field null.
        this.musicPlayPausePattern = touchPatternsMap.get("pref_touch_music_ply_pause_pattern");
        this.musicSkipPreviousPattern = touchPatternsMap.get("pref_touch_music_skip_previous_pattern");
        this.musicSkipNextPattern = touchPatternsMap.get("pref_touch_music_skip_next_pattern");
        this.musicVolumeUpPattern = touchPatternsMap.get("pref_touch_music_volume_up_pattern");
        this.musicVolumeDownPattern = touchPatternsMap.get("pref_touch_music_volume_down_pattern");
        this.musicVolumeTrackInfoPattern = touchPatternsMap.get("pref_touch_music_volume_track_info_pattern");

        this.timeLaunchPattern = touchPatternsMap.get("pref_touch_time_launch_pattern");
        this.timeReminderPattern = touchPatternsMap.get("pref_touch_time_reminder_pattern");
        this.googleAssistantPattern = touchPatternsMap.get("pref_touch_google_assistant_pattern");
        this.flashlightPattern = touchPatternsMap.get("pref_touch_flashlight_pattern");
        this.cameraPattern = touchPatternsMap.get("pref_touch_camera_pattern");
        this.appLauncher1Pattern = touchPatternsMap.get("pref_touch_app_launcher1_pattern");
        this.broadcast1Pattern = touchPatternsMap.get("pref_touch_broadcast1_pattern");
        this.httpRequest1Pattern = touchPatternsMap.get("pref_touch_http_request1_pattern");
        this.httpRequest2Pattern = touchPatternsMap.get("pref_touch_http_request2_pattern");
        this.taskerTaskLauncher1Pattern = touchPatternsMap.get("pref_touch_tasker_task_launcher1_pattern");
        this.taskerTaskLauncher2Pattern = touchPatternsMap.get("pref_touch_tasker_task_launcher2_pattern");
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The image is drawn first, so the pattern preview always paints over it.
        super.onDraw(canvas);
        String pattern = null;
        // Ids that no case matches leave pattern null, and the view shows only its image.
        int resId = getId();
        switch (resId) {
            case 2131298655:
                // For the start trigger, "PATTERN" shows the stored pattern. "LONG_PRESS"
                // substitutes a literal that routes to the bar drawing below.
                if (touchMode.equals("PATTERN")) {
                    pattern = patternValue;
                } else if (touchMode.equals("LONG_PRESS")) {
                    pattern = "LONG_PRESS";
                }
                break;
            case 2131298583:
                pattern = callAnswerPattern;
                break;
            case 2131298587:
                pattern = callEndPattern;
                break;
            case 2131298591:
                pattern = callMutePattern;
                break;
            case 2131298595:
                pattern = callMuteTogglePattern;
                break;
            case 2131298599:
                pattern = callOutPattern;
                break;
            case 2131298631:
                pattern = musicPlayPausePattern;
                break;
            case 2131298639:
                pattern = musicSkipPreviousPattern;
                break;
            case 2131298635:
                pattern = musicSkipNextPattern;
                break;
            case 2131298651:
                pattern = musicVolumeUpPattern;
                break;
            case 2131298647:
                pattern = musicVolumeDownPattern;
                break;
            case 2131298643:
                pattern = musicVolumeTrackInfoPattern;
                break;
            case 2131298682:
                pattern = weatherPattern;
                break;
            case 2131298611:
                pattern = deviceLocationPattern;
                break;
            case 2131298658:
                pattern = repeatNotifPattern;
                break;
            case 2131298607:
                pattern = clearNotifPattern;
                break;
            case 2131298674:
                pattern = timeLaunchPattern;
                break;
            case 2131298678:
                pattern = timeReminderPattern;
                break;
            case 2131298619:
                pattern = googleAssistantPattern;
                break;
            case 2131298615:
                pattern = flashlightPattern;
                break;
            case 2131298603:
                pattern = cameraPattern;
                break;
            case 2131298575:
                pattern = appLauncher1Pattern;
                break;
            case 2131298579:
                pattern = broadcast1Pattern;
                break;
            case 2131298623:
                pattern = httpRequest1Pattern;
                break;
            case 2131298627:
                pattern = httpRequest2Pattern;
                break;
            // The only case that draws extraPattern, which also overrides the scale for every view
            // whenever it is non-null.
            case 2131298670:
                pattern = extraPattern;
                break;
            case 2131298662:
                pattern = taskerTaskLauncher1Pattern;
                break;
            case 2131298666:
                pattern = taskerTaskLauncher2Pattern;
                break;
        }

        // Nothing is stored for this view, so the preview is skipped and no parsing happens.
        if (pattern == null) {
            return;
        }

        // Bar example at density 1 on a 316px canvas: width is 316 − 24 = 292, so the bar runs
        // from x 8 to 300 and from y 6 to 14.
        if (pattern.equals("LONG_PRESS")) {
            float top = baselineY - boxHalfHeight;
            float bottom = baselineY + boxHalfHeight;
            float width = canvas.getWidth() - rightPadding;

            strokePaint.setStrokeWidth(strokeWidth);
            // The corner radius of 5 is in raw pixels, not dp. The fill goes first so the outline
            // drawn after it stays on top.
            canvas.drawRoundRect(new RectF(leftMargin, top, leftMargin + width, bottom), 5, 5, fillPaint);
            canvas.drawRoundRect(new RectF(leftMargin, top, leftMargin + width, bottom), 5, 5, strokePaint);

        } else {
            // The timeline style is kept only if isReadyForSync returns true and this view's own
            // pattern has no value from 1 to 9. For example, "300,0,700" stays on the timeline,
            // since 0 is not above zero, while "1,2" switches to spaced dots. Long.valueOf throws
            // NumberFormatException on a non-integer entry, which ends the draw.
            boolean isOldGenBand = BandConnection.isReadyForSync(actionHandler, settings);
            if (isOldGenBand) {
                // values between 0 and 10 are touch types, not durations
                for (String split : pattern.split(",")) {
                    Long value = Long.valueOf(split);
                    if (value > 0L && value < 10L) {
                        isOldGenBand = false;
                        break;
                    }
                }
            }
            // timeScale ends as the largest sum of values (timeline style) or the largest entry
            // count (spaced style) among the fields checked.
            String[] extractedPattern;
            int timeSum;
            float timeScale = 0f;

            // When extraPattern is set, its own sum or count becomes the scale and no other field
            // is looked at.
            if (extraPattern != null) {
                extractedPattern = extraPattern.split(",");
                if (isOldGenBand) {
                    timeSum = 0;
                    for (String split : extractedPattern) {
                        timeSum += Integer.parseInt(split);
                    }
                } else {
                    timeSum = extractedPattern.length;
                }
                timeScale = timeSum;
            } else {
                // The scan starts from patternValue whatever touchMode holds. Each later block
                // replaces timeScale only when larger, so the result is a maximum and the order of
                // the blocks does not change it.
                if (patternValue != null) {
                    extractedPattern = patternValue.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        // Zero or negative sums leave the scale at 0, which the fallback further
                        // down turns into 1000.
                        timeScale = (timeSum > 0) ? timeSum : 0;
                    } else {
                        timeScale = (extractedPattern.length > 0) ? extractedPattern.length : 0;
                    }
                }
                // Each block sums or counts with the style already chosen from this view's
                // pattern. Another field holding "1,2" is therefore summed as 3 here, and
                // Integer.parseInt throws on any non-integer entry.
                if (callAnswerPattern != null) {
                    extractedPattern = callAnswerPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                // extractedPattern is overwritten by every block. After the scan it holds the last
                // non-null field, not this view's pattern.
                if (callEndPattern != null) {
                    extractedPattern = callEndPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (callMutePattern != null) {
                    extractedPattern = callMutePattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (callMuteTogglePattern != null) {
                    extractedPattern = callMuteTogglePattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (callOutPattern != null) {
                    extractedPattern = callOutPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                // Same maximum step. For example, a weather sum of 2500 raises a running scale of
                // 2000 to 2500, while 1800 would leave it at 2000.
                if (weatherPattern != null) {
                    extractedPattern = weatherPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (deviceLocationPattern != null) {
                    extractedPattern = deviceLocationPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (repeatNotifPattern != null) {
                    extractedPattern = repeatNotifPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (clearNotifPattern != null) {
                    extractedPattern = clearNotifPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                // In the spaced style, a four-entry value such as "1,1,2,1" raises timeScale to 4
                // if nothing earlier was longer.
                if (musicPlayPausePattern != null) {
                    extractedPattern = musicPlayPausePattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (musicSkipPreviousPattern != null) {
                    extractedPattern = musicSkipPreviousPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (musicSkipNextPattern != null) {
                    extractedPattern = musicSkipNextPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (musicVolumeUpPattern != null) {
                    extractedPattern = musicVolumeUpPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (musicVolumeDownPattern != null) {
                    extractedPattern = musicVolumeDownPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (musicVolumeTrackInfoPattern != null) {
                    extractedPattern = musicVolumeTrackInfoPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                // Time-related patterns join the same maximum. A null here is simply skipped and
                // leaves the running value unchanged.
                if (timeLaunchPattern != null) {
                    extractedPattern = timeLaunchPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (timeReminderPattern != null) {
                    extractedPattern = timeReminderPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (googleAssistantPattern != null) {
                    extractedPattern = googleAssistantPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (flashlightPattern != null) {
                    extractedPattern = flashlightPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (cameraPattern != null) {
                    extractedPattern = cameraPattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                // Launcher, broadcast and request patterns are compared the same way, so the
                // longest action of any kind decides the shared width.
                if (appLauncher1Pattern != null) {
                    extractedPattern = appLauncher1Pattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (broadcast1Pattern != null) {
                    extractedPattern = broadcast1Pattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (httpRequest1Pattern != null) {
                    extractedPattern = httpRequest1Pattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (httpRequest2Pattern != null) {
                    extractedPattern = httpRequest2Pattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                if (taskerTaskLauncher1Pattern != null) {
                    extractedPattern = taskerTaskLauncher1Pattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
                // This is the last field checked. After it, timeScale holds the maximum over every
                // non-null field from patternValue onward.
                if (taskerTaskLauncher2Pattern != null) {
                    extractedPattern = taskerTaskLauncher2Pattern.split(",");

                    if (isOldGenBand) {
                        timeSum = 0;
                        for (String split : extractedPattern) {
                            timeSum += Integer.parseInt(split);
                        }
                        timeScale = (timeSum > timeScale) ? timeSum : timeScale;
                    } else {
                        timeScale = (extractedPattern.length > timeScale) ? extractedPattern.length : timeScale;
                    }
                }
            }

            float timeTotal = 0;
            if (isOldGenBand) {
                // When no sum was positive, 1000 units fill the whole width, and the division
                // below never sees zero.
                if (timeScale == 0) {
                    timeScale = 1000;
                }
            } else {
                // n entries have n − 1 gaps, so the scale becomes the gap count. A longest pattern
                // of one entry gives 0, which is raised to 1 so the division stays defined.
                timeScale--;
                timeScale = (timeScale == 0) ? 1 : timeScale;
            }

            float graphDrawableWidth = canvas.getWidth() - sideMargin;
            // Pixels per 1000 units. On a 316px canvas at density 1 the width is 300; with a
            // timeline scale of 2000 this gives 150, and with a spaced scale of 3 it gives 100000.
            float pixelper1000ms = (graphDrawableWidth / timeScale) * 1000;

            // The pattern is split again because the scan above left extractedPattern pointing at
            // some other field.
            extractedPattern = pattern.split(",");

            if (isOldGenBand) {
                for (String split : extractedPattern) {
                    // The timeline length is the full sum of this view's values, e.g. "500,1500"
                    // gives 2000.
                    timeTotal += (float) Long.parseLong(split);
                }
            } else {
                // In the spaced style the length is the gap count, so "1,2,1" gives 2.
                timeTotal = extractedPattern.length - 1;
            }

            float leftX = leftMargin;
            float line1Y = baselineY;

            strokePaint.setStrokeWidth(strokeWidth);
            // Line length is pixelper1000ms × timeTotal / 1000. For 150 and 2000 that is 300px; in
            // the spaced style, 100000 × 2 / 1000 = 200px.
            canvas.drawLine(leftX, line1Y, pixelper1000ms * timeTotal / 1000 + leftX, line1Y, strokePaint);
            if (isOldGenBand) {
                strokePaint.setStrokeWidth(thinStrokeWidth);
                // One tick per full 1000 units, drawn only when the total exceeds 1000. A total of
                // 2000 gives two ticks, at leftX + 150 and leftX + 300 with the scale above.
                if (timeTotal > 1000) {
                    // The int cast drops the remainder, so 2999 still gives two ticks.
                    int helperLinesCount = (int) (timeTotal / 1000);
                    float helperLinesTop = line1Y - circleRadius;
                    float helperLinesBottom = line1Y + circleRadius;
                    for (int i = 1; i <= helperLinesCount; i++) {
                        canvas.drawLine(
                                leftX + i * pixelper1000ms,
                                helperLinesTop,
                                leftX + i * pixelper1000ms,
                                helperLinesBottom,
                                strokePaint
                        );
                    }
                }
            }

            // The width goes back to wide because the ticks left strokePaint on the thin width.
            strokePaint.setStrokeWidth(strokeWidth);
            float cartesianTimeX = leftMargin;
            if (isOldGenBand) {
                // Each value moves the dot forward from the previous one, so positions are running
                // sums. With 150px per 1000, "500,1500" puts dots at 8 + 75 = 83 and 83 + 225 =
                // 308.
                for (String split : extractedPattern) {
                    float relativeTime = 0;
                    // Values 0 to 9 add no offset. Since 1 to 9 already switched styles, only 0
                    // reaches this branch here, and its dot lands on top of the previous one.
                    if (Float.parseFloat(split) >= 0 && Float.parseFloat(split) < 10) {
                        relativeTime = 0;
                    } else {
                        relativeTime = Float.parseFloat(split) / 1000;
                    }

                    float relativePresentX = cartesianTimeX + relativeTime * pixelper1000ms;
                    cartesianTimeX = relativePresentX;

                    canvas.drawCircle(relativePresentX, line1Y, circleRadius, fillPaint);
                    canvas.drawCircle(relativePresentX, line1Y, circleRadius, strokePaint);

                    // Zero-offset dots get no label. Others show the step divided by 1000 with one
                    // decimal, with a fixed string one text size below it.
                    if (relativeTime != 0) {
                        // String.format uses the default locale, so the decimal separator follows
                        // the device's language.
                        canvas.drawText(String.format("%.1f", relativeTime), relativePresentX, line1Y + labelOffsetY, textPaint);
                        canvas.drawText(
                                getResources().getString(2131821482),
                                relativePresentX,
                                line1Y + labelOffsetY + textPaint.getTextSize(),
                                textPaint
                        );
                    }
                }
            } else {
                // The entry index serves as the position, running from 0 through timeTotal, which
                // is the last index.
                int measuredTimeX = 0;
                while (measuredTimeX <= timeTotal) {
                    // Integer.valueOf throws NumberFormatException on a non-integer entry, which
                    // stops the remaining dots from drawing.
                    int dotResourceType = Integer.valueOf(extractedPattern[measuredTimeX]);

                    // This reduces to leftMargin + index × graph width / timeScale. With width 300
                    // and scale 3, dots fall at 8, 108 and 208.
                    float relativePresentX = leftMargin + ((float) measuredTimeX / 1000) * pixelper1000ms;

                    canvas.drawCircle(relativePresentX, line1Y, circleRadius, fillPaint);
                    canvas.drawCircle(relativePresentX, line1Y, circleRadius, strokePaint);

                    Drawable dotIcon = null;
                    // Types 1 to 6 choose their own icon, and any other number falls back to the
                    // default icon, so dotIcon is set in every case before use.
                    switch (dotResourceType) {
                        case 1:
                            dotIcon = defaultDotIcon;
                            break;
                        case 2:
                            dotIcon = dotIcon2;
                            break;
                        case 3:
                            dotIcon = dotIcon3;
                            break;
                        case 4:
                            dotIcon = dotIcon4;
                            break;
                        case 5:
                            dotIcon = dotIcon5;
                            break;
                        case 6:
                            dotIcon = dotIcon6;
                            break;
                        default:
                            dotIcon = defaultDotIcon;
                    }
                    // Bounds at density 1 for a dot at x 108: left 99, right 117, top 16 and
                    // bottom 34. The int casts truncate fractional pixels.
                    dotIcon.setBounds(
                            (int) (relativePresentX - iconHalfWidth),
                            (int) (line1Y + circleRadius),
                            (int) (relativePresentX + iconHalfWidth),
                            (int) (line1Y + rightPadding)
                    );
                    dotIcon.draw(canvas);

                    // Advances to the next entry. The loop stops after the index equal to
                    // timeTotal, the pattern's last entry.
                    measuredTimeX++;
                }
            }
        }
    }
}
