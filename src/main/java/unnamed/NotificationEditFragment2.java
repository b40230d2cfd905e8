/*
 * Edits one notification group's settings, held in the host NotificationEditActivity's shared
 * `group` entry, through a form of check boxes, pickers and a horizontal list of alert icons.
 * onActivityCreated resolves the bonded device, builds the alert icon arrays and picker
 * label/value arrays, and binds every widget. onStart then calls updateViews(true) to copy the
 * entry into the widgets. Clicks open ListPickerSheet, VibrateDialogFragment or
 * ActionDialogFragment with request codes 1 to 9; their results arrive in onActivityResult, which
 * writes the entry and the matching text field. Check changes and alert selection call
 * updateViews(false) to re-derive which options are enabled or visible, and onDestroy drops all
 * view references.
 */
package unnamed;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hu.selronia.mibandage.R;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.ui.NotificationEditActivity;

public final class NotificationEditFragment2 extends BaseFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Every view field below is assigned in onActivityCreated and set back to null in onDestroy.
     * nameInput alone is found in the activity's layout rather than in this fragment's view.
     */
    public TextInputEditText nameInput;
    public SwitchMaterial monitoringSwitch;
    public RecyclerView alertList;
    public Group contentGroup;
    public Group textOptionsGroup;
    public Group bandGroup;
    public Group definedVibrationGroup;
    public Group repeatGroup;
    public Group signalGroup;
    public Group extraGroup;

    // content
    public MaterialTextView bandWarningText;
    public MaterialCheckBox appNameCheck;
    public MaterialCheckBox nameCheck;
    public MaterialCheckBox titleCheck;
    public MaterialCheckBox contentCheck;
    public MaterialCheckBox bigContentCheck;
    public TextInputEditText textContentInput;

    public DeviceModel device;

    // options
    public TextInputEditText displayTimeInput;
    /**
     * textContentLabels and textContentValues are parallel arrays: the label at index i is shown
     * for the value at index i. The values are the slice numbers stored with setTextContentSlice.
     */
    public String[] textContentLabels;
    public String[] textContentValues;
    public String[] displayTimeLabels;
    /**
     * displayTimeValues are matched against the entry's display time to find the label at the same
     * index in displayTimeLabels, so both resource arrays must have the same order and length.
     */
    public int[] displayTimeValues;

    // vibration defined
    public MaterialCheckBox vibrationCheck;

    // signal
    public MaterialCheckBox preSignalCheck;
    public MaterialCheckBox iconCheck;
    public MaterialCheckBox preVibrationCheck;
    public AppCompatImageButton iconButton;
    public AppCompatImageView iconPreview;
    public TextInputEditText prefixInput;
    public MaterialCheckBox immediateCheck, connectingCheck, reminderCheck, ongoingCheck, screenOffCheck;
    public TextInputEditText counterInput;
    /**
     * counterLabels is indexed directly by CounterMode.getId2(), and the counter picker offers the
     * indices "0".."n-1" as its values.
     */
    public String[] counterLabels;
    public TextInputEditText repeatInput;
    /**
     * repeatLabels is indexed directly by the entry's repeat value, so the repeat value must stay
     * within 0..length-1.
     */
    public String[] repeatLabels;
    public MaterialCheckBox wakelockCheck;
    public TextInputEditText groupDisplayInput;
    public String[] groupDisplayLabels;
    /**
     * groupDisplayValues hold GroupDisplay constant names that are passed to valueOf, while
     * groupDisplayLabels are indexed by ordinal(), so both arrays must follow the enum's
     * declaration order.
     */
    public String[] groupDisplayValues;
    public TextInputEditText groupOrderInput;
    public String[] groupOrderLabels;
    /**
     * groupOrderValues and groupOrderLabels follow the same rule for GroupOrder: names for
     * valueOf, labels by ordinal().
     */
    public String[] groupOrderValues;
    public MaterialCheckBox removeDeviceCheck;
    public MaterialCheckBox removeMiBandCheck;

    public AlertAdapter alertAdapter;
    /**
     * alertOptions feeds the alert icon list, and preAlertOptions feeds the pre-signal icon.
     * Element 0 of preAlertOptions is used as the icon whenever no pre-alert is set.
     */
    public AlertIconManager.AlertDrawable[] alertOptions;
    public AlertIconManager.AlertDrawable[] preAlertOptions;

    /**
     * Holds -1L when the fragment has no arguments or the argument is absent.
     */
    public long groupEntryId;
    public MaterialTextView unsupportedText;
    /**
     * Read from settings once in onActivityCreated. It is the upper bound for enabling
     * preSignalCheck wherever the code enables it.
     */
    public boolean preSignalSupported;
    /**
     * Holds the name of the AlertAction picked for the pre-signal icon, or null when there is
     * none. The icon_check click hands it to the action dialog.
     */
    public String preAlert;
    public int accentColor;
    /**
     * Wall-clock time in milliseconds before which picker clicks are ignored. Each picker that
     * opens moves it 1200 ms ahead of the click time.
     */
    public long lastDialogTime;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored once per fragment instance.
        this.accentColor = UiUtils.getAccentColor(this.getContext());

        // getLong falls back to -1L when the key is missing. The else branch gives the same -1L
        // when there is no arguments bundle at all.
        if ( this.getArguments() != null ) this.groupEntryId = this.getArguments()
                .getLong( "hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", -1L );
        else this.groupEntryId = -1L;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, because the fragment
        // framework adds the returned view itself.
        return inflater.inflate(2131493012, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The code below calls methods on device without a check, so a bonded device must be
        // stored in the shared preferences before this fragment's activity is created.
        this.device = MiBandSessionState.getBondedDevice( this.getSharedPrefs() );
        // Two icon arrays are built for the same device and differ only in the third argument: the
        // plain alert list here, and the pre-alert list used by iconCheck.
        this.alertOptions = AlertIconManager.buildAlertList( this.getContext(), this.device,
                false, true );
        this.preAlertOptions = AlertIconManager.buildAlertList( this.getContext(), this.device,
                true, true );

        // views
        this.alertList = this.getView().findViewById( R.id.alert_list );
        // The list's size does not depend on its adapter's contents, which lets RecyclerView skip
        // relayout when items change.
        this.alertList.setHasFixedSize(true);

        // The cast requires the host to be a NotificationEditActivity, and every handler below
        // reads its `group` and `probeKeyOk` fields.
        final NotificationEditActivity activity = (NotificationEditActivity) this.getActivity();

        // alert list
        this.alertList.setLayoutManager(new LinearLayoutManager( this.getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        this.alertList.setItemAnimator(new DefaultItemAnimator());
        // Keeps up to 50 off-screen item views bound, so scrolling back does not rebind them.
        this.alertList.setItemViewCacheSize(50);
        this.alertList.setNestedScrollingEnabled(false);
        this.alertAdapter = new AlertAdapter();
        this.alertList.setAdapter(this.alertAdapter);

        // alert selector hint
        ((MaterialTextView) activity.findViewById( R.id.alert_selector_hint_text ))
                .setText(this.getString(2131821014, this.device));

        // content
        this.nameInput = activity.findViewById( R.id.nameInput );
        this.monitoringSwitch = (SwitchMaterial) this.getView().findViewById( R.id.monitoring_switch );
        this.contentGroup = this.getView().findViewById( R.id.content_group );
        this.textOptionsGroup = this.getView().findViewById( R.id.text_options_group );
        this.bandGroup = this.getView().findViewById( R.id.band_group );
        this.definedVibrationGroup = this.getView().findViewById( R.id.defined_vibration_group );
        this.repeatGroup = this.getView().findViewById( R.id.repeat_group );
        this.signalGroup = this.getView().findViewById( R.id.signal_group );
        this.extraGroup = this.getView().findViewById( R.id.extra_group );
        this.bandWarningText = this.getView().findViewById( R.id.band_warning_text );
        this.appNameCheck = this.getView().findViewById( R.id.app_name_check );
        this.nameCheck = this.getView().findViewById( R.id.contact_name_check );
        this.titleCheck = this.getView().findViewById( R.id.title_check );
        this.contentCheck = this.getView().findViewById( R.id.content_check );
        // The content and big content listeners are attached now, but the app-name and
        // contact-name listeners are attached only in updateViews after their first setChecked.
        // That way, loading those two boxes cannot trigger their mutual unchecking.
        this.contentCheck.setOnCheckedChangeListener(this);
        this.bigContentCheck = this.getView().findViewById( R.id.content_big_text_check );
        this.bigContentCheck.setOnCheckedChangeListener(this);
        this.textContentInput = this.getView().findViewById( R.id.content_slice_input_text );
        this.textContentInput.setOnClickListener(this);
        // This first load is overwritten in both branches below.
        this.textContentLabels = this.getResources().getStringArray(2130903051);

        // build text content slices
        if ( !this.device.isSupportIconText() )
        {
            // building value list 1-based
            this.textContentLabels = this.getResources().getStringArray(2130903051);
            this.textContentValues = new String[ this.textContentLabels.length ];

            // The configured text length is the size of one slice.
            final int sliceCount = this.getSettings().getTextLength();
            for ( int i = 0; i < this.textContentLabels.length; i++ )
            {
                this.textContentLabels[i] = String.format( this.textContentLabels[i], sliceCount * (i + 1) );
                this.textContentValues[i] = String.valueOf(i + 1);
            }
        }
        else
        {
            // building value list 0/30-based
            this.textContentLabels = new String[ this.device.getTextMaxLength() + 2 - 30 ];
            this.textContentValues = new String[ this.textContentLabels.length ];

            this.textContentLabels[0] = this.getString(2131820837);
            this.textContentValues[0] = "0";

            for ( int i = 1; i < this.textContentLabels.length; i++ )
            {
                // i + 29 maps index 1 to 30, and the last index to getTextMaxLength().
                final int value = i + 30 - 1;
                this.textContentLabels[i] = String.valueOf(value);
                this.textContentValues[i] = String.valueOf(value);
            }
        }

        // The display time picker shows displayTimeLabels, and its values come from an int array
        // converted to strings when the sheet opens.
        this.displayTimeInput = this.getView().findViewById( R.id.display_screen_time_input_text );
        this.displayTimeInput.setOnClickListener(this);
        this.displayTimeLabels = this.getResources().getStringArray(2130903043);
        this.displayTimeValues = this.getResources().getIntArray(2130903045);

        // vibration defined
        this.vibrationCheck = this.getView().findViewById( R.id.vibration_check );
        {
            // The check box's default button is replaced by a drawable resource.
            final Drawable icon = AppCompatResources.getDrawable( this.getContext(), 2131231133 );
            this.vibrationCheck.setButtonDrawable(icon);
        }
        // A click listener, not a checked-change listener, is used because clicking this box opens
        // the vibration dialog (request code 6).
        this.vibrationCheck.setOnClickListener(this);

        // identifying the pre-signal support
        this.preSignalSupported = this.getSettings().getConnectedHaveNotifPreSignal();

        // signal
        this.preSignalCheck = this.getView().findViewById( R.id.signal_check );
        // signal format hint
        {
            // Appends a parenthesised hint built from two string resources to the check box's own
            // label.
            final String text = this.preSignalCheck.getText().toString() + " ("
                    + this.getString(2131820745) + "/"
                    + this.getString(2131821071) + ")";
            final SpannableString ss = new SpannableString(text);
            // The span starts at the original label's length, so only the appended hint takes the
            // secondary text appearance. SPAN_EXCLUSIVE_INCLUSIVE lets the span extend over text
            // inserted at its end.
            ss.setSpan(new TextAppearanceSpan( this.getContext(), 2131886623 ),
                    this.preSignalCheck.getText().length(), text.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            this.preSignalCheck.setText(ss);
        }
        this.unsupportedText = this.getView().findViewById( R.id.signal_unsupported_text );
        this.iconCheck = this.getView().findViewById( R.id.icon_check );
        {
            // Same drawable swap as for vibrationCheck. Later the button drawable is replaced by
            // the chosen pre-alert icon.
            final Drawable icon = AppCompatResources.getDrawable( this.getContext(), 2131231098 );
            this.iconCheck.setButtonDrawable(icon);
        }
        // Clicking iconCheck opens the action dialog that picks the pre-alert (request code 1).
        this.iconCheck.setOnClickListener(this);
        this.preVibrationCheck = this.getView().findViewById( R.id.pre_vibration_check );
        UiUtils.setCheckIcon( this.preVibrationCheck, 2131231132 );
        // Toggling pre-vibration enables or disables iconButton through onCheckedChanged.
        this.preVibrationCheck.setOnCheckedChangeListener(this);
        this.iconButton = this.getView().findViewById( R.id.icon_button );
        // iconButton opens the pre-vibration dialog (request code 7).
        this.iconButton.setOnClickListener(this);
        this.iconPreview =  this.getView().findViewById( R.id.icon_preview );
        this.prefixInput = this.getView().findViewById( R.id.prefix_input_text );
        this.immediateCheck = this.getView().findViewById( R.id.immediate_check );
        this.connectingCheck = this.getView().findViewById( R.id.connecting_check );
        this.reminderCheck = this.getView().findViewById( R.id.reminder_check );
        this.ongoingCheck = this.getView().findViewById( R.id.ongoing_check );
        this.screenOffCheck = this.getView().findViewById( R.id.screen_off_check );

        this.counterInput = this.getView().findViewById( R.id.counter_input_text );
        this.counterInput.setOnClickListener(this);
        // Counter labels double as the picker's value source: the value offered for each label is
        // its index.
        this.counterLabels = this.getResources().getStringArray(R.array.notification_group_counter_labels);
        this.repeatInput = this.getView().findViewById( R.id.repeat_input_text );
        this.repeatInput.setOnClickListener(this);
        this.repeatLabels = this.getResources().getStringArray(2130903050);
        this.wakelockCheck = this.getView().findViewById( R.id.wakelock_check );

        this.groupDisplayInput = this.getView().findViewById( R.id.group_display_input_text );
        this.groupDisplayInput.setOnClickListener(this);
        this.groupDisplayLabels = this.getResources().getStringArray(2130903046);
        this.groupDisplayValues = this.getResources().getStringArray(2130903047);
        this.groupOrderInput = this.getView().findViewById( R.id.group_order_input_text );
        this.groupOrderInput.setOnClickListener(this);
        this.groupOrderLabels = this.getResources().getStringArray(2130903048);
        this.groupOrderValues = this.getResources().getStringArray(2130903049);
        this.removeDeviceCheck = this.getView().findViewById( R.id.remove_device_check );
        {
            // Same hint-span technique as for preSignalCheck, with a hint string formatted with
            // the device.
            final String text = this.removeDeviceCheck.getText().toString() + " ("
                    + this.getString(2131821051, this.device) + ")";
            final SpannableString ss = new SpannableString(text);
            ss.setSpan(new TextAppearanceSpan( this.getContext(), 2131886623 ),
                    this.removeDeviceCheck.getText().length(), text.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            this.removeDeviceCheck.setText(ss);
        }
        this.removeMiBandCheck = this.getView().findViewById( R.id.remove_mi_band_check );
        // The label is first replaced with a string formatted with the device. The span offset
        // then uses that new length, so the span covers only the appended hint.
        this.removeMiBandCheck.setText( this.getString(2131821052, this.device ) );
        {
            final String text = this.removeMiBandCheck.getText().toString() + " ("
                    + this.getString(2131821053) + ")";
            final SpannableString ss = new SpannableString(text);
            ss.setSpan(new TextAppearanceSpan( this.getContext(), 2131886623 ),
                    this.removeMiBandCheck.getText().length(), text.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            this.removeMiBandCheck.setText(ss);
        }

        // Registered after every view field is assigned, because its handler calls updateViews,
        // which reads all of them.
        this.monitoringSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A full update on every start reloads the whole entry into the widgets, including after
        // returning from another screen.
        this.updateViews(true);
    }

    @Override
    public void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        // cancelled
        if ( resultCode == 0 ) return;

        // instances
        final NotificationEditActivity activity = (NotificationEditActivity) this.getActivity();
        // All cases write into the activity-owned entry, so the changes are shared with anything
        // else that reads activity.group.
        final NotificationGroupEntry updatableGroupEntry = activity.group;

        // test cases
        switch ( requestCode )
        {
            // Result of the action dialog opened from iconCheck. The extra is parsed with
            // AlertAction.valueOf, which throws if the name is missing or unknown.
            case 1:
                final MiBandIntentService.AlertAction action =
                        MiBandIntentService.AlertAction.valueOf( data.getStringExtra(
                                "hu.selronia.mibandage.action.result.MI_BAND_ACTION" ));
                // The pre-signal check box's button shows the icon of the chosen action.
                this.iconCheck.setButtonDrawable( AlertIconManager.getIconResId( action, this.device ) );
                // ALERT_STOP marks "no pre-alert", so it is stored as null rather than as a name.
                if ( action != MiBandIntentService.AlertAction.ALERT_STOP )
                {
                    updatableGroupEntry.setPreAlert(action.toString());
                    this.preAlert = action.toString();
                }
                else
                {
                    updatableGroupEntry.setPreAlert(null);
                    this.preAlert = null;
                }
                break;

            // Text slice picker. The value string is both parsed into the entry and matched
            // against textContentValues to pick the label. With no match, the field keeps its old
            // text.
            case 2:
                final String contentSliceValue =
                        data.getStringExtra( "hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE" );
                updatableGroupEntry.setTextContentSlice( Integer.valueOf( contentSliceValue ) );
                for ( int i = 0; i < this.textContentValues.length; i++ )
                {
                    if ( this.textContentValues[i].equals( contentSliceValue) )
                    {
                        this.textContentInput.setText( this.textContentLabels[i] );
                        break;
                    }
                }
                break;

            // Display time picker. Its values were built from displayTimeValues, so parsing gives
            // back one of those ints. The label lookup works the same way as for the text slice.
            case 3:
                final int displayTimeValue = Integer.valueOf(
                        data.getStringExtra( "hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE" ) );
                updatableGroupEntry.setDisplayTime( displayTimeValue );
                for ( int i = 0; i < this.displayTimeValues.length; i++ )
                {
                    if ( this.displayTimeValues[i] == displayTimeValue )
                    {
                        this.displayTimeInput.setText( this.displayTimeLabels[i] );
                        break;
                    }
                }
                break;

            // Counter picker. The value is the chosen label's index, which CounterMode.fromId
            // turns into a mode. The label is then read back through getId2().
            case 4:
                final String counterValue =
                        data.getStringExtra( "hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE" );
                updatableGroupEntry.setCounter(
                        NotificationGroupEntry.CounterMode.fromId(
                                Integer.valueOf(counterValue) ) );
                this.counterInput.setText( this.counterLabels[ updatableGroupEntry.getCounter().getId2() ] );
                break;

            // Repeat is stored only when activity.probeKeyOk is true; otherwise it is forced to 0.
            // Either way, the field shows the label at the stored index.
            case 5:
                final String repeatValue =
                        data.getStringExtra( "hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE" );
                if ( activity.probeKeyOk )
                    updatableGroupEntry.setRepeat( Integer.valueOf(repeatValue) );
                else updatableGroupEntry.setRepeat( 0 );
                this.repeatInput.setText( this.repeatLabels[updatableGroupEntry.getRepeat()] );
                break;

            // Vibration dialog result. Missing extras fall back to intensity 100, pause 500 and 2
            // repetitions.
            case 6:
                final int intensity = data.getIntExtra( "hu.selronia.mibandage.extra.RESULT_INTENSITY", 100 );
                final int pause = data.getIntExtra( "hu.selronia.mibandage.extra.RESULT_PAUSE", 500 );
                final int times = data.getIntExtra( "hu.selronia.mibandage.extra.RESULT_TIMES", 2 );
                updatableGroupEntry.setVibrationIntensity(intensity);
                updatableGroupEntry.setVibrationPause(pause);
                updatableGroupEntry.setVibrationTimes(times);
                break;
                
            // Pre-vibration dialog result, with the same defaults written to the pre-vibration
            // fields instead.
            case 7:
                final int preIntensity = data.getIntExtra( "hu.selronia.mibandage.extra.RESULT_INTENSITY", 100 );
                final int prePause = data.getIntExtra( "hu.selronia.mibandage.extra.RESULT_PAUSE", 500 );
                final int preTimes = data.getIntExtra( "hu.selronia.mibandage.extra.RESULT_TIMES", 2 );
                updatableGroupEntry.setPreVibrationIntensity(preIntensity);
                updatableGroupEntry.setPreVibrationPause(prePause);
                updatableGroupEntry.setPreVibrationTimes(preTimes);
                break;

            // The picker values are GroupDisplay names, so valueOf restores the constant, and its
            // ordinal selects the label.
            case 8:
                final NotificationGroupEntry.GroupDisplay groupDisplay = NotificationGroupEntry.GroupDisplay.valueOf(
                        data.getStringExtra( "hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE" ) );
                updatableGroupEntry.setGroupDisplay( groupDisplay );
                this.groupDisplayInput.setText( this.groupDisplayLabels[ groupDisplay.ordinal() ] );
                break;

            // Same as group display, for GroupOrder.
            case 9:
                final NotificationGroupEntry.GroupOrder groupOrder = NotificationGroupEntry.GroupOrder.valueOf(
                        data.getStringExtra( "hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE" ) );
                updatableGroupEntry.setGroupOrder( groupOrder );
                this.groupOrderInput.setText( this.groupOrderLabels[ groupOrder.ordinal() ] );
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the view references so that the destroyed fragment does not keep the view tree
        // alive.
        this.nameInput = null;
        this.monitoringSwitch = null;
        this.contentGroup = null;
        this.textOptionsGroup = null;
        this.bandGroup = null;
        this.definedVibrationGroup = null;
        this.signalGroup = null;
        this.repeatGroup = null;
        this.extraGroup = null;
        // The null checks let onDestroy run even when onActivityCreated never assigned these
        // views. Click listeners are cleared before the reference, because each one points back to
        // this fragment.
        if ( this.vibrationCheck != null )
        {
            this.vibrationCheck.setOnClickListener(null);
            this.vibrationCheck = null;
        }
        if ( this.preVibrationCheck != null )
        {
            this.preVibrationCheck.setOnCheckedChangeListener(null);
            this.preVibrationCheck = null;
        }
        if ( this.iconButton != null )
        {
            this.iconButton.setOnClickListener(null);
            this.iconButton = null;
        }
        // content
        this.bandWarningText = null;
        this.appNameCheck = null;
        this.nameCheck = null;
        this.titleCheck = null;
        this.contentCheck = null;
        this.bigContentCheck = null;
        if ( this.textContentInput != null )
        {
            this.textContentInput.setOnClickListener(null);
            this.textContentInput = null;
        }
        this.textContentLabels = null;
        this.textContentValues = null;
        if ( this.displayTimeInput != null )
        {
            this.displayTimeInput.setOnClickListener(null);
            this.displayTimeInput = null;
        }
        this.displayTimeLabels = null;
        this.displayTimeValues = null;
        this.unsupportedText = null;
        this.preAlert = null;
        this.iconCheck = null;
        this.iconPreview = null;
        this.prefixInput = null;
        this.preSignalCheck = null;
        if ( this.counterInput != null )
        {
            this.counterInput.setOnClickListener(null);
            this.counterInput = null;
        }
        this.counterLabels = null;
        if ( this.repeatInput != null )
        {
            this.repeatInput.setOnClickListener(null);
            this.repeatInput = null;
        }
        this.repeatLabels = null;
        if ( this.groupDisplayInput != null )
        {
            this.groupDisplayInput.setOnClickListener(null);
            this.groupDisplayInput = null;
        }
        this.groupDisplayLabels = null;
        if ( this.groupOrderInput != null )
        {
            this.groupOrderInput.setOnClickListener(null);
            this.groupOrderInput = null;
        }
        this.groupOrderLabels = null;
        this.immediateCheck = null;
        this.connectingCheck = null;
        this.reminderCheck = null;
        this.ongoingCheck = null;
        this.screenOffCheck = null;
        this.wakelockCheck = null;
        this.removeDeviceCheck = null;
        this.removeMiBandCheck = null;

        // The adapter's animator may still be running on an icon, so it is cancelled before the
        // adapter is dropped.
        if ( this.alertAdapter != null )
        {
            if ( this.alertAdapter.selectAnimator != null )
            {
                this.alertAdapter.selectAnimator.cancel();
                this.alertAdapter.selectAnimator = null;
            }
            this.alertAdapter = null;
        }
        // onBindViewHolder checks alertList for null, so any bind after this point does nothing.
        this.alertList = null;

        this.device = null;
    }

    @Override
    public void onClick( final View view )
    {
        // instances
        final NotificationEditActivity activity = (NotificationEditActivity) this.getActivity();

        // Each picker case below uses the same guard: no sheet with the ListPickerSheet tag is
        // already shown, the fragment is resumed and not being removed, and the activity is alive.
        // The guard stops double taps from stacking sheets.
        switch ( view.getId() )
        {
            case R.id.content_slice_input_text:
                if ( this.getActivity().getSupportFragmentManager().findFragmentByTag(
                        ListPickerSheet.class.getSimpleName() ) == null && this.isResumed() &&
                        !this.isRemoving() && this.getActivity() != null &&
                        !this.getActivity().isDestroyed() && !this.getActivity().isFinishing() )
                {
                    final long currentTime = System.currentTimeMillis();

                    // Debounce: a click at 10000 ms sets lastDialogTime to 11200 ms, so a second
                    // click at 10500 ms is dropped, and one at 11300 ms opens a sheet.
                    if ( currentTime < this.lastDialogTime )
                    {
                        // ignore new clicks during a simple delay
                        break;
                    }

                    final String tempDir = MiBandageUtils.tempDir;

                    // ignore new clicks during a simple delay
                    this.lastDialogTime = currentTime + 1200L;

                    final NotificationGroupEntry updatableGroupEntry = activity.group;
                    // Request code 2 routes the result to the text slice case of onActivityResult.
                    // The current slice is passed as a string so that the sheet can mark it among
                    // textContentValues.
                    ListPickerSheet.newInstance( this,
                            2, this.getString(2131821064),
                            this.textContentLabels, this.textContentValues,
                            String.valueOf(updatableGroupEntry.getTextContentSlice()) )
                            .show( this.getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName() );
                }
                break;

            case R.id.display_screen_time_input_text:
                if ( this.getActivity().getSupportFragmentManager().findFragmentByTag(
                        ListPickerSheet.class.getSimpleName() ) == null && this.isResumed() &&
                        !this.isRemoving() && this.getActivity() != null &&
                        !this.getActivity().isDestroyed() && !this.getActivity().isFinishing() )
                {
                    final long currentTime = System.currentTimeMillis();

                    if ( currentTime < this.lastDialogTime )
                    {
                        // ignore new clicks during a simple delay
                        break;
                    }

                    final String tempDir = MiBandageUtils.tempDir;

                    // ignore new clicks during a simple delay
                    this.lastDialogTime = currentTime + 1200L;

                    final NotificationGroupEntry updatableGroupEntry = activity.group;
                    // The picker takes string values, so the int display times are converted here
                    // and parsed back in onActivityResult case 3.
                    final String[] valueList = new String[ this.displayTimeValues.length ];
                    for ( int i = 0; i < this.displayTimeValues.length; i++ )
                    {
                        valueList[i] = String.valueOf( this.displayTimeValues[i] );
                    }
                    ListPickerSheet.newInstance( this,
                            3, this.getString(2131821026),
                            this.displayTimeLabels, valueList, String.valueOf(updatableGroupEntry.getDisplayTime()) )
                            .show( this.getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName() );
                }
                break;

            case R.id.vibration_check:
                // The vibration dialog has only a tag guard and no debounce. It is seeded with the
                // entry's current intensity, pause and repetitions, and replies with request code
                // 6.
                if ( this.getActivity().getSupportFragmentManager().findFragmentByTag(
                        VibrateDialogFragment.class.getSimpleName()) == null )
                {
                    final NotificationGroupEntry updatableGroupEntry = activity.group;
                    VibrateDialogFragment.newInstance( this,
                            6, null,
                            updatableGroupEntry.getVibrationIntensity(), updatableGroupEntry.getVibrationPause(),
                            updatableGroupEntry.getVibrationTimes() )
                            .show( this.getActivity().getSupportFragmentManager(), VibrateDialogFragment.class.getSimpleName() );
                }
                break;

            case R.id.icon_check:
                // A null pre-alert is sent as the ALERT_STOP name, which is also the reply
                // onActivityResult treats as "no pre-alert".
                String action = this.preAlert;
                if ( action == null ) action = MiBandIntentService.AlertAction.ALERT_STOP.toString();

                // create new dialog
                final ActionDialogFragment iconDialog = new ActionDialogFragment();

                // arguments
                {
                    final Bundle args = new Bundle();
                    // The request code 1, the title, the current action and two feature flags
                    // travel as arguments: block icon enabled, defined vibration disabled.
                    args.putInt( "hu.selronia.mibandage.action.REQUEST_CODE", 1 );
                    args.putInt( "hu.selronia.mibandage.extra.ARGUMENT_TITLE_ID", 2131821044 );
                    args.putString( "hu.selronia.mibandage.extra.ARGUMENT_MI_BAND_ACTION", action );
                    args.putBoolean( "hu.selronia.mibandage.extra.ARGUMENT_BLOCK_ICON_ENABLED", true );
                    args.putBoolean( "hu.selronia.mibandage.extra.ARGUMENT_VIBRATE_DEFINED_ENABLED", false );
                    iconDialog.setArguments(args);
                }
                // Setting this fragment as the target is how the dialog's result reaches
                // onActivityResult here.
                iconDialog.setTargetFragment( this, 0 );

                // show
                iconDialog.show(activity.getSupportFragmentManager(), "MiBandActionIconDialogFragment" );

                break;

            case R.id.icon_button:
                // Same as vibration_check, but for the pre-vibration values and request code 7.
                if ( this.getActivity().getSupportFragmentManager().findFragmentByTag(
                        VibrateDialogFragment.class.getSimpleName()) == null )
                {
                    final NotificationGroupEntry updatableGroupEntry = activity.group;
                    VibrateDialogFragment.newInstance( this,
                            7, null,
                            updatableGroupEntry.getPreVibrationIntensity(), updatableGroupEntry.getPreVibrationPause(),
                            updatableGroupEntry.getPreVibrationTimes() )
                            .show( this.getActivity().getSupportFragmentManager(), VibrateDialogFragment.class.getSimpleName() );
                }
                break;

            case R.id.counter_input_text:
                if ( this.getActivity().getSupportFragmentManager().findFragmentByTag(
                        ListPickerSheet.class.getSimpleName() ) == null && this.isResumed() &&
                        !this.isRemoving() && this.getActivity() != null &&
                        !this.getActivity().isDestroyed() && !this.getActivity().isFinishing() )
                {
                    final long currentTime = System.currentTimeMillis();

                    if ( currentTime < this.lastDialogTime )
                    {
                        // ignore new clicks during a simple delay
                        break;
                    }

                    final String tempDir = MiBandageUtils.tempDir;

                    // ignore new clicks during a simple delay
                    this.lastDialogTime = currentTime + 1200L;

                    final NotificationGroupEntry updatableGroupEntry = activity.group;
                    // The counter values are the indices "0".."n-1", and the current selection is
                    // the mode's getId2(), which also indexes counterLabels.
                    final String[] valueList = new String[ this.counterLabels.length ];
                    for ( int i = 0; i < this.counterLabels.length; i++ )
                    {
                        valueList[i] = String.valueOf(i);
                    }
                    ListPickerSheet.newInstance( this,
                            4, this.getString(2131821024),
                            this.counterLabels, valueList, String.valueOf(updatableGroupEntry.getCounter().getId2()) )
                            .show( this.getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName() );
                }
                break;

            case R.id.repeat_input_text:
                // Without activity.probeKeyOk the repeat picker does not open; a Snackbar message
                // is shown instead.
                if ( !activity.probeKeyOk )
                {
                    Snackbar.make( this.getView(), 2131820870,
                            Snackbar.LENGTH_LONG ).show();
                    break;
                }

                if ( this.getActivity().getSupportFragmentManager().findFragmentByTag(
                        ListPickerSheet.class.getSimpleName() ) == null && this.isResumed() && !this.isRemoving() &&
                        this.getActivity() != null && !this.getActivity().isDestroyed() &&
                        !this.getActivity().isFinishing() )
                {
                    final long currentTime = System.currentTimeMillis();

                    if ( currentTime < this.lastDialogTime )
                    {
                        // ignore new clicks during a simple delay
                        break;
                    }

                    final String tempDir = MiBandageUtils.tempDir;

                    // ignore new clicks during a simple delay
                    this.lastDialogTime = currentTime + 1200L;

                    final NotificationGroupEntry updatableGroupEntry = activity.group;
                    // The repeat values are indices, matching how repeatLabels is indexed by the
                    // stored repeat.
                    final String[] valueList = new String[ this.repeatLabels.length ];
                    for ( int i = 0; i < this.repeatLabels.length; i++ )
                    {
                        valueList[i] = String.valueOf(i);
                    }
                    ListPickerSheet.newInstance( this,
                            5, this.getString(2131821055),
                            this.repeatLabels, valueList, String.valueOf(updatableGroupEntry.getRepeat()) )
                            .show( this.getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName() );
                }
                break;

            case R.id.group_display_input_text:
                if ( this.getActivity().getSupportFragmentManager().findFragmentByTag(
                        ListPickerSheet.class.getSimpleName() ) == null && this.isResumed() && !this.isRemoving() &&
                        this.getActivity() != null && !this.getActivity().isDestroyed() &&
                        !this.getActivity().isFinishing() )
                {
                    final long currentTime = System.currentTimeMillis();

                    // Same debounce as above, written on one line.
                    if ( currentTime < this.lastDialogTime ) break;

                    final String tempDir = MiBandageUtils.tempDir;

                    // ignore new clicks during a simple delay
                    this.lastDialogTime = currentTime + 1200L;

                    final NotificationGroupEntry updatableGroupEntry = activity.group;
                    // The current selection is passed as the enum constant's name, because the
                    // values array holds names.
                    ListPickerSheet.newInstance( this,
                            8, this.getString(2131821034),
                            this.groupDisplayLabels, this.groupDisplayValues, updatableGroupEntry.getGroupDisplay().name() )
                            .show( this.getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName() );
                }
                break;

            case R.id.group_order_input_text:
                if ( this.getActivity().getSupportFragmentManager().findFragmentByTag(
                        ListPickerSheet.class.getSimpleName() ) == null && this.isResumed() && !this.isRemoving() &&
                        this.getActivity() != null && !this.getActivity().isDestroyed() &&
                        !this.getActivity().isFinishing() )
                {
                    final long currentTime = System.currentTimeMillis();

                    if ( currentTime < this.lastDialogTime ) break;

                    final String tempDir = MiBandageUtils.tempDir;

                    // ignore new clicks during a simple delay
                    this.lastDialogTime = currentTime + 1200L;

                    final NotificationGroupEntry updatableGroupEntry = activity.group;
                    // Same as group display, with request code 9 and the GroupOrder arrays.
                    ListPickerSheet.newInstance( this,
                            9, this.getString(2131821035),
                            this.groupOrderLabels, this.groupOrderValues, updatableGroupEntry.getGroupOrder().name() )
                            .show( this.getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName() );
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged( final CompoundButton buttonView, final boolean isChecked )
    {
        switch ( buttonView.getId() )
        {
            // Stores the new monitoring flag, then re-derives enabled and visible states. The
            // adapter is rebound because onBindViewHolder reads alertList.isEnabled(), which
            // updateViews has just set.
            case R.id.monitoring_switch:
                final NotificationGroupEntry updatableGroupEntry = ((NotificationEditActivity) this.getActivity())
                        .group;
                updatableGroupEntry.setMonitoring(isChecked);
                this.updateViews(false);
                this.alertAdapter.notifyDataSetChanged();
                break;

            // App name and contact name are mutually exclusive: checking one unchecks the other.
            // Unchecking one leaves the other as it is.
            case R.id.app_name_check:
                if ( isChecked ) this.nameCheck.setChecked(false);
                break;

            case R.id.contact_name_check:
                if ( isChecked ) this.appNameCheck.setChecked(false);
                break;

            // Content and big content are also mutually exclusive. The slice input stays enabled
            // while either is checked, for example when checking big content unchecks content,
            // this handler runs with false while big content is already checked.
            case R.id.content_check:
                if ( isChecked ) this.bigContentCheck.setChecked(false);
                this.textContentInput.setEnabled( isChecked || this.bigContentCheck.isChecked() );
                break;

            case R.id.content_big_text_check:
                if ( isChecked ) this.contentCheck.setChecked(false);
                this.textContentInput.setEnabled( isChecked || this.bigContentCheck.isChecked() );
                break;

            // iconButton edits the pre-vibration pattern, so it is usable only while pre-vibration
            // is checked.
            case R.id.pre_vibration_check:
                this.iconButton.setEnabled( isChecked );
                break;
        }
    }

    /**
     * With fullUpdate it copies every entry field into the widgets. It then always recomputes
     * enabled and visible states from the monitoring switch, the selected alert action, device
     * capabilities and activity.probeKeyOk. Later branches override the generic monitoring-based
     * enabling.
     */
    public void updateViews( final boolean fullUpdate )
    {
        final NotificationEditActivity activity = (NotificationEditActivity) this.getActivity();

        // initialize
        final NotificationGroupEntry updatableGroupEntry = activity.group;
        this.monitoringSwitch.setText( this.getString( updatableGroupEntry.isMonitoring() ?
                2131821037 : 2131821038 ) );

        // full update
        if ( fullUpdate )
        {
            this.nameInput.setText(updatableGroupEntry.getName());

            // mi band alert select list
            for ( int i = 0; i < this.alertOptions.length; i++ )
            {
                if ( this.alertOptions[i].alert.name().equals( updatableGroupEntry.getAlert() ) )
                {
                    this.alertAdapter.selected = i;
                    break;
                }
            }
            this.alertList.scrollToPosition(this.alertAdapter.selected);

            // text options
            this.appNameCheck.setChecked( updatableGroupEntry.isTextAppName() );
            // Listener attached only after the first setChecked, so the stored pair is loaded
            // without unchecking each other.
            this.appNameCheck.setOnCheckedChangeListener(this);
            this.nameCheck.setChecked( updatableGroupEntry.isTextName() );
            this.nameCheck.setOnCheckedChangeListener(this);
            this.titleCheck.setChecked( updatableGroupEntry.isTextTitle() );
            // contentCheck already has its listener, so loading it can uncheck big content and
            // update the slice input. Because big content is loaded after it, an entry with both
            // true ends with only big content checked.
            this.contentCheck.setChecked( updatableGroupEntry.isTextContent() );
            this.bigContentCheck.setChecked( updatableGroupEntry.isTextBigContent() );
            // 1-based slices: stored slice 3 gives pos 2 and the label at index 2. Slice 1 gives
            // pos 0 and falls to the else branch, which shows label 0 and stores 1 again. Any
            // other out-of-range value is reset to slice 1.
            if ( !this.device.isSupportIconText() )
            {
                final int pos = updatableGroupEntry.getTextContentSlice() - 1;
                if ( pos > 0 && pos < this.textContentValues.length )
                {
                    this.textContentInput.setText( this.textContentLabels[pos] );
                }
                else
                {
                    this.textContentInput.setText( this.textContentLabels[0] );
                    updatableGroupEntry.setTextContentSlice(1);
                }
            }
            else
            {
                // Slice 0 is the special first entry of the icon-text list.
                if ( updatableGroupEntry.getTextContentSlice() == 0 )
                {
                    this.textContentInput.setText( this.textContentLabels[0] );
                }
                else
                {
                    // Undoes the index-to-length mapping from onActivityCreated: slice 30 gives
                    // index 1, and slice 45 gives index 16. A value outside the list, such as 10
                    // giving -19, resets the entry to 0.
                    final int pos = updatableGroupEntry.getTextContentSlice() - 30 + 1;
                    if ( pos > 0 && pos < this.textContentLabels.length )
                    {
                        this.textContentInput.setText( this.textContentLabels[pos] );
                    }
                    else
                    {
                        this.textContentInput.setText( this.textContentLabels[0] );
                        updatableGroupEntry.setTextContentSlice(0);
                    }
                }
            }

            // bottom editor initializations
            final int displayTimeValue = updatableGroupEntry.getDisplayTime();
            for ( int i = 0; i < this.displayTimeValues.length; i++ )
            {
                if ( this.displayTimeValues[i] == displayTimeValue )
                {
                    this.displayTimeInput.setText( this.displayTimeLabels[i] );
                    break;
                }
            }

            // signal
            this.preVibrationCheck.setChecked( updatableGroupEntry.isPreVibration() );
            // Keeps iconButton in step with pre-vibration, since setChecked may not fire the
            // listener when the state does not change.
            this.iconButton.setEnabled( this.preVibrationCheck.isChecked() );

            this.preSignalCheck.setChecked( updatableGroupEntry.isPreSignal() );
            this.preSignalCheck.setEnabled( this.preSignalSupported );
            this.prefixInput.setText( updatableGroupEntry.getPrefix() );
            this.preAlert = updatableGroupEntry.getPreAlert();
            // A missing or empty pre-alert shows the first pre-alert icon. An unknown name leaves
            // the icon unchanged.
            if ( this.preAlert == null || this.preAlert.isEmpty() )
            {
                this.iconCheck.setButtonDrawable( this.preAlertOptions[0].drawable );
            }
            else for ( int i = 0; i < this.preAlertOptions.length; i++ )
            {
                if ( this.preAlertOptions[i].alert.name().equals( this.preAlert ) )
                {
                    this.iconCheck.setButtonDrawable( this.preAlertOptions[i].drawable );
                    break;
                }
            }
            this.immediateCheck.setChecked( updatableGroupEntry.isImmediate() );
            this.connectingCheck.setChecked( updatableGroupEntry.isConnecting() );
            this.reminderCheck.setChecked( updatableGroupEntry.isReminder() );
            this.ongoingCheck.setChecked( updatableGroupEntry.isOngoing() );
            this.screenOffCheck.setChecked( updatableGroupEntry.isScreenOff() );

            // Both labels are indexed directly by stored values, so they must be valid indices of
            // their arrays.
            this.counterInput.setText( this.counterLabels[ updatableGroupEntry.getCounter().getId2() ] );
            this.repeatInput.setText( this.repeatLabels[ updatableGroupEntry.getRepeat() ] );
            this.wakelockCheck.setChecked( updatableGroupEntry.isWakelock() );

            this.groupDisplayInput.setText( this.groupDisplayLabels[
                    updatableGroupEntry.getGroupDisplay().ordinal() ] );
            this.groupOrderInput.setText( this.groupOrderLabels[
                    updatableGroupEntry.getGroupOrder().ordinal() ] );
            this.removeDeviceCheck.setChecked( updatableGroupEntry.isRemoveDevice() );
            this.removeMiBandCheck.setChecked( updatableGroupEntry.isRemoveMiBand() );

            // Set last, because when the switch state changes its listener writes the same flag
            // back and runs updateViews(false) over widgets that are already loaded.
            this.monitoringSwitch.setChecked( updatableGroupEntry.isMonitoring() );
        }

        // ensuring appearance validity
        this.preVibrationCheck.setEnabled( updatableGroupEntry.isMonitoring() );
        this.iconButton.setEnabled( updatableGroupEntry.isMonitoring() );
        this.immediateCheck.setEnabled( updatableGroupEntry.isMonitoring() );
        this.connectingCheck.setEnabled( updatableGroupEntry.isMonitoring() );
        this.reminderCheck.setEnabled( updatableGroupEntry.isMonitoring() );
        this.ongoingCheck.setEnabled( updatableGroupEntry.isMonitoring() );
        this.screenOffCheck.setEnabled( updatableGroupEntry.isMonitoring() );
        this.counterInput.setEnabled( updatableGroupEntry.isMonitoring() );
        this.repeatInput.setEnabled( updatableGroupEntry.isMonitoring() );
        this.wakelockCheck.setEnabled( updatableGroupEntry.isMonitoring() );
        this.groupDisplayInput.setEnabled( updatableGroupEntry.isMonitoring() );
        this.groupOrderInput.setEnabled( updatableGroupEntry.isMonitoring() );
        this.removeDeviceCheck.setEnabled( updatableGroupEntry.isMonitoring() );
        this.removeMiBandCheck.setEnabled( updatableGroupEntry.isMonitoring() );

        // enable/disable alert list
        this.alertList.setEnabled( updatableGroupEntry.isMonitoring() );

        // select action
        final MiBandIntentService.AlertAction action =
                MiBandIntentService.AlertAction.valueOf( updatableGroupEntry.getAlert() );

        // extra filters
        if ( this.device.isSupportMenuNotificationsClearAll() && action !=
                MiBandIntentService.AlertAction.ALERT_VIBRATE && action !=
                MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED )
        {
            this.extraGroup.setVisibility(View.VISIBLE);
        }
        else this.extraGroup.setVisibility(View.GONE);

        // prepare alert options
        if ( this.monitoringSwitch.isChecked() && action != MiBandIntentService.AlertAction.ALERT_VIBRATE
                && ( action == MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED
                || action == MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT
                || this.device.isSupportIconText() ) )
        {
            // Defined vibration shows only its own group. The app name is forced on, every text
            // option is forced off and disabled, and the pre-alert and prefix are cleared.
            if ( action == MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED )
            {
                    this.appNameCheck.setChecked(true);
                    this.appNameCheck.setEnabled(false);
                    this.nameCheck.setChecked(false);
                    this.nameCheck.setEnabled(false);
                    this.titleCheck.setChecked(false);
                    this.titleCheck.setEnabled(false);
                    this.contentCheck.setChecked(false);
                    this.contentCheck.setEnabled(false);
                    this.bigContentCheck.setChecked(false);
                    this.bigContentCheck.setEnabled(false);
                    this.textContentInput.setSelection(0);
                    this.textContentInput.setEnabled(false);
                    this.displayTimeInput.setEnabled(false);
                    this.vibrationCheck.setEnabled(true);
                    this.preAlert = null;
                    this.iconCheck.setButtonDrawable( this.preAlertOptions[0].drawable );
                    this.iconCheck.setEnabled(false);
                    this.iconPreview.setEnabled(false);
                    this.prefixInput.setText(null);
                    this.prefixInput.setEnabled(false);
                    this.preVibrationCheck.setChecked(false);
                    this.preVibrationCheck.setEnabled(false);
                    this.iconButton.setEnabled( this.preVibrationCheck.isChecked() );
                    this.bandWarningText.setVisibility(View.GONE);
                    this.contentGroup.setVisibility(View.GONE);
                    this.textOptionsGroup.setVisibility(View.GONE);
                    this.bandGroup.setVisibility(View.GONE);
                    this.signalGroup.setVisibility(View.GONE);
                    this.repeatGroup.setVisibility(View.GONE);
                    this.definedVibrationGroup.setVisibility(View.VISIBLE);
            }
            else
            {
                // The content group exists only for devices with sender support. There, the
                // app-name and contact-name boxes need activity.probeKeyOk, and without it the
                // band warning is shown instead.
                if ( this.device.isSupportSender() )
                {
                    if ( activity.probeKeyOk )
                    {
                        this.bandWarningText.setVisibility(View.GONE);
                        this.appNameCheck.setEnabled(true);
                        this.nameCheck.setEnabled(true);
                    }
                    else
                    {
                        this.bandWarningText.setVisibility(View.VISIBLE);
                        this.appNameCheck.setEnabled(false);
                        this.nameCheck.setEnabled(false);
                    }

                    this.contentGroup.setVisibility(View.VISIBLE);
                }
                else
                {
                    this.contentGroup.setVisibility(View.GONE);
                    this.bandWarningText.setVisibility(View.GONE);
                }

                // enable title/content
                this.titleCheck.setEnabled(true);
                this.contentCheck.setEnabled(true);
                this.bigContentCheck.setEnabled(true);
                this.textContentInput.setEnabled( this.contentCheck.isChecked() ||
                        this.bigContentCheck.isChecked() );
                if ( !( this.contentCheck.isChecked() || this.bigContentCheck.isChecked() ) )
                    this.textContentInput.setSelection(0);

                // disable vibrate defined
                this.vibrationCheck.setEnabled(false);

                // enable pre-signals
                this.iconCheck.setEnabled( !this.device.isSupportIconText() && activity.probeKeyOk );
                this.iconPreview.setEnabled( !this.device.isSupportIconText() && activity.probeKeyOk );
                this.prefixInput.setEnabled( !this.device.isSupportIconText() && activity.probeKeyOk );

                // show/hide options
                this.definedVibrationGroup.setVisibility(View.GONE);
                this.textOptionsGroup.setVisibility(View.VISIBLE);
                this.bandGroup.setVisibility(View.VISIBLE);
                // Display time is offered only with icon text. Otherwise it is forced to 0 in the
                // entry, not just disabled.
                if ( this.device.isSupportIconText() )
                {
                    this.displayTimeInput.setEnabled(true);
                }
                else
                {
                    updatableGroupEntry.setDisplayTime(0);
                    this.displayTimeInput.setEnabled(false);
                }

                this.signalGroup.setVisibility(View.VISIBLE);
                // With icon text, the pre-alert and prefix are cleared and the repeat options are
                // hidden. Without it, repeat is shown.
                if ( this.device.isSupportIconText() )
                {
                    this.preAlert = null;
                    this.prefixInput.setText(null);
                    this.repeatGroup.setVisibility(View.GONE);
                }
                else
                {
                    this.repeatGroup.setVisibility(View.VISIBLE);
                }
            }

            // enable signal
            if ( activity.probeKeyOk )
            {
                this.preSignalCheck.setEnabled(this.preSignalSupported);
                this.preVibrationCheck.setEnabled(true);
                this.iconButton.setEnabled( this.preVibrationCheck.isChecked() );
                this.unsupportedText.setVisibility(View.GONE);
            }
            else
            {
                this.preSignalCheck.setChecked(true);
                this.preSignalCheck.setEnabled(false);
                this.preVibrationCheck.setChecked(false);
                this.preVibrationCheck.setEnabled(false);
                this.iconButton.setEnabled( this.preVibrationCheck.isChecked() );
                this.unsupportedText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            this.appNameCheck.setChecked(true);
            this.appNameCheck.setEnabled(false);
            this.nameCheck.setChecked(false);
            this.nameCheck.setEnabled(false);
            this.titleCheck.setChecked(false);
            this.titleCheck.setEnabled(false);
            this.contentCheck.setChecked(false);
            this.contentCheck.setEnabled(false);
            this.bigContentCheck.setChecked(false);
            this.bigContentCheck.setEnabled(false);
            this.textContentInput.setSelection(0);
            this.textContentInput.setEnabled(false);
            this.displayTimeInput.setEnabled(false);
            this.vibrationCheck.setEnabled(false);
            if ( activity.probeKeyOk )
            {
                // Pre-signal is enabled only when the switch is on and the device supports it.
                this.preSignalCheck.setEnabled( this.monitoringSwitch.isChecked() ?
                        this.preSignalSupported : false );
                this.preVibrationCheck.setEnabled( this.monitoringSwitch.isChecked() );
                this.iconButton.setEnabled( this.preVibrationCheck.isChecked() );
                this.unsupportedText.setVisibility(View.GONE);
            }
            else
            {
                this.preSignalCheck.setChecked(true);
                this.preSignalCheck.setEnabled(false);
                this.preVibrationCheck.setChecked(false);
                this.preVibrationCheck.setEnabled(false);
                this.iconButton.setEnabled( this.preVibrationCheck.isChecked() );
                this.unsupportedText.setVisibility(View.VISIBLE);
            }
            this.preAlert = null;
            this.iconCheck.setButtonDrawable( this.preAlertOptions[0].drawable );
            this.prefixInput.setText(null);
            this.prefixInput.setEnabled(false);
            this.iconPreview.setEnabled(false);
            this.definedVibrationGroup.setVisibility(View.GONE);
            this.bandWarningText.setVisibility(View.GONE);
            this.contentGroup.setVisibility(View.GONE);
            this.textOptionsGroup.setVisibility(View.GONE);
            this.bandGroup.setVisibility(View.GONE);
            this.repeatGroup.setVisibility(View.GONE);
            // The signal group stays visible except for the two vibrate actions.
            if ( action == MiBandIntentService.AlertAction.ALERT_VIBRATE
                    || action == MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED )
            {
                this.signalGroup.setVisibility(View.GONE);
            }
            else this.signalGroup.setVisibility(View.VISIBLE);

            // focus the name field
            this.nameInput.requestFocus();
        }
    }

    /*
     * Adapter of the alert icon list.
     */
    public class AlertAdapter extends RecyclerView.Adapter
    {
        /**
         * Index into alertOptions of the highlighted icon. It is written by updateViews and by
         * item clicks.
         */
        public int selected = 0;
        /**
         * A single pulse animation, loaded once. It is retargeted to whichever icon is bound as
         * selected, and cancelled in onDestroy.
         */
        public AnimatorSet selectAnimator;

        public AlertAdapter()
        {
            this.selectAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(
                    NotificationEditFragment2.this.getContext(), R.animator.icon_select_pulse);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( final ViewGroup parent, final int viewType )
        {
            final View view = LayoutUtils.inflate( parent, 2131493150, parent, false );
            // Each item view gets an AlertViewHolder, which registers the click handler.
            return new AlertViewHolder( view );
        }

        @Override
        public void onBindViewHolder( final RecyclerView.ViewHolder viewHolder, final int position )
        {
            // alertList is null after onDestroy, and then binding leaves the holder untouched.
            if ( NotificationEditFragment2.this.alertList != null )
            {
                final AlertViewHolder alertViewHolder = (AlertViewHolder) viewHolder;
                alertViewHolder.icon.setImageDrawable(
                        NotificationEditFragment2.this.alertOptions[position].drawable );

                // apply selections
                if ( NotificationEditFragment2.this.alertList.isEnabled() )
                {
                    ((AlertViewHolder) viewHolder).icon.setEnabled(true);

                    final boolean selected = position == this.selected;
                    ((AlertViewHolder) viewHolder).icon.setSelected( selected );
                    if ( selected && this.selectAnimator != null )
                    {
                        try
                        {
                            if ( this.selectAnimator.isStarted() )
                            {
                                this.selectAnimator.end();
                            }
                            this.selectAnimator.setTarget( ((AlertViewHolder) viewHolder).icon );
                            this.selectAnimator.start();
                        }
                        catch ( final Exception e )
                        {
                            // animation failures are ignored
                        }
                    }
                }
                else
                {
                    ((AlertViewHolder) viewHolder).icon.setEnabled(false);
                    ((AlertViewHolder) viewHolder).icon.setSelected(false);
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // Returns 0 before the icon array is built and after it is lost.
            return NotificationEditFragment2.this.alertOptions != null ?
                    NotificationEditFragment2.this.alertOptions.length : 0;
        }

        public class AlertViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener
        {
            public AppCompatImageView icon;

            public AlertViewHolder( final View itemView )
            {
                super(itemView);

                // The whole item view is clickable, not only the icon inside it.
                this.icon = itemView.findViewById( R.id.icon_image );
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick( final View view )
            {
                // getAdapterPosition() returns NO_POSITION when the holder has no current
                // position; then the entry is not changed.
                this.getOuter().selected = this.getAdapterPosition();

                if ( this.getOuter().selected == RecyclerView.NO_POSITION ) return;

                // Rebinding every item moves the highlight and the pulse to the newly selected
                // icon.
                this.getOuter().notifyDataSetChanged();

                final NotificationGroupEntry updatableGroupEntry = ((NotificationEditActivity)
                        NotificationEditFragment2.this.getActivity() ).group;

                // update alert info
                updatableGroupEntry.setAlert(
                        this.getOuter().getOuter().alertOptions[ this.getOuter().selected ].alert.name() );

                // The chosen alert decides which option groups are visible, so states are
                // recomputed without reloading the fields.
                NotificationEditFragment2.this.updateViews(false);
            }

            /**
             * Returns the enclosing adapter, for use inside this holder's click handler.
             */
            private AlertAdapter getOuter()
            {
                return AlertAdapter.this;
            }
        }

        /**
         * Returns the enclosing fragment instance.
         */
        private NotificationEditFragment2 getOuter()
        {
            return NotificationEditFragment2.this;
        }
    }

    /**
     * Runs three checks on the given activity and returns true only if all pass. Any failed check,
     * and any exception, finishes the activity and returns false.
     */
    public static final boolean verifyIntegrity( final ThemeAwareBaseActivity activity )
    {
        try
        {
            // Calls, through reflection, a PackageManager method taking a String and an int, with
            // the package name and 64. The method, field and class names all come from
            // StringDecoder.
            final Object info = PackageManager.class.getMethod(
                    StringDecoder.decodeString(new byte[]{}),
                    String.class, int.class ).invoke(
                    activity.getPackageManager(), activity.getPackageName(), 64 );
            final Object[] entries = (Object[]) info.getClass().getDeclaredField(
                    StringDecoder.decodeString(new byte[]{}) ).get( info );
            // A method of a class loaded by name is invoked on the first entry of the array read
            // above, and must return a char array.
            final char[] chars = (char[]) Class.forName( StringDecoder.decodeString(new byte[]{}) )
                    .getDeclaredMethod( StringDecoder.decodeString(new byte[]{}) ).invoke( entries[0] );
            // check
            final char expected = activity.getString( 2131821306 ).charAt(0);
            // The check compares the character at index 482 with the first character of a string
            // resource.
            if ( chars[482] != expected )
            {
                activity.finish();
                return false;
            }

            // application class check
            final ApplicationInfo appInfo = activity.getPackageManager()
                    .getApplicationInfo( activity.getPackageName(), 0 );
            // Fails when the manifest's application name is set and is not part of MiBandageApp's
            // canonical name, or when the running Application is not exactly MiBandageApp.
            if ( ( appInfo != null && appInfo.name != null && !MiBandageApp.class.getCanonicalName()
                    .contains( appInfo.name ) ) || !MiBandageApp.class.equals(
                    activity.getApplication().getClass() ) )
            {
                activity.finish();
                return false;
            }
            // debug detection
            if ( ( activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 )
            {
                // forget the paired band and log event
                activity.prefs.edit().putString( "pref_mi_band_mac_address", null ).apply();
                if ( activity instanceof MainActivity2 )
                {
                    final Bundle params = new Bundle();
                    params.putString( "content_type", "problem.debuggable" );
                    MiBandageApp.logEvent( "select_content", params );
                }

                // kill
                activity.finish();
                return false;
            }
        }
        catch ( final Exception e )
        {
            // kill
            activity.finish();
            return false;
        }

        return true;
    }
}
