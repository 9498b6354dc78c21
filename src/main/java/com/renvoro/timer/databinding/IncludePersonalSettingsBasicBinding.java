/*
 * Ties one settings layout resource to typed references for the views inside it, so callers can
 * reach each view through a field instead of looking it up by id. A caller either calls inflate
 * with a parent, which adds the layout to that parent and then binds it, or calls bind on a view
 * that already holds the layout. bind looks up every required id in a fixed order and passes each
 * found view to the private constructor, which stores it in a final public field. If any id is
 * absent, bind throws a NullPointerException that names the first missing id, and no binding
 * object is returned. The class only finds and holds views; it attaches no listeners and reads or
 * writes no view state.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.RangeSlider;
import com.renvoro.timer.R;

public final class IncludePersonalSettingsBasicBinding implements ViewBinding {
  /**
   * The view that getRoot returns. When the binding comes from inflate, this is the parent passed
   * in, not a view created by the inflation, so it can hold other children besides this layout's
   * views.
   */
  @NonNull
  private final View rootView;

  /**
   * Each public field is final and is assigned once in the constructor from a view that bind found
   * under the id of the same name. Because the constructor is reached only after every lookup
   * succeeded, no field is null on a returned binding. The fields hold direct references, so they
   * keep pointing at the same view objects for as long as the binding lives, even if those views
   * are later removed from the hierarchy.
   */
  @NonNull
  public final LinearLayout alarmAlgorithmContent;

  @NonNull
  public final ImageView alarmAlgorithmExpandArrow;

  /**
   * Held only as a RadioGroup. Nothing in this class records which RadioButton fields sit inside
   * which group; that comes from the layout alone, so code that reads the checked id has to match
   * it against the button fields itself.
   */
  @NonNull
  public final RadioGroup alarmAlgorithmGroup;

  @NonNull
  public final LinearLayout alarmAlgorithmHeader;

  @NonNull
  public final TextView alarmAlgorithmNewBadge;

  @NonNull
  public final LinearLayout alarmTypeContent;

  @NonNull
  public final ImageView alarmTypeExpandArrow;

  @NonNull
  public final RadioGroup alarmTypeGroup;

  @NonNull
  public final LinearLayout alarmTypeHeader;

  @NonNull
  public final LinearLayout alarmWeekdayContent;

  @NonNull
  public final ImageView alarmWeekdayExpandArrow;

  @NonNull
  public final LinearLayout alarmWeekdayHeader;

  @NonNull
  public final TextView alarmWeekdayTitle;

  /**
   * Typed as android.widget.Switch. The view at this id in the layout must be that class or a
   * subclass. A switch class from another library that does not extend android.widget.Switch would
   * make the typed assignment in bind fail with a ClassCastException.
   */
  @NonNull
  public final Switch announceBatterySwitch;

  @NonNull
  public final FrameLayout customHourSelectContainer;

  @NonNull
  public final RadioButton customRadio;

  @NonNull
  public final RadioButton dateTimeFormatRadio;

  @NonNull
  public final RadioButton format12Radio;

  @NonNull
  public final RadioButton format24Radio;

  @NonNull
  public final RadioButton fullFormatRadio;

  @NonNull
  public final Switch fullHourZhengSwitch;

  @NonNull
  public final TextView halfHourAlarmRangeNote;

  /**
   * RangeSlider comes from the Material Components library. The layout must use that class or a
   * subclass at this id, for the same cast reason as the Switch fields. The class stores only the
   * reference; slider values and ranges are not read or set here.
   */
  @NonNull
  public final RangeSlider halfHourAlarmRangeSlider;

  @NonNull
  public final TextView halfHourAlarmRangeText;

  @NonNull
  public final LinearLayout halfHourAlarmTimeRangeContainer;

  @NonNull
  public final RadioButton halfHourRadio;

  @NonNull
  public final RadioGroup hourFormatGroup;

  @NonNull
  public final TextView hourlyAlarmRangeNote;

  @NonNull
  public final RangeSlider hourlyAlarmRangeSlider;

  @NonNull
  public final TextView hourlyAlarmRangeText;

  @NonNull
  public final LinearLayout hourlyAlarmTimeRangeContainer;

  @NonNull
  public final RadioButton hourlyRadio;

  /**
   * The nine sound buttons are separate numbered fields, not an array. Code that treats them as a
   * set has to list them itself. Adding another button means a new field, a new constructor
   * parameter and assignment, a new lookup in bind, and a new argument in the call that builds the
   * binding.
   */
  @NonNull
  public final RadioButton notificationSound1Radio;

  @NonNull
  public final RadioButton notificationSound2Radio;

  @NonNull
  public final RadioButton notificationSound3Radio;

  @NonNull
  public final RadioButton notificationSound4Radio;

  @NonNull
  public final RadioButton notificationSound5Radio;

  @NonNull
  public final RadioButton notificationSound6Radio;

  @NonNull
  public final RadioButton notificationSound7Radio;

  @NonNull
  public final RadioButton notificationSound8Radio;

  @NonNull
  public final RadioButton notificationSound9Radio;

  @NonNull
  public final LinearLayout notificationSoundBorderLayout;

  @NonNull
  public final RadioGroup notificationSoundGroup;

  @NonNull
  public final Switch notificationSoundOnlySwitch;

  @NonNull
  public final Switch notificationSoundSwitch;

  @NonNull
  public final RadioButton powerSavingAlarmRadio;

  @NonNull
  public final RadioButton preciseAlarmRadio;

  @NonNull
  public final TextView quarterHourAlarmRangeNote;

  @NonNull
  public final RangeSlider quarterHourAlarmRangeSlider;

  @NonNull
  public final TextView quarterHourAlarmRangeText;

  @NonNull
  public final LinearLayout quarterHourAlarmTimeRangeContainer;

  @NonNull
  public final RadioButton quarterHourRadio;

  @NonNull
  public final Switch simpleSpeechSwitch;

  @NonNull
  public final LinearLayout smartDenoiseRow;

  @NonNull
  public final Switch smartDenoiseSwitch;

  @NonNull
  public final LinearLayout timeFormatContent;

  @NonNull
  public final ImageView timeFormatExpandArrow;

  @NonNull
  public final RadioGroup timeFormatGroup;

  @NonNull
  public final LinearLayout timeFormatHeader;

  @NonNull
  public final RadioButton timeOnlyFormatRadio;

  @NonNull
  public final LinearLayout timeSystemContent;

  @NonNull
  public final ImageView timeSystemExpandArrow;

  @NonNull
  public final LinearLayout timeSystemHeader;

  /**
   * The tv prefix is only part of the id name. These TextViews are looked up and stored exactly
   * like every other field.
   */
  @NonNull
  public final TextView tvSmartDenoiseVolumeHint;

  @NonNull
  public final TextView tvSmartDenoiseVolumeTitle;

  @NonNull
  public final TextView tvSmartDenoiseVolumeValue;

  @NonNull
  public final LinearLayout volumeBorderLayout;

  @NonNull
  public final LinearLayout volumeControlRow;

  /**
   * A plain android.widget.SeekBar. Its range and progress are left as the layout sets them,
   * because this class never touches them.
   */
  @NonNull
  public final SeekBar volumeSeekBar;

  @NonNull
  public final LinearLayout volumeTitleRow;

  @NonNull
  public final RadioButton weekTimeFormatRadio;

  /**
   * Seven day checkboxes and a select-all checkbox are kept as independent fields. Nothing in this
   * class links the select-all box to the day boxes, so any "all checked" logic has to live in the
   * code that uses the binding.
   */
  @NonNull
  public final CheckBox weekdayFridayCheckbox;

  @NonNull
  public final CheckBox weekdayMondayCheckbox;

  @NonNull
  public final CheckBox weekdaySaturdayCheckbox;

  @NonNull
  public final CheckBox weekdaySelectAllCheckbox;

  @NonNull
  public final CheckBox weekdaySundayCheckbox;

  @NonNull
  public final CheckBox weekdayThursdayCheckbox;

  @NonNull
  public final CheckBox weekdayTuesdayCheckbox;

  @NonNull
  public final CheckBox weekdayWednesdayCheckbox;

  /**
   * The constructor is private, so the only path to an instance is bind, which guarantees every
   * argument was checked for null first. Many parameters share a type, for example the many
   * RadioButton and LinearLayout ones. If two same-typed arguments are swapped in the call inside
   * bind, the code still compiles but binds the wrong view to a field. The parameter order and the
   * argument order must therefore be changed together.
   */
  private IncludePersonalSettingsBasicBinding(@NonNull View rootView,
      @NonNull LinearLayout alarmAlgorithmContent, @NonNull ImageView alarmAlgorithmExpandArrow,
      @NonNull RadioGroup alarmAlgorithmGroup, @NonNull LinearLayout alarmAlgorithmHeader,
      @NonNull TextView alarmAlgorithmNewBadge, @NonNull LinearLayout alarmTypeContent,
      @NonNull ImageView alarmTypeExpandArrow, @NonNull RadioGroup alarmTypeGroup,
      @NonNull LinearLayout alarmTypeHeader, @NonNull LinearLayout alarmWeekdayContent,
      @NonNull ImageView alarmWeekdayExpandArrow, @NonNull LinearLayout alarmWeekdayHeader,
      @NonNull TextView alarmWeekdayTitle, @NonNull Switch announceBatterySwitch,
      @NonNull FrameLayout customHourSelectContainer, @NonNull RadioButton customRadio,
      @NonNull RadioButton dateTimeFormatRadio, @NonNull RadioButton format12Radio,
      @NonNull RadioButton format24Radio, @NonNull RadioButton fullFormatRadio,
      @NonNull Switch fullHourZhengSwitch, @NonNull TextView halfHourAlarmRangeNote,
      @NonNull RangeSlider halfHourAlarmRangeSlider, @NonNull TextView halfHourAlarmRangeText,
      @NonNull LinearLayout halfHourAlarmTimeRangeContainer, @NonNull RadioButton halfHourRadio,
      @NonNull RadioGroup hourFormatGroup, @NonNull TextView hourlyAlarmRangeNote,
      @NonNull RangeSlider hourlyAlarmRangeSlider, @NonNull TextView hourlyAlarmRangeText,
      @NonNull LinearLayout hourlyAlarmTimeRangeContainer, @NonNull RadioButton hourlyRadio,
      @NonNull RadioButton notificationSound1Radio, @NonNull RadioButton notificationSound2Radio,
      @NonNull RadioButton notificationSound3Radio, @NonNull RadioButton notificationSound4Radio,
      @NonNull RadioButton notificationSound5Radio, @NonNull RadioButton notificationSound6Radio,
      @NonNull RadioButton notificationSound7Radio, @NonNull RadioButton notificationSound8Radio,
      @NonNull RadioButton notificationSound9Radio,
      @NonNull LinearLayout notificationSoundBorderLayout,
      @NonNull RadioGroup notificationSoundGroup, @NonNull Switch notificationSoundOnlySwitch,
      @NonNull Switch notificationSoundSwitch, @NonNull RadioButton powerSavingAlarmRadio,
      @NonNull RadioButton preciseAlarmRadio, @NonNull TextView quarterHourAlarmRangeNote,
      @NonNull RangeSlider quarterHourAlarmRangeSlider, @NonNull TextView quarterHourAlarmRangeText,
      @NonNull LinearLayout quarterHourAlarmTimeRangeContainer,
      @NonNull RadioButton quarterHourRadio, @NonNull Switch simpleSpeechSwitch,
      @NonNull LinearLayout smartDenoiseRow, @NonNull Switch smartDenoiseSwitch,
      @NonNull LinearLayout timeFormatContent, @NonNull ImageView timeFormatExpandArrow,
      @NonNull RadioGroup timeFormatGroup, @NonNull LinearLayout timeFormatHeader,
      @NonNull RadioButton timeOnlyFormatRadio, @NonNull LinearLayout timeSystemContent,
      @NonNull ImageView timeSystemExpandArrow, @NonNull LinearLayout timeSystemHeader,
      @NonNull TextView tvSmartDenoiseVolumeHint, @NonNull TextView tvSmartDenoiseVolumeTitle,
      @NonNull TextView tvSmartDenoiseVolumeValue, @NonNull LinearLayout volumeBorderLayout,
      @NonNull LinearLayout volumeControlRow, @NonNull SeekBar volumeSeekBar,
      @NonNull LinearLayout volumeTitleRow, @NonNull RadioButton weekTimeFormatRadio,
      @NonNull CheckBox weekdayFridayCheckbox, @NonNull CheckBox weekdayMondayCheckbox,
      @NonNull CheckBox weekdaySaturdayCheckbox, @NonNull CheckBox weekdaySelectAllCheckbox,
      @NonNull CheckBox weekdaySundayCheckbox, @NonNull CheckBox weekdayThursdayCheckbox,
      @NonNull CheckBox weekdayTuesdayCheckbox, @NonNull CheckBox weekdayWednesdayCheckbox) {
    // Each assignment simply copies one parameter into its field. None of them depends on another,
    // so their order has no effect; only the pairing of names matters.
    this.rootView = rootView;
    this.alarmAlgorithmContent = alarmAlgorithmContent;
    this.alarmAlgorithmExpandArrow = alarmAlgorithmExpandArrow;
    this.alarmAlgorithmGroup = alarmAlgorithmGroup;
    this.alarmAlgorithmHeader = alarmAlgorithmHeader;
    this.alarmAlgorithmNewBadge = alarmAlgorithmNewBadge;
    this.alarmTypeContent = alarmTypeContent;
    this.alarmTypeExpandArrow = alarmTypeExpandArrow;
    this.alarmTypeGroup = alarmTypeGroup;
    this.alarmTypeHeader = alarmTypeHeader;
    this.alarmWeekdayContent = alarmWeekdayContent;
    this.alarmWeekdayExpandArrow = alarmWeekdayExpandArrow;
    this.alarmWeekdayHeader = alarmWeekdayHeader;
    this.alarmWeekdayTitle = alarmWeekdayTitle;
    this.announceBatterySwitch = announceBatterySwitch;
    this.customHourSelectContainer = customHourSelectContainer;
    this.customRadio = customRadio;
    this.dateTimeFormatRadio = dateTimeFormatRadio;
    this.format12Radio = format12Radio;
    this.format24Radio = format24Radio;
    this.fullFormatRadio = fullFormatRadio;
    this.fullHourZhengSwitch = fullHourZhengSwitch;
    this.halfHourAlarmRangeNote = halfHourAlarmRangeNote;
    this.halfHourAlarmRangeSlider = halfHourAlarmRangeSlider;
    this.halfHourAlarmRangeText = halfHourAlarmRangeText;
    this.halfHourAlarmTimeRangeContainer = halfHourAlarmTimeRangeContainer;
    this.halfHourRadio = halfHourRadio;
    this.hourFormatGroup = hourFormatGroup;
    this.hourlyAlarmRangeNote = hourlyAlarmRangeNote;
    this.hourlyAlarmRangeSlider = hourlyAlarmRangeSlider;
    this.hourlyAlarmRangeText = hourlyAlarmRangeText;
    this.hourlyAlarmTimeRangeContainer = hourlyAlarmTimeRangeContainer;
    this.hourlyRadio = hourlyRadio;
    this.notificationSound1Radio = notificationSound1Radio;
    this.notificationSound2Radio = notificationSound2Radio;
    this.notificationSound3Radio = notificationSound3Radio;
    this.notificationSound4Radio = notificationSound4Radio;
    this.notificationSound5Radio = notificationSound5Radio;
    this.notificationSound6Radio = notificationSound6Radio;
    this.notificationSound7Radio = notificationSound7Radio;
    this.notificationSound8Radio = notificationSound8Radio;
    this.notificationSound9Radio = notificationSound9Radio;
    this.notificationSoundBorderLayout = notificationSoundBorderLayout;
    this.notificationSoundGroup = notificationSoundGroup;
    this.notificationSoundOnlySwitch = notificationSoundOnlySwitch;
    this.notificationSoundSwitch = notificationSoundSwitch;
    this.powerSavingAlarmRadio = powerSavingAlarmRadio;
    this.preciseAlarmRadio = preciseAlarmRadio;
    this.quarterHourAlarmRangeNote = quarterHourAlarmRangeNote;
    this.quarterHourAlarmRangeSlider = quarterHourAlarmRangeSlider;
    this.quarterHourAlarmRangeText = quarterHourAlarmRangeText;
    this.quarterHourAlarmTimeRangeContainer = quarterHourAlarmTimeRangeContainer;
    this.quarterHourRadio = quarterHourRadio;
    this.simpleSpeechSwitch = simpleSpeechSwitch;
    this.smartDenoiseRow = smartDenoiseRow;
    this.smartDenoiseSwitch = smartDenoiseSwitch;
    this.timeFormatContent = timeFormatContent;
    this.timeFormatExpandArrow = timeFormatExpandArrow;
    this.timeFormatGroup = timeFormatGroup;
    this.timeFormatHeader = timeFormatHeader;
    this.timeOnlyFormatRadio = timeOnlyFormatRadio;
    this.timeSystemContent = timeSystemContent;
    this.timeSystemExpandArrow = timeSystemExpandArrow;
    this.timeSystemHeader = timeSystemHeader;
    this.tvSmartDenoiseVolumeHint = tvSmartDenoiseVolumeHint;
    this.tvSmartDenoiseVolumeTitle = tvSmartDenoiseVolumeTitle;
    this.tvSmartDenoiseVolumeValue = tvSmartDenoiseVolumeValue;
    this.volumeBorderLayout = volumeBorderLayout;
    this.volumeControlRow = volumeControlRow;
    this.volumeSeekBar = volumeSeekBar;
    this.volumeTitleRow = volumeTitleRow;
    this.weekTimeFormatRadio = weekTimeFormatRadio;
    this.weekdayFridayCheckbox = weekdayFridayCheckbox;
    this.weekdayMondayCheckbox = weekdayMondayCheckbox;
    this.weekdaySaturdayCheckbox = weekdaySaturdayCheckbox;
    this.weekdaySelectAllCheckbox = weekdaySelectAllCheckbox;
    this.weekdaySundayCheckbox = weekdaySundayCheckbox;
    this.weekdayThursdayCheckbox = weekdayThursdayCheckbox;
    this.weekdayTuesdayCheckbox = weekdayTuesdayCheckbox;
    this.weekdayWednesdayCheckbox = weekdayWednesdayCheckbox;
  }

  /**
   * This is the ViewBinding contract's root accessor. It returns the stored rootView unchanged on
   * every call.
   */
  @Override
  @NonNull
  public View getRoot() {
    // After inflate this is the parent the caller supplied. Removing "the root" from a hierarchy
    // therefore removes that whole parent, not just this layout's views.
    return rootView;
  }

  /**
   * Inflates the layout into parent and binds the result in one step. Unlike many inflate helpers,
   * there is no attach flag; the layout is always added to parent. The returned binding's root is
   * parent itself, because the views are searched for starting from there.
   */
  @NonNull
  public static IncludePersonalSettingsBasicBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is only a hint for tools and is not enforced when the code runs. This explicit
    // check makes a null parent fail at once with the message "parent", before any inflation work
    // is done.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root, the two-argument LayoutInflater.inflate attaches the inflated views to
    // that root. Its return value is ignored here because the next step searches from parent
    // anyway.
    inflater.inflate(R.layout.include_personal_settings_basic, parent);
    // Binding searches the whole parent, not only the views just added. If the same parent already
    // holds views with any of these ids, for example after inflate was called twice on it, each id
    // appears more than once and which copy gets bound depends on the search order, not on which
    // copy is newer.
    return bind(parent);
  }

  /**
   * Can be called on its own for a view that already contains the layout. Each id is looked up
   * among the views below rootView, one by one in a fixed order. The first lookup that finds
   * nothing stops the process, and an exception is thrown instead of returning a partly filled
   * binding.
   */
  @NonNull
  public static IncludePersonalSettingsBasicBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id whose lookup
    // failed. The error message after the block is built from that value.
    int id;
    // A labeled block used as a jump target. Every "break missingId" skips the rest of the lookups
    // and the return, and goes straight to the throw. Ending the block normally is impossible,
    // because its last statement is a return. So reaching the code after the block always means
    // some lookup returned null.
    missingId: {
      // Lookups run in the same order as the fields, which is alphabetical by id name. Only the
      // first absent id in this order is reported. For example, if both customRadio and
      // volumeSeekBar are missing, id stops at customRadio, volumeSeekBar is never checked, and
      // only customRadio appears in the message.
      id = R.id.alarmAlgorithmContent;
      // findChildViewById is generic and casts its result to the declared local type. A view that
      // exists but has the wrong class does not give null and break here; it fails at this
      // assignment with a ClassCastException, and the missing-id message is never built.
      LinearLayout alarmAlgorithmContent = ViewBindings.findChildViewById(rootView, id);
      if (alarmAlgorithmContent == null) {
        break missingId;
      }

      id = R.id.alarmAlgorithmExpandArrow;
      ImageView alarmAlgorithmExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (alarmAlgorithmExpandArrow == null) {
        break missingId;
      }

      id = R.id.alarmAlgorithmGroup;
      RadioGroup alarmAlgorithmGroup = ViewBindings.findChildViewById(rootView, id);
      if (alarmAlgorithmGroup == null) {
        break missingId;
      }

      id = R.id.alarmAlgorithmHeader;
      LinearLayout alarmAlgorithmHeader = ViewBindings.findChildViewById(rootView, id);
      if (alarmAlgorithmHeader == null) {
        break missingId;
      }

      id = R.id.alarmAlgorithmNewBadge;
      TextView alarmAlgorithmNewBadge = ViewBindings.findChildViewById(rootView, id);
      if (alarmAlgorithmNewBadge == null) {
        break missingId;
      }

      id = R.id.alarmTypeContent;
      LinearLayout alarmTypeContent = ViewBindings.findChildViewById(rootView, id);
      if (alarmTypeContent == null) {
        break missingId;
      }

      id = R.id.alarmTypeExpandArrow;
      ImageView alarmTypeExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (alarmTypeExpandArrow == null) {
        break missingId;
      }

      id = R.id.alarmTypeGroup;
      RadioGroup alarmTypeGroup = ViewBindings.findChildViewById(rootView, id);
      if (alarmTypeGroup == null) {
        break missingId;
      }

      id = R.id.alarmTypeHeader;
      LinearLayout alarmTypeHeader = ViewBindings.findChildViewById(rootView, id);
      if (alarmTypeHeader == null) {
        break missingId;
      }

      id = R.id.alarmWeekdayContent;
      LinearLayout alarmWeekdayContent = ViewBindings.findChildViewById(rootView, id);
      if (alarmWeekdayContent == null) {
        break missingId;
      }

      id = R.id.alarmWeekdayExpandArrow;
      ImageView alarmWeekdayExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (alarmWeekdayExpandArrow == null) {
        break missingId;
      }

      id = R.id.alarmWeekdayHeader;
      LinearLayout alarmWeekdayHeader = ViewBindings.findChildViewById(rootView, id);
      if (alarmWeekdayHeader == null) {
        break missingId;
      }

      id = R.id.alarmWeekdayTitle;
      TextView alarmWeekdayTitle = ViewBindings.findChildViewById(rootView, id);
      if (alarmWeekdayTitle == null) {
        break missingId;
      }

      id = R.id.announceBatterySwitch;
      Switch announceBatterySwitch = ViewBindings.findChildViewById(rootView, id);
      if (announceBatterySwitch == null) {
        break missingId;
      }

      id = R.id.customHourSelectContainer;
      FrameLayout customHourSelectContainer = ViewBindings.findChildViewById(rootView, id);
      if (customHourSelectContainer == null) {
        break missingId;
      }

      id = R.id.customRadio;
      RadioButton customRadio = ViewBindings.findChildViewById(rootView, id);
      if (customRadio == null) {
        break missingId;
      }

      id = R.id.dateTimeFormatRadio;
      RadioButton dateTimeFormatRadio = ViewBindings.findChildViewById(rootView, id);
      if (dateTimeFormatRadio == null) {
        break missingId;
      }

      id = R.id.format12Radio;
      RadioButton format12Radio = ViewBindings.findChildViewById(rootView, id);
      if (format12Radio == null) {
        break missingId;
      }

      id = R.id.format24Radio;
      RadioButton format24Radio = ViewBindings.findChildViewById(rootView, id);
      if (format24Radio == null) {
        break missingId;
      }

      id = R.id.fullFormatRadio;
      RadioButton fullFormatRadio = ViewBindings.findChildViewById(rootView, id);
      if (fullFormatRadio == null) {
        break missingId;
      }

      id = R.id.fullHourZhengSwitch;
      Switch fullHourZhengSwitch = ViewBindings.findChildViewById(rootView, id);
      if (fullHourZhengSwitch == null) {
        break missingId;
      }

      id = R.id.halfHourAlarmRangeNote;
      TextView halfHourAlarmRangeNote = ViewBindings.findChildViewById(rootView, id);
      if (halfHourAlarmRangeNote == null) {
        break missingId;
      }

      // The same cast rule applies to the Material RangeSlider lookups. A layout that swaps in a
      // different slider class fails here with a ClassCastException rather than a missing-id
      // error.
      id = R.id.halfHourAlarmRangeSlider;
      RangeSlider halfHourAlarmRangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (halfHourAlarmRangeSlider == null) {
        break missingId;
      }

      id = R.id.halfHourAlarmRangeText;
      TextView halfHourAlarmRangeText = ViewBindings.findChildViewById(rootView, id);
      if (halfHourAlarmRangeText == null) {
        break missingId;
      }

      id = R.id.halfHourAlarmTimeRangeContainer;
      LinearLayout halfHourAlarmTimeRangeContainer = ViewBindings.findChildViewById(rootView, id);
      if (halfHourAlarmTimeRangeContainer == null) {
        break missingId;
      }

      id = R.id.halfHourRadio;
      RadioButton halfHourRadio = ViewBindings.findChildViewById(rootView, id);
      if (halfHourRadio == null) {
        break missingId;
      }

      id = R.id.hourFormatGroup;
      RadioGroup hourFormatGroup = ViewBindings.findChildViewById(rootView, id);
      if (hourFormatGroup == null) {
        break missingId;
      }

      id = R.id.hourlyAlarmRangeNote;
      TextView hourlyAlarmRangeNote = ViewBindings.findChildViewById(rootView, id);
      if (hourlyAlarmRangeNote == null) {
        break missingId;
      }

      id = R.id.hourlyAlarmRangeSlider;
      RangeSlider hourlyAlarmRangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (hourlyAlarmRangeSlider == null) {
        break missingId;
      }

      id = R.id.hourlyAlarmRangeText;
      TextView hourlyAlarmRangeText = ViewBindings.findChildViewById(rootView, id);
      if (hourlyAlarmRangeText == null) {
        break missingId;
      }

      id = R.id.hourlyAlarmTimeRangeContainer;
      LinearLayout hourlyAlarmTimeRangeContainer = ViewBindings.findChildViewById(rootView, id);
      if (hourlyAlarmTimeRangeContainer == null) {
        break missingId;
      }

      id = R.id.hourlyRadio;
      RadioButton hourlyRadio = ViewBindings.findChildViewById(rootView, id);
      if (hourlyRadio == null) {
        break missingId;
      }

      // The numbered sound buttons are checked in ascending order, 1 through 9. If, say, only 6 is
      // absent, id ends at notificationSound6Radio and buttons 7 to 9 are never looked up.
      id = R.id.notificationSound1Radio;
      RadioButton notificationSound1Radio = ViewBindings.findChildViewById(rootView, id);
      if (notificationSound1Radio == null) {
        break missingId;
      }

      id = R.id.notificationSound2Radio;
      RadioButton notificationSound2Radio = ViewBindings.findChildViewById(rootView, id);
      if (notificationSound2Radio == null) {
        break missingId;
      }

      id = R.id.notificationSound3Radio;
      RadioButton notificationSound3Radio = ViewBindings.findChildViewById(rootView, id);
      if (notificationSound3Radio == null) {
        break missingId;
      }

      id = R.id.notificationSound4Radio;
      RadioButton notificationSound4Radio = ViewBindings.findChildViewById(rootView, id);
      if (notificationSound4Radio == null) {
        break missingId;
      }

      id = R.id.notificationSound5Radio;
      RadioButton notificationSound5Radio = ViewBindings.findChildViewById(rootView, id);
      if (notificationSound5Radio == null) {
        break missingId;
      }

      id = R.id.notificationSound6Radio;
      RadioButton notificationSound6Radio = ViewBindings.findChildViewById(rootView, id);
      if (notificationSound6Radio == null) {
        break missingId;
      }

      id = R.id.notificationSound7Radio;
      RadioButton notificationSound7Radio = ViewBindings.findChildViewById(rootView, id);
      if (notificationSound7Radio == null) {
        break missingId;
      }

      id = R.id.notificationSound8Radio;
      RadioButton notificationSound8Radio = ViewBindings.findChildViewById(rootView, id);
      if (notificationSound8Radio == null) {
        break missingId;
      }

      id = R.id.notificationSound9Radio;
      RadioButton notificationSound9Radio = ViewBindings.findChildViewById(rootView, id);
      if (notificationSound9Radio == null) {
        break missingId;
      }

      id = R.id.notificationSoundBorderLayout;
      LinearLayout notificationSoundBorderLayout = ViewBindings.findChildViewById(rootView, id);
      if (notificationSoundBorderLayout == null) {
        break missingId;
      }

      id = R.id.notificationSoundGroup;
      RadioGroup notificationSoundGroup = ViewBindings.findChildViewById(rootView, id);
      if (notificationSoundGroup == null) {
        break missingId;
      }

      id = R.id.notificationSoundOnlySwitch;
      Switch notificationSoundOnlySwitch = ViewBindings.findChildViewById(rootView, id);
      if (notificationSoundOnlySwitch == null) {
        break missingId;
      }

      id = R.id.notificationSoundSwitch;
      Switch notificationSoundSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notificationSoundSwitch == null) {
        break missingId;
      }

      id = R.id.powerSavingAlarmRadio;
      RadioButton powerSavingAlarmRadio = ViewBindings.findChildViewById(rootView, id);
      if (powerSavingAlarmRadio == null) {
        break missingId;
      }

      id = R.id.preciseAlarmRadio;
      RadioButton preciseAlarmRadio = ViewBindings.findChildViewById(rootView, id);
      if (preciseAlarmRadio == null) {
        break missingId;
      }

      id = R.id.quarterHourAlarmRangeNote;
      TextView quarterHourAlarmRangeNote = ViewBindings.findChildViewById(rootView, id);
      if (quarterHourAlarmRangeNote == null) {
        break missingId;
      }

      id = R.id.quarterHourAlarmRangeSlider;
      RangeSlider quarterHourAlarmRangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (quarterHourAlarmRangeSlider == null) {
        break missingId;
      }

      id = R.id.quarterHourAlarmRangeText;
      TextView quarterHourAlarmRangeText = ViewBindings.findChildViewById(rootView, id);
      if (quarterHourAlarmRangeText == null) {
        break missingId;
      }

      id = R.id.quarterHourAlarmTimeRangeContainer;
      LinearLayout quarterHourAlarmTimeRangeContainer = ViewBindings.findChildViewById(rootView, id);
      if (quarterHourAlarmTimeRangeContainer == null) {
        break missingId;
      }

      id = R.id.quarterHourRadio;
      RadioButton quarterHourRadio = ViewBindings.findChildViewById(rootView, id);
      if (quarterHourRadio == null) {
        break missingId;
      }

      id = R.id.simpleSpeechSwitch;
      Switch simpleSpeechSwitch = ViewBindings.findChildViewById(rootView, id);
      if (simpleSpeechSwitch == null) {
        break missingId;
      }

      id = R.id.smartDenoiseRow;
      LinearLayout smartDenoiseRow = ViewBindings.findChildViewById(rootView, id);
      if (smartDenoiseRow == null) {
        break missingId;
      }

      id = R.id.smartDenoiseSwitch;
      Switch smartDenoiseSwitch = ViewBindings.findChildViewById(rootView, id);
      if (smartDenoiseSwitch == null) {
        break missingId;
      }

      id = R.id.timeFormatContent;
      LinearLayout timeFormatContent = ViewBindings.findChildViewById(rootView, id);
      if (timeFormatContent == null) {
        break missingId;
      }

      id = R.id.timeFormatExpandArrow;
      ImageView timeFormatExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (timeFormatExpandArrow == null) {
        break missingId;
      }

      id = R.id.timeFormatGroup;
      RadioGroup timeFormatGroup = ViewBindings.findChildViewById(rootView, id);
      if (timeFormatGroup == null) {
        break missingId;
      }

      id = R.id.timeFormatHeader;
      LinearLayout timeFormatHeader = ViewBindings.findChildViewById(rootView, id);
      if (timeFormatHeader == null) {
        break missingId;
      }

      id = R.id.timeOnlyFormatRadio;
      RadioButton timeOnlyFormatRadio = ViewBindings.findChildViewById(rootView, id);
      if (timeOnlyFormatRadio == null) {
        break missingId;
      }

      id = R.id.timeSystemContent;
      LinearLayout timeSystemContent = ViewBindings.findChildViewById(rootView, id);
      if (timeSystemContent == null) {
        break missingId;
      }

      id = R.id.timeSystemExpandArrow;
      ImageView timeSystemExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (timeSystemExpandArrow == null) {
        break missingId;
      }

      id = R.id.timeSystemHeader;
      LinearLayout timeSystemHeader = ViewBindings.findChildViewById(rootView, id);
      if (timeSystemHeader == null) {
        break missingId;
      }

      id = R.id.tvSmartDenoiseVolumeHint;
      TextView tvSmartDenoiseVolumeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSmartDenoiseVolumeHint == null) {
        break missingId;
      }

      id = R.id.tvSmartDenoiseVolumeTitle;
      TextView tvSmartDenoiseVolumeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSmartDenoiseVolumeTitle == null) {
        break missingId;
      }

      id = R.id.tvSmartDenoiseVolumeValue;
      TextView tvSmartDenoiseVolumeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSmartDenoiseVolumeValue == null) {
        break missingId;
      }

      id = R.id.volumeBorderLayout;
      LinearLayout volumeBorderLayout = ViewBindings.findChildViewById(rootView, id);
      if (volumeBorderLayout == null) {
        break missingId;
      }

      id = R.id.volumeControlRow;
      LinearLayout volumeControlRow = ViewBindings.findChildViewById(rootView, id);
      if (volumeControlRow == null) {
        break missingId;
      }

      id = R.id.volumeSeekBar;
      SeekBar volumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (volumeSeekBar == null) {
        break missingId;
      }

      id = R.id.volumeTitleRow;
      LinearLayout volumeTitleRow = ViewBindings.findChildViewById(rootView, id);
      if (volumeTitleRow == null) {
        break missingId;
      }

      id = R.id.weekTimeFormatRadio;
      RadioButton weekTimeFormatRadio = ViewBindings.findChildViewById(rootView, id);
      if (weekTimeFormatRadio == null) {
        break missingId;
      }

      id = R.id.weekdayFridayCheckbox;
      CheckBox weekdayFridayCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (weekdayFridayCheckbox == null) {
        break missingId;
      }

      id = R.id.weekdayMondayCheckbox;
      CheckBox weekdayMondayCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (weekdayMondayCheckbox == null) {
        break missingId;
      }

      id = R.id.weekdaySaturdayCheckbox;
      CheckBox weekdaySaturdayCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (weekdaySaturdayCheckbox == null) {
        break missingId;
      }

      // Select-all is checked between Saturday and Sunday because the order follows the id names
      // alphabetically, not the order of the days. A missing day box is therefore reported by its
      // name's position in that order.
      id = R.id.weekdaySelectAllCheckbox;
      CheckBox weekdaySelectAllCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (weekdaySelectAllCheckbox == null) {
        break missingId;
      }

      id = R.id.weekdaySundayCheckbox;
      CheckBox weekdaySundayCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (weekdaySundayCheckbox == null) {
        break missingId;
      }

      id = R.id.weekdayThursdayCheckbox;
      CheckBox weekdayThursdayCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (weekdayThursdayCheckbox == null) {
        break missingId;
      }

      id = R.id.weekdayTuesdayCheckbox;
      CheckBox weekdayTuesdayCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (weekdayTuesdayCheckbox == null) {
        break missingId;
      }

      // This is the last lookup. Passing it means every required view was found with a non-null
      // value, which is what allows the constructor's non-null fields to hold.
      id = R.id.weekdayWednesdayCheckbox;
      CheckBox weekdayWednesdayCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (weekdayWednesdayCheckbox == null) {
        break missingId;
      }

      // Builds the binding from the local views found above. The arguments must stay in exactly
      // the constructor's parameter order, because same-typed parameters would accept a swapped
      // argument without any compile error.
      return new IncludePersonalSettingsBasicBinding(rootView, alarmAlgorithmContent,
          alarmAlgorithmExpandArrow, alarmAlgorithmGroup, alarmAlgorithmHeader,
          alarmAlgorithmNewBadge, alarmTypeContent, alarmTypeExpandArrow, alarmTypeGroup,
          alarmTypeHeader, alarmWeekdayContent, alarmWeekdayExpandArrow, alarmWeekdayHeader,
          alarmWeekdayTitle, announceBatterySwitch, customHourSelectContainer, customRadio,
          dateTimeFormatRadio, format12Radio, format24Radio, fullFormatRadio, fullHourZhengSwitch,
          halfHourAlarmRangeNote, halfHourAlarmRangeSlider, halfHourAlarmRangeText,
          halfHourAlarmTimeRangeContainer, halfHourRadio, hourFormatGroup, hourlyAlarmRangeNote,
          hourlyAlarmRangeSlider, hourlyAlarmRangeText, hourlyAlarmTimeRangeContainer, hourlyRadio,
          notificationSound1Radio, notificationSound2Radio, notificationSound3Radio,
          notificationSound4Radio, notificationSound5Radio, notificationSound6Radio,
          notificationSound7Radio, notificationSound8Radio, notificationSound9Radio,
          notificationSoundBorderLayout, notificationSoundGroup, notificationSoundOnlySwitch,
          notificationSoundSwitch, powerSavingAlarmRadio, preciseAlarmRadio,
          quarterHourAlarmRangeNote, quarterHourAlarmRangeSlider, quarterHourAlarmRangeText,
          quarterHourAlarmTimeRangeContainer, quarterHourRadio, simpleSpeechSwitch,
          smartDenoiseRow, smartDenoiseSwitch, timeFormatContent, timeFormatExpandArrow,
          timeFormatGroup, timeFormatHeader, timeOnlyFormatRadio, timeSystemContent,
          timeSystemExpandArrow, timeSystemHeader, tvSmartDenoiseVolumeHint,
          tvSmartDenoiseVolumeTitle, tvSmartDenoiseVolumeValue, volumeBorderLayout,
          volumeControlRow, volumeSeekBar, volumeTitleRow, weekTimeFormatRadio,
          weekdayFridayCheckbox, weekdayMondayCheckbox, weekdaySaturdayCheckbox,
          weekdaySelectAllCheckbox, weekdaySundayCheckbox, weekdayThursdayCheckbox,
          weekdayTuesdayCheckbox, weekdayWednesdayCheckbox);
    }
    // getResourceName gives the full resource name in package:type/entry form, for example
    // "com.renvoro.timer:id/volumeSeekBar". That lets the message identify the view without a
    // lookup table.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so callers are not forced to handle it, and a
    // layout that lacks any required id crashes at bind time unless the call is wrapped. No
    // partial binding escapes: the constructor is never reached on this path.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
