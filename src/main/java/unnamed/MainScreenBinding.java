/*
 * Holds direct references to the views of one data-bound screen and leaves the model hookup to a
 * subclass. A caller builds an instance by passing a binding component, the root view, a count of
 * locally observed fields and the individual views. The constructor hands the first three to
 * ViewDataBinding and stores the named views in public final fields. Code then reads those fields
 * instead of looking views up by id, and calls setViewModel to supply the DeviceModel that the
 * concrete subclass applies to them.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

/**
 * Abstract because setViewModel has no body here, so an instance must come from a subclass that
 * implements it; every field is fixed once the constructor returns.
 */
public abstract class MainScreenBinding extends ViewDataBinding {

  /**
   * A static final int initialised with a literal is a compile-time constant, so code that reads
   * it gets the value 0 copied in when compiled, and changing it requires recompiling those
   * callers.
   */
  public static final int DEFAULT_VALUE = 0;

  /**
   * The divider, separator and headerDivider fields are typed as plain View, so only View methods
   * such as setVisibility are available on them without a cast.
   */
  public final View dividerTop;

  public final View dividerMiddle;

  public final View dividerBottom;

  public final View dividerSecond;

  /**
   * Text fields use MaterialTextView, a TextView subclass, so setText and the usual TextView calls
   * apply directly.
   */
  public final MaterialTextView titleText;

  /**
   * AppCompatButton is a text button, unlike the AppCompatImageButton fields further down;
   * saveButton has the same type.
   */
  public final AppCompatButton actionButton;

  /**
   * A ConstraintLayout Group: setVisibility or setElevation called on it is applied to every view
   * whose id the group references, so hiding it hides them together even though some of them also
   * have their own fields here.
   */
  public final Group contentGroup;

  /**
   * Held as RelativeLayout, so callers can add, remove or reposition its children through the
   * ViewGroup API.
   */
  public final RelativeLayout headerLayout;

  public final MaterialTextView subtitleText;

  public final MaterialTextView valueText;

  public final MaterialTextView unitText;

  public final MaterialTextView labelText;

  public final View separatorView;

  /**
   * Chip fields, this one and filterChip, can be checkable or closable; whether they are depends
   * on their layout attributes, not on this class.
   */
  public final Chip statusChip;

  public final AppCompatImageView iconImage;

  public final MaterialTextView captionText;

  public final AppCompatImageView arrowImage;

  public final MaterialTextView timeText;

  public final MaterialTextView dateText;

  public final MaterialTextView tempText;

  public final MaterialTextView humidityText;

  public final MaterialTextView windText;

  public final MaterialTextView pressureText;

  /**
   * Whether this ProgressBar spins indefinitely or shows setProgress values depends on its
   * indeterminate setting in the layout.
   */
  public final ProgressBar loadingBar;

  public final MaterialTextView cloudText;

  public final View bottomDivider;

  public final MaterialTextView sunriseText;

  public final MaterialTextView sunsetText;

  public final MaterialTextView uvText;

  public final Chip filterChip;

  /**
   * MaterialButton extends AppCompatButton, so it accepts everything actionButton does plus
   * Material options such as an icon and corner radius.
   */
  public final MaterialButton retryButton;

  public final MaterialTextView rainText;

  public final AppCompatImageButton deleteButton;

  public final MaterialTextView snowText;

  public final AppCompatImageView weatherIcon;

  public final MaterialTextView forecastText;

  public final AppCompatImageView shareIcon;

  public final MaterialTextView minTempText;

  public final MaterialTextView maxTempText;

  public final MaterialTextView feelsLikeText;

  public final MaterialTextView visibilityText;

  /**
   * From here on, most AppCompatImageButton fields show an image rather than text; this class
   * attaches no click listeners, so each one needs its own listener set by the code that uses the
   * binding.
   */
  public final AppCompatImageButton refreshButton;

  public final AppCompatImageButton backButton;

  public final AppCompatImageButton settingsButton;

  public final AppCompatImageButton menuButton;

  public final AppCompatImageButton favoriteButton;

  public final AppCompatImageButton searchButton;

  public final AppCompatImageButton addButton;

  public final AppCompatImageButton removeButton;

  public final AppCompatImageButton editButton;

  public final AppCompatImageButton closeButton;

  public final AppCompatImageButton infoButton;

  public final AppCompatImageButton helpButton;

  public final AppCompatImageButton playButton;

  public final AppCompatImageButton pauseButton;

  /**
   * logoImage is an AppCompatImageView placed among the image buttons, so unlike an ImageButton it
   * is not focusable by default.
   */
  public final AppCompatImageView logoImage;

  public final AppCompatImageButton nextButton;

  public final AppCompatImageButton previousButton;

  public final AppCompatImageButton upButton;

  public final AppCompatImageButton downButton;

  public final AppCompatImageButton leftButton;

  public final AppCompatImageButton rightButton;

  public final AppCompatImageButton copyButton;

  public final AppCompatImageButton pasteButton;

  public final AppCompatImageButton cancelButton;

  public final AppCompatImageButton confirmButton;

  public final AppCompatImageButton toggleButton;

  public final AppCompatImageButton moreButton;

  public final MaterialTextView hintText;

  public final AppCompatImageButton overflowButton;

  public final View headerDivider;

  public final MaterialTextView errorText;

  public final MaterialTextView summaryText;

  public final MaterialTextView detailText;

  public final MaterialTextView noteText;

  public final MaterialTextView footerText;

  public final MaterialTextView badgeText;

  public final AppCompatImageButton shareButton;

  /**
   * SwitchMaterial fields hold a two-state checked value; read it with isChecked and react with
   * setOnCheckedChangeListener, which fires for programmatic setChecked changes as well as for
   * taps.
   */
  public final SwitchMaterial notificationSwitch;

  public final AppCompatImageButton callButton;

  public final SwitchMaterial vibrationSwitch;

  public final AppCompatImageButton mapButton;

  public final AppCompatButton saveButton;

  public final AppCompatImageButton emailButton;

  public final SwitchMaterial autoUpdateSwitch;

  /**
   * MaterialCheckBox fields also extend CompoundButton, so the same isChecked and listener calls
   * work on them.
   */
  public final MaterialCheckBox enableCheckBox;

  public final MaterialTextView optionText;

  public final MaterialCheckBox rememberCheckBox;

  public final SwitchMaterial darkModeSwitch;

  public final AppCompatImageButton phoneButton;

  public final SwitchMaterial locationSwitch;

  public final AppCompatImageButton calendarButton;

  public final SwitchMaterial soundSwitch;

  public final AppCompatImageButton galleryButton;

  public final View dividerFourth;

  public final View dividerFifth;

  public final View dividerSixth;

  public final View dividerSeventh;

  /**
   * These three are check boxes, not radio buttons, so nothing in the widgets themselves prevents
   * celsiusCheckBox, fahrenheitCheckBox and kelvinCheckBox from being checked together; any
   * one-of-three rule has to be kept by the code that handles them.
   */
  public final MaterialCheckBox celsiusCheckBox;

  public final MaterialCheckBox fahrenheitCheckBox;

  public final MaterialCheckBox kelvinCheckBox;

  public final MaterialTextView unitLabelText;

  public final AppCompatImageButton cameraButton;

  /**
   * A RadioGroup unchecks its other RadioButton children when one is checked; metricRadioButton
   * and imperialRadioButton get that exclusion only if they are children of this group in the
   * layout.
   */
  public final RadioGroup unitRadioGroup;

  public final MaterialRadioButton metricRadioButton;

  public final MaterialRadioButton imperialRadioButton;

  public final MaterialTextView emptyText;

  public final View dividerEighth;

  /**
   * The edit text holds the typed value, and getText returns an Editable that needs toString for a
   * String; Material draws errors and hints from the TextInputLayout that wraps an edit text, so
   * those calls go to a layout field, not here.
   */
  public final TextInputEditText cityInput;

  public final TextInputLayout cityInputLayout;

  /**
   * Same arrangement as for cityInput: text is read from apiKeyInput, while errors and hints are
   * set through apiKeyInputLayout when it wraps this field.
   */
  public final TextInputEditText apiKeyInput;

  public final TextInputLayout apiKeyInputLayout;

  public final SwitchMaterial syncSwitch;

  public final AppCompatImageButton micButton;

  public final AppCompatImageButton keyboardButton;

  public final SwitchMaterial wifiSwitch;

  public final AppCompatImageButton scanButton;

  /**
   * FrameLayout stacks its children on top of each other, with a later child drawn over earlier
   * ones.
   */
  public final FrameLayout contentFrame;

  public final View dividerNinth;

  /**
   * Takes the view references in one fixed positional order; because many neighbouring parameters
   * share a type, swapping two of the same type still compiles and silently binds the wrong view,
   * so the argument order at the call site must match this list exactly.
   */
  public MainScreenBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View dividerTop, View dividerMiddle, View dividerBottom, View dividerSecond,
      MaterialTextView titleText, Guideline bottomGuideline, Guideline startGuideline,
      AppCompatImageView leadingIcon, MaterialTextView leadingText, Barrier barStart,
      AppCompatButton actionButton, Group contentGroup, MaterialCardView cardFourth,
      MaterialCardView cardSecond, MaterialCardView cardThird, AppCompatImageView cardIcon,
      MaterialTextView cardText, RelativeLayout headerLayout, MaterialTextView subtitleText,
      MaterialTextView valueText, MaterialTextView unitText, MaterialTextView labelText,
      View separatorView, Barrier barEnd, Chip statusChip, AppCompatImageView iconImage,
      MaterialTextView captionText, AppCompatImageView arrowImage, MaterialTextView timeText,
      MaterialTextView trailingText, MaterialTextView dateText, MaterialTextView extraTextA,
      MaterialTextView extraTextB, MaterialTextView tempText, MaterialTextView extraTextC,
      MaterialTextView humidityText, MaterialTextView extraTextD, MaterialTextView windText,
      MaterialTextView extraTextE, MaterialTextView pressureText, MaterialTextView extraTextF,
      ProgressBar loadingBar, MaterialTextView cloudText, View bottomDivider,
      MaterialTextView sunriseText, MaterialTextView extraTextG, MaterialTextView sunsetText,
      MaterialTextView uvText, Chip filterChip, MaterialButton retryButton,
      MaterialTextView rainText, Barrier rightBarrier, AppCompatImageButton deleteButton,
      MaterialTextView snowText, AppCompatImageView weatherIcon, MaterialTextView forecastText,
      AppCompatImageView shareIcon, MaterialTextView extraTextH, MaterialTextView minTempText,
      MaterialTextView maxTempText, MaterialTextView feelsLikeText, MaterialTextView visibilityText,
      AppCompatImageButton refreshButton, AppCompatImageButton backButton,
      AppCompatImageButton settingsButton, AppCompatImageButton menuButton,
      AppCompatImageButton favoriteButton, AppCompatImageButton searchButton,
      AppCompatImageButton addButton, AppCompatImageButton removeButton,
      AppCompatImageButton editButton, AppCompatImageButton closeButton,
      AppCompatImageButton infoButton, AppCompatImageButton helpButton,
      AppCompatImageButton playButton, AppCompatImageButton pauseButton, AppCompatImageView logoImage,
      AppCompatImageButton nextButton, AppCompatImageButton previousButton,
      AppCompatImageButton upButton, AppCompatImageButton downButton,
      AppCompatImageButton leftButton, AppCompatImageButton rightButton,
      AppCompatImageButton copyButton, AppCompatImageButton pasteButton,
      AppCompatImageButton cancelButton, AppCompatImageButton confirmButton,
      AppCompatImageButton toggleButton, AppCompatImageButton moreButton,
      MaterialTextView hintText, AppCompatImageButton overflowButton, View headerDivider,
      MaterialTextView errorText, MaterialTextView extraTextI, MaterialTextView summaryText,
      MaterialTextView detailText, MaterialTextView noteText, MaterialTextView footerText,
      MaterialTextView badgeText, MaterialTextView extraTextJ,
      AppCompatImageButton shareButton, SwitchMaterial notificationSwitch,
      AppCompatImageButton callButton, SwitchMaterial vibrationSwitch,
      AppCompatImageButton mapButton, AppCompatButton saveButton, AppCompatImageButton emailButton,
      SwitchMaterial autoUpdateSwitch, MaterialCheckBox enableCheckBox,
      MaterialTextView optionText, MaterialCheckBox rememberCheckBox,
      SwitchMaterial darkModeSwitch, AppCompatImageButton phoneButton,
      SwitchMaterial locationSwitch, AppCompatImageButton calendarButton,
      SwitchMaterial soundSwitch, AppCompatImageButton galleryButton, View dividerFourth,
      View dividerFifth, View dividerSixth, View dividerSeventh, MaterialCheckBox celsiusCheckBox,
      MaterialCheckBox fahrenheitCheckBox, MaterialCheckBox kelvinCheckBox,
      MaterialTextView unitLabelText, AppCompatImageButton cameraButton, RadioGroup unitRadioGroup,
      MaterialRadioButton metricRadioButton, MaterialRadioButton imperialRadioButton,
      MaterialTextView emptyText, MaterialTextView extraTextK, View dividerEighth,
      TextInputEditText cityInput, TextInputLayout cityInputLayout, TextInputEditText apiKeyInput,
      TextInputLayout apiKeyInputLayout, SwitchMaterial syncSwitch, AppCompatImageButton micButton,
      AppCompatImageButton keyboardButton, SwitchMaterial wifiSwitch, AppCompatImageButton scanButton,
      FrameLayout contentFrame, ProgressBar progressBar, View dividerNinth) {
    // Java requires the superclass constructor to run first; ViewDataBinding keeps the binding
    // component and root view and uses _localFieldCount as the number of observable local fields
    // it tracks, so that count must match what the subclass observes.
    super(_bindingComponent, _root, _localFieldCount);
    // Plain reference assignments with no null checks: a null argument leaves the matching field
    // null for the binding's whole life, and because the fields are final nothing else can set
    // them later.
    this.dividerTop = dividerTop;
    this.dividerMiddle = dividerMiddle;
    this.dividerBottom = dividerBottom;
    this.dividerSecond = dividerSecond;
    this.titleText = titleText;
    this.actionButton = actionButton;
    this.contentGroup = contentGroup;
    this.headerLayout = headerLayout;
    this.subtitleText = subtitleText;
    this.valueText = valueText;
    this.unitText = unitText;
    this.labelText = labelText;
    this.separatorView = separatorView;
    this.statusChip = statusChip;
    this.iconImage = iconImage;
    this.captionText = captionText;
    this.arrowImage = arrowImage;
    this.timeText = timeText;
    this.dateText = dateText;
    this.tempText = tempText;
    this.humidityText = humidityText;
    this.windText = windText;
    this.pressureText = pressureText;
    this.loadingBar = loadingBar;
    this.cloudText = cloudText;
    this.bottomDivider = bottomDivider;
    this.sunriseText = sunriseText;
    this.sunsetText = sunsetText;
    this.uvText = uvText;
    this.filterChip = filterChip;
    this.retryButton = retryButton;
    this.rainText = rainText;
    this.deleteButton = deleteButton;
    this.snowText = snowText;
    this.weatherIcon = weatherIcon;
    this.forecastText = forecastText;
    this.shareIcon = shareIcon;
    this.minTempText = minTempText;
    this.maxTempText = maxTempText;
    this.feelsLikeText = feelsLikeText;
    this.visibilityText = visibilityText;
    this.refreshButton = refreshButton;
    this.backButton = backButton;
    this.settingsButton = settingsButton;
    this.menuButton = menuButton;
    this.favoriteButton = favoriteButton;
    this.searchButton = searchButton;
    this.addButton = addButton;
    this.removeButton = removeButton;
    this.editButton = editButton;
    this.closeButton = closeButton;
    this.infoButton = infoButton;
    this.helpButton = helpButton;
    this.playButton = playButton;
    this.pauseButton = pauseButton;
    this.logoImage = logoImage;
    this.nextButton = nextButton;
    this.previousButton = previousButton;
    this.upButton = upButton;
    this.downButton = downButton;
    this.leftButton = leftButton;
    this.rightButton = rightButton;
    this.copyButton = copyButton;
    this.pasteButton = pasteButton;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.toggleButton = toggleButton;
    this.moreButton = moreButton;
    this.hintText = hintText;
    this.overflowButton = overflowButton;
    this.headerDivider = headerDivider;
    this.errorText = errorText;
    this.summaryText = summaryText;
    this.detailText = detailText;
    this.noteText = noteText;
    this.footerText = footerText;
    this.badgeText = badgeText;
    this.shareButton = shareButton;
    this.notificationSwitch = notificationSwitch;
    this.callButton = callButton;
    this.vibrationSwitch = vibrationSwitch;
    this.mapButton = mapButton;
    this.saveButton = saveButton;
    this.emailButton = emailButton;
    this.autoUpdateSwitch = autoUpdateSwitch;
    this.enableCheckBox = enableCheckBox;
    this.optionText = optionText;
    this.rememberCheckBox = rememberCheckBox;
    this.darkModeSwitch = darkModeSwitch;
    this.phoneButton = phoneButton;
    this.locationSwitch = locationSwitch;
    this.calendarButton = calendarButton;
    this.soundSwitch = soundSwitch;
    this.galleryButton = galleryButton;
    this.dividerFourth = dividerFourth;
    this.dividerFifth = dividerFifth;
    this.dividerSixth = dividerSixth;
    this.dividerSeventh = dividerSeventh;
    this.celsiusCheckBox = celsiusCheckBox;
    this.fahrenheitCheckBox = fahrenheitCheckBox;
    this.kelvinCheckBox = kelvinCheckBox;
    this.unitLabelText = unitLabelText;
    this.cameraButton = cameraButton;
    this.unitRadioGroup = unitRadioGroup;
    this.metricRadioButton = metricRadioButton;
    this.imperialRadioButton = imperialRadioButton;
    this.emptyText = emptyText;
    this.dividerEighth = dividerEighth;
    this.cityInput = cityInput;
    this.cityInputLayout = cityInputLayout;
    this.apiKeyInput = apiKeyInput;
    this.apiKeyInputLayout = apiKeyInputLayout;
    this.syncSwitch = syncSwitch;
    this.micButton = micButton;
    this.keyboardButton = keyboardButton;
    this.wifiSwitch = wifiSwitch;
    this.scanButton = scanButton;
    this.contentFrame = contentFrame;
    this.dividerNinth = dividerNinth;
  }

  /**
   * Left abstract, so the concrete subclass decides how the DeviceModel is stored and pushed into
   * the views above; nothing in this class reads it.
   */
  public abstract void setViewModel(DeviceModel viewModel);
}
