/*
 * Holds typed references to the widgets of the fragment_my layout, a settings screen rooted in a
 * CoordinatorLayout, so callers reach each widget through a field instead of looking up ids again
 * and again. Callers get an instance from either inflate method or from bind on a tree that is
 * already inflated. Both inflate methods end in bind, which looks up each id in a fixed order and
 * hands the results to the private constructor. Either every lookup succeeds and all fields are
 * non-null, or the first missing id aborts with a NullPointerException naming it. The instance
 * keeps no state beyond these final references, all from the single tree it was built from.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.RangeSlider;
import com.renvoro.timer.R;
import com.renvoro.timer.ui.common.OtherSettingsComponent;
import com.renvoro.timer.ui.common.UserInfoCardComponent;

/**
 * Implements ViewBinding so generic code can call getRoot without knowing the layout; every public
 * field is final and set once in the constructor.
 */
public final class FragmentMyBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it refers to the same object as myCoordinatorLayout,
   * because bind casts the one root view for both.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Part of a header, content and expand-arrow trio for the alarm mode section; the same
   * three-part shape repeats below for component management, font size, personalized reminders and
   * voice speed.
   */
  @NonNull
  public final LinearLayout alarmModeContent;

  @NonNull
  public final ImageView alarmModeExpandArrow;

  @NonNull
  public final LinearLayout alarmModeHeader;

  /**
   * The card and its help icon, title and title bar are looked up by id like every other field, so
   * each must exist somewhere beneath the root.
   */
  @NonNull
  public final MaterialCardView alarmSettingsCard;

  @NonNull
  public final ImageView alarmSettingsHelpIcon;

  @NonNull
  public final TextView alarmSettingsTitle;

  @NonNull
  public final LinearLayout alarmSettingsTitleBar;

  /**
   * Looked up by id beneath the root like the other fields; the root itself is never found by id
   * here.
   */
  @NonNull
  public final AppBarLayout appBarLayout;

  /**
   * The two MaterialButtons that sit beside the battery and time containers below; this class
   * binds them only and attaches no listeners.
   */
  @NonNull
  public final MaterialButton btnAddPersonalizedBattery;

  @NonNull
  public final MaterialButton btnAddPersonalizedTime;

  /**
   * A single checkbox separate from the per-card show checkboxes that follow; any link between
   * them lives outside this class.
   */
  @NonNull
  public final CheckBox cbComponentsAll;

  /**
   * Two enable checkboxes, one for the battery list and one for the time list, each paired by name
   * with a container further down.
   */
  @NonNull
  public final CheckBox cbPersonalizedBatteryEnable;

  @NonNull
  public final CheckBox cbPersonalizedEnable;

  /**
   * Eleven show checkboxes start here. Nine of them have a matching row LinearLayout field below;
   * the poetry and timer ones have no row field.
   */
  @NonNull
  public final CheckBox cbShowAppInfoCard;

  @NonNull
  public final CheckBox cbShowBarrageCard;

  /**
   * One of four brand-named battery card checkboxes; together with the other-brand checkbox they
   * form five battery options, each with its own row field.
   */
  @NonNull
  public final CheckBox cbShowHuaweiBatteryCard;

  @NonNull
  public final CheckBox cbShowMusicPlayerCard;

  @NonNull
  public final CheckBox cbShowOppoBatteryCard;

  @NonNull
  public final CheckBox cbShowOtherBrandBatteryCard;

  /**
   * Has no row field of its own, unlike most show checkboxes, so code that hides rows cannot reach
   * a row for this option through the binding.
   */
  @NonNull
  public final CheckBox cbShowPoetryComponent;

  @NonNull
  public final CheckBox cbShowSoftwareNoticeInfo;

  /**
   * Like the poetry checkbox, this one has no matching row field in the binding.
   */
  @NonNull
  public final CheckBox cbShowTimerCard;

  @NonNull
  public final CheckBox cbShowVivoBatteryCard;

  @NonNull
  public final CheckBox cbShowXiaomiBatteryCard;

  /**
   * Expand arrow, content and header for the component management section, which holds the show
   * checkboxes and their rows.
   */
  @NonNull
  public final ImageView componentExpandArrow;

  @NonNull
  public final LinearLayout componentManagementContent;

  @NonNull
  public final LinearLayout componentManagementHeader;

  /**
   * Font size widgets: a border layout, content, control row, header, title row and the SeekBar.
   * The raw progress range comes from the layout, not from this class.
   */
  @NonNull
  public final LinearLayout fontSizeBorderLayout;

  @NonNull
  public final LinearLayout fontSizeContent;

  @NonNull
  public final LinearLayout fontSizeControlRow;

  @NonNull
  public final ImageView fontSizeExpandArrow;

  @NonNull
  public final LinearLayout fontSizeHeader;

  /**
   * SeekBar progress is an int from zero to its max; turning it into a font size is left to the
   * caller.
   */
  @NonNull
  public final SeekBar fontSizeSeekBar;

  @NonNull
  public final LinearLayout fontSizeTitleRow;

  /**
   * Row holding the two font style radio buttons below; the binding does not say whether they
   * share a RadioGroup.
   */
  @NonNull
  public final LinearLayout fontStyleOptionsRow;

  @NonNull
  public final LinearLayout fontStyleTitleRow;

  /**
   * Not looked up by id: bind casts rootView to fill this field, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final CoordinatorLayout myCoordinatorLayout;

  /**
   * Card around the other-settings custom component; both must be present or bind fails.
   */
  @NonNull
  public final MaterialCardView otherSettingsCard;

  /**
   * A custom view type; its layout id is other_settings_component in snake case, so searching the
   * layout for the field name will not find it.
   */
  @NonNull
  public final OtherSettingsComponent otherSettingsComponent;

  /**
   * Container for the battery reminder widgets, next to a range slider and a time range container.
   */
  @NonNull
  public final LinearLayout personalizedBatteryContainer;

  /**
   * A material RangeSlider, which can hold several thumb values, unlike a plain SeekBar; reading
   * and validating them is left to the caller.
   */
  @NonNull
  public final RangeSlider personalizedBatteryRangeSlider;

  @NonNull
  public final LinearLayout personalizedBatteryTimeRangeContainer;

  /**
   * Expand arrow, content and header for the personalized reminder section, which holds the time
   * and battery containers.
   */
  @NonNull
  public final LinearLayout personalizedReminderContent;

  @NonNull
  public final ImageView personalizedReminderExpandArrow;

  @NonNull
  public final LinearLayout personalizedReminderHeader;

  /**
   * Container matched by name with btnAddPersonalizedTime; this binding only exposes it and adds
   * no children.
   */
  @NonNull
  public final LinearLayout personalizedTimesContainer;

  /**
   * Two radio buttons for simplified and traditional font styles; both must exist for bind to
   * succeed.
   */
  @NonNull
  public final RadioButton rbFontStyleSimplified;

  @NonNull
  public final RadioButton rbFontStyleTraditional;

  /**
   * Three alarm mode radio buttons: vibrate only, voice and vibrate, and voice only.
   */
  @NonNull
  public final RadioButton rbVibrateOnly;

  @NonNull
  public final RadioButton rbVoiceAndVibrate;

  @NonNull
  public final RadioButton rbVoiceOnly;

  /**
   * RadioGroup for the alarm mode; only one group field exists, so the font style buttons are not
   * reachable through a group here.
   */
  @NonNull
  public final RadioGroup rgAlarmMode;

  /**
   * Nine row layouts start here, one per show checkbox except poetry and timer. They are separate
   * fields, so a row can be hidden apart from its checkbox.
   */
  @NonNull
  public final LinearLayout rowAppInfoCard;

  @NonNull
  public final LinearLayout rowBarrageCard;

  @NonNull
  public final LinearLayout rowHuaweiBatteryCard;

  @NonNull
  public final LinearLayout rowMusicPlayerCard;

  @NonNull
  public final LinearLayout rowOppoBatteryCard;

  @NonNull
  public final LinearLayout rowOtherBrandBatteryCard;

  @NonNull
  public final LinearLayout rowSoftwareNoticeInfo;

  @NonNull
  public final LinearLayout rowVivoBatteryCard;

  @NonNull
  public final LinearLayout rowXiaomiBatteryCard;

  /**
   * Single save button for the whole screen; the binding only exposes it.
   */
  @NonNull
  public final MaterialButton saveButton;

  /**
   * Scroll container whose layout id is settings_scroll_view in snake case, unlike its camelCase
   * field name.
   */
  @NonNull
  public final NestedScrollView settingsScrollView;

  /**
   * Text view with a name ending in My; it is looked up like the rest and has no matching layout
   * or button field.
   */
  @NonNull
  public final TextView tvAlarmHistoryMy;

  /**
   * Title and hint text views for font size and font style, with matching rows above.
   */
  @NonNull
  public final TextView tvFontSizeHint;

  @NonNull
  public final TextView tvFontSizeTitle;

  @NonNull
  public final TextView tvFontStyleHint;

  @NonNull
  public final TextView tvFontStyleTitle;

  /**
   * Title, hint and range-text views for the battery reminder. The range text sits beside the
   * RangeSlider, but nothing here links the two.
   */
  @NonNull
  public final TextView tvPersonalizedBatteryHint;

  @NonNull
  public final TextView tvPersonalizedBatteryRangeText;

  @NonNull
  public final TextView tvPersonalizedBatteryTitle;

  /**
   * Hint and title for the personalized time list that goes with personalizedTimesContainer.
   */
  @NonNull
  public final TextView tvPersonalizedHint;

  @NonNull
  public final TextView tvPersonalizedTimeTitle;

  /**
   * Title and value text view pairs for vibrate only, voice speed and voice vibrate; each pairs
   * with a SeekBar of the same prefix below.
   */
  @NonNull
  public final TextView tvVibrateOnlyTitle;

  @NonNull
  public final TextView tvVibrateOnlyValue;

  @NonNull
  public final TextView tvVoiceSpeedTitle;

  @NonNull
  public final TextView tvVoiceSpeedValue;

  @NonNull
  public final TextView tvVoiceVibrateTitle;

  @NonNull
  public final TextView tvVoiceVibrateValue;

  /**
   * A custom view type found by id like the standard widgets; bind fails if the layout places a
   * different class under this id.
   */
  @NonNull
  public final UserInfoCardComponent userInfoCard;

  /**
   * Layout and SeekBar for the vibrate-only duration, named to match the vibrate-only text views
   * above.
   */
  @NonNull
  public final LinearLayout vibrateOnlyDurationLayout;

  @NonNull
  public final SeekBar vibrateOnlySeekBar;

  /**
   * Content, arrow, header and layout for the voice speed section, plus its SeekBar.
   */
  @NonNull
  public final LinearLayout voiceSpeedContent;

  @NonNull
  public final ImageView voiceSpeedExpandArrow;

  @NonNull
  public final LinearLayout voiceSpeedHeader;

  @NonNull
  public final LinearLayout voiceSpeedLayout;

  @NonNull
  public final SeekBar voiceSpeedSeekBar;

  /**
   * Layout and SeekBar for the voice and vibrate duration, named to match the voice vibrate text
   * views above.
   */
  @NonNull
  public final LinearLayout voiceVibrateDurationLayout;

  @NonNull
  public final SeekBar voiceVibrateSeekBar;

  /**
   * Private, so the only way in is bind. Many parameters share a type, for instance dozens of
   * LinearLayouts, TextViews and CheckBoxes, so swapping two in the call inside bind would still
   * compile and quietly bind the wrong widgets to fields.
   */
  private FragmentMyBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout alarmModeContent, @NonNull ImageView alarmModeExpandArrow,
      @NonNull LinearLayout alarmModeHeader, @NonNull MaterialCardView alarmSettingsCard,
      @NonNull ImageView alarmSettingsHelpIcon, @NonNull TextView alarmSettingsTitle,
      @NonNull LinearLayout alarmSettingsTitleBar, @NonNull AppBarLayout appBarLayout,
      @NonNull MaterialButton btnAddPersonalizedBattery,
      @NonNull MaterialButton btnAddPersonalizedTime, @NonNull CheckBox cbComponentsAll,
      @NonNull CheckBox cbPersonalizedBatteryEnable, @NonNull CheckBox cbPersonalizedEnable,
      @NonNull CheckBox cbShowAppInfoCard, @NonNull CheckBox cbShowBarrageCard,
      @NonNull CheckBox cbShowHuaweiBatteryCard, @NonNull CheckBox cbShowMusicPlayerCard,
      @NonNull CheckBox cbShowOppoBatteryCard, @NonNull CheckBox cbShowOtherBrandBatteryCard,
      @NonNull CheckBox cbShowPoetryComponent, @NonNull CheckBox cbShowSoftwareNoticeInfo,
      @NonNull CheckBox cbShowTimerCard, @NonNull CheckBox cbShowVivoBatteryCard,
      @NonNull CheckBox cbShowXiaomiBatteryCard, @NonNull ImageView componentExpandArrow,
      @NonNull LinearLayout componentManagementContent,
      @NonNull LinearLayout componentManagementHeader, @NonNull LinearLayout fontSizeBorderLayout,
      @NonNull LinearLayout fontSizeContent, @NonNull LinearLayout fontSizeControlRow,
      @NonNull ImageView fontSizeExpandArrow, @NonNull LinearLayout fontSizeHeader,
      @NonNull SeekBar fontSizeSeekBar, @NonNull LinearLayout fontSizeTitleRow,
      @NonNull LinearLayout fontStyleOptionsRow, @NonNull LinearLayout fontStyleTitleRow,
      @NonNull CoordinatorLayout myCoordinatorLayout, @NonNull MaterialCardView otherSettingsCard,
      @NonNull OtherSettingsComponent otherSettingsComponent,
      @NonNull LinearLayout personalizedBatteryContainer,
      @NonNull RangeSlider personalizedBatteryRangeSlider,
      @NonNull LinearLayout personalizedBatteryTimeRangeContainer,
      @NonNull LinearLayout personalizedReminderContent,
      @NonNull ImageView personalizedReminderExpandArrow,
      @NonNull LinearLayout personalizedReminderHeader,
      @NonNull LinearLayout personalizedTimesContainer,
      @NonNull RadioButton rbFontStyleSimplified, @NonNull RadioButton rbFontStyleTraditional,
      @NonNull RadioButton rbVibrateOnly, @NonNull RadioButton rbVoiceAndVibrate,
      @NonNull RadioButton rbVoiceOnly, @NonNull RadioGroup rgAlarmMode,
      @NonNull LinearLayout rowAppInfoCard, @NonNull LinearLayout rowBarrageCard,
      @NonNull LinearLayout rowHuaweiBatteryCard, @NonNull LinearLayout rowMusicPlayerCard,
      @NonNull LinearLayout rowOppoBatteryCard, @NonNull LinearLayout rowOtherBrandBatteryCard,
      @NonNull LinearLayout rowSoftwareNoticeInfo, @NonNull LinearLayout rowVivoBatteryCard,
      @NonNull LinearLayout rowXiaomiBatteryCard, @NonNull MaterialButton saveButton,
      @NonNull NestedScrollView settingsScrollView, @NonNull TextView tvAlarmHistoryMy,
      @NonNull TextView tvFontSizeHint, @NonNull TextView tvFontSizeTitle,
      @NonNull TextView tvFontStyleHint, @NonNull TextView tvFontStyleTitle,
      @NonNull TextView tvPersonalizedBatteryHint,
      @NonNull TextView tvPersonalizedBatteryRangeText,
      @NonNull TextView tvPersonalizedBatteryTitle, @NonNull TextView tvPersonalizedHint,
      @NonNull TextView tvPersonalizedTimeTitle, @NonNull TextView tvVibrateOnlyTitle,
      @NonNull TextView tvVibrateOnlyValue, @NonNull TextView tvVoiceSpeedTitle,
      @NonNull TextView tvVoiceSpeedValue, @NonNull TextView tvVoiceVibrateTitle,
      @NonNull TextView tvVoiceVibrateValue, @NonNull UserInfoCardComponent userInfoCard,
      @NonNull LinearLayout vibrateOnlyDurationLayout, @NonNull SeekBar vibrateOnlySeekBar,
      @NonNull LinearLayout voiceSpeedContent, @NonNull ImageView voiceSpeedExpandArrow,
      @NonNull LinearLayout voiceSpeedHeader, @NonNull LinearLayout voiceSpeedLayout,
      @NonNull SeekBar voiceSpeedSeekBar, @NonNull LinearLayout voiceVibrateDurationLayout,
      @NonNull SeekBar voiceVibrateSeekBar) {
    // Plain field assignment; no view is touched, so the constructor cannot fail once bind has
    // found every view.
    this.rootView = rootView;
    this.alarmModeContent = alarmModeContent;
    this.alarmModeExpandArrow = alarmModeExpandArrow;
    this.alarmModeHeader = alarmModeHeader;
    this.alarmSettingsCard = alarmSettingsCard;
    this.alarmSettingsHelpIcon = alarmSettingsHelpIcon;
    this.alarmSettingsTitle = alarmSettingsTitle;
    this.alarmSettingsTitleBar = alarmSettingsTitleBar;
    this.appBarLayout = appBarLayout;
    this.btnAddPersonalizedBattery = btnAddPersonalizedBattery;
    this.btnAddPersonalizedTime = btnAddPersonalizedTime;
    this.cbComponentsAll = cbComponentsAll;
    this.cbPersonalizedBatteryEnable = cbPersonalizedBatteryEnable;
    this.cbPersonalizedEnable = cbPersonalizedEnable;
    this.cbShowAppInfoCard = cbShowAppInfoCard;
    this.cbShowBarrageCard = cbShowBarrageCard;
    this.cbShowHuaweiBatteryCard = cbShowHuaweiBatteryCard;
    this.cbShowMusicPlayerCard = cbShowMusicPlayerCard;
    this.cbShowOppoBatteryCard = cbShowOppoBatteryCard;
    this.cbShowOtherBrandBatteryCard = cbShowOtherBrandBatteryCard;
    this.cbShowPoetryComponent = cbShowPoetryComponent;
    this.cbShowSoftwareNoticeInfo = cbShowSoftwareNoticeInfo;
    this.cbShowTimerCard = cbShowTimerCard;
    this.cbShowVivoBatteryCard = cbShowVivoBatteryCard;
    this.cbShowXiaomiBatteryCard = cbShowXiaomiBatteryCard;
    this.componentExpandArrow = componentExpandArrow;
    this.componentManagementContent = componentManagementContent;
    this.componentManagementHeader = componentManagementHeader;
    this.fontSizeBorderLayout = fontSizeBorderLayout;
    this.fontSizeContent = fontSizeContent;
    this.fontSizeControlRow = fontSizeControlRow;
    this.fontSizeExpandArrow = fontSizeExpandArrow;
    this.fontSizeHeader = fontSizeHeader;
    this.fontSizeSeekBar = fontSizeSeekBar;
    this.fontSizeTitleRow = fontSizeTitleRow;
    this.fontStyleOptionsRow = fontStyleOptionsRow;
    this.fontStyleTitleRow = fontStyleTitleRow;
    this.myCoordinatorLayout = myCoordinatorLayout;
    this.otherSettingsCard = otherSettingsCard;
    this.otherSettingsComponent = otherSettingsComponent;
    this.personalizedBatteryContainer = personalizedBatteryContainer;
    this.personalizedBatteryRangeSlider = personalizedBatteryRangeSlider;
    this.personalizedBatteryTimeRangeContainer = personalizedBatteryTimeRangeContainer;
    this.personalizedReminderContent = personalizedReminderContent;
    this.personalizedReminderExpandArrow = personalizedReminderExpandArrow;
    this.personalizedReminderHeader = personalizedReminderHeader;
    this.personalizedTimesContainer = personalizedTimesContainer;
    this.rbFontStyleSimplified = rbFontStyleSimplified;
    this.rbFontStyleTraditional = rbFontStyleTraditional;
    this.rbVibrateOnly = rbVibrateOnly;
    this.rbVoiceAndVibrate = rbVoiceAndVibrate;
    this.rbVoiceOnly = rbVoiceOnly;
    this.rgAlarmMode = rgAlarmMode;
    this.rowAppInfoCard = rowAppInfoCard;
    this.rowBarrageCard = rowBarrageCard;
    this.rowHuaweiBatteryCard = rowHuaweiBatteryCard;
    this.rowMusicPlayerCard = rowMusicPlayerCard;
    this.rowOppoBatteryCard = rowOppoBatteryCard;
    this.rowOtherBrandBatteryCard = rowOtherBrandBatteryCard;
    this.rowSoftwareNoticeInfo = rowSoftwareNoticeInfo;
    this.rowVivoBatteryCard = rowVivoBatteryCard;
    this.rowXiaomiBatteryCard = rowXiaomiBatteryCard;
    this.saveButton = saveButton;
    this.settingsScrollView = settingsScrollView;
    this.tvAlarmHistoryMy = tvAlarmHistoryMy;
    this.tvFontSizeHint = tvFontSizeHint;
    this.tvFontSizeTitle = tvFontSizeTitle;
    this.tvFontStyleHint = tvFontStyleHint;
    this.tvFontStyleTitle = tvFontStyleTitle;
    this.tvPersonalizedBatteryHint = tvPersonalizedBatteryHint;
    this.tvPersonalizedBatteryRangeText = tvPersonalizedBatteryRangeText;
    this.tvPersonalizedBatteryTitle = tvPersonalizedBatteryTitle;
    this.tvPersonalizedHint = tvPersonalizedHint;
    this.tvPersonalizedTimeTitle = tvPersonalizedTimeTitle;
    this.tvVibrateOnlyTitle = tvVibrateOnlyTitle;
    this.tvVibrateOnlyValue = tvVibrateOnlyValue;
    this.tvVoiceSpeedTitle = tvVoiceSpeedTitle;
    this.tvVoiceSpeedValue = tvVoiceSpeedValue;
    this.tvVoiceVibrateTitle = tvVoiceVibrateTitle;
    this.tvVoiceVibrateValue = tvVoiceVibrateValue;
    this.userInfoCard = userInfoCard;
    this.vibrateOnlyDurationLayout = vibrateOnlyDurationLayout;
    this.vibrateOnlySeekBar = vibrateOnlySeekBar;
    this.voiceSpeedContent = voiceSpeedContent;
    this.voiceSpeedExpandArrow = voiceSpeedExpandArrow;
    this.voiceSpeedHeader = voiceSpeedHeader;
    this.voiceSpeedLayout = voiceSpeedLayout;
    this.voiceSpeedSeekBar = voiceSpeedSeekBar;
    this.voiceVibrateDurationLayout = voiceVibrateDurationLayout;
    this.voiceVibrateSeekBar = voiceVibrateSeekBar;
  }

  /**
   * Returns the CoordinatorLayout root, the view a fragment hands back as its content; it never
   * returns null because bind would have thrown first.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Short form for when the caller attaches the view itself: no parent and no attaching, so the
   * root gets no layout params from a parent.
   */
  @NonNull
  public static FragmentMyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is used to add the root view.
   */
  @NonNull
  public static FragmentMyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false. The parent, if any, is used only to build layout
    // params for the root, which keeps the return value the layout root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_my, parent, false);
    // Attaching after inflating adds the same root view to the parent that a true attach flag
    // would. Doing it here means the returned view, and so the binding, always belongs to this
    // layout.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a view is missing the root is already in the parent when
    // the exception is thrown.
    return bind(root);
  }

  /**
   * Works on any root that holds the expected ids beneath it and whose root is a
   * CoordinatorLayout. A root of another type fails with a ClassCastException at the cast, and a
   * missing id fails with a NullPointerException.
   */
  @NonNull
  public static FragmentMyBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error below.
    int id;
    // Every lookup sits inside this labelled block, so success leaves by the return at its end and
    // any failure falls through to the error code after it.
    missingId: {
      id = R.id.alarmModeContent;
      // ViewBindings.findChildViewById searches beneath rootView and returns null when no view has
      // the id. The generic return takes the type of the local variable, so a view of another
      // class under this id fails with a ClassCastException rather than a null.
      LinearLayout alarmModeContent = ViewBindings.findChildViewById(rootView, id);
      if (alarmModeContent == null) {
        // Breaking here skips every later lookup. For example, if alarmModeHeader were missing,
        // the two earlier lookups would succeed, id would hold R.id.alarmModeHeader, and the error
        // would name that id while the views found so far are dropped.
        break missingId;
      }

      id = R.id.alarmModeExpandArrow;
      ImageView alarmModeExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (alarmModeExpandArrow == null) {
        break missingId;
      }

      id = R.id.alarmModeHeader;
      LinearLayout alarmModeHeader = ViewBindings.findChildViewById(rootView, id);
      if (alarmModeHeader == null) {
        break missingId;
      }

      id = R.id.alarmSettingsCard;
      MaterialCardView alarmSettingsCard = ViewBindings.findChildViewById(rootView, id);
      if (alarmSettingsCard == null) {
        break missingId;
      }

      id = R.id.alarmSettingsHelpIcon;
      ImageView alarmSettingsHelpIcon = ViewBindings.findChildViewById(rootView, id);
      if (alarmSettingsHelpIcon == null) {
        break missingId;
      }

      id = R.id.alarmSettingsTitle;
      TextView alarmSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (alarmSettingsTitle == null) {
        break missingId;
      }

      id = R.id.alarmSettingsTitleBar;
      LinearLayout alarmSettingsTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (alarmSettingsTitleBar == null) {
        break missingId;
      }

      // The lookups run in alphabetical order by field name. The first missing id in that order is
      // the one reported, even if several are missing.
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.btnAddPersonalizedBattery;
      MaterialButton btnAddPersonalizedBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPersonalizedBattery == null) {
        break missingId;
      }

      id = R.id.btnAddPersonalizedTime;
      MaterialButton btnAddPersonalizedTime = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPersonalizedTime == null) {
        break missingId;
      }

      id = R.id.cbComponentsAll;
      CheckBox cbComponentsAll = ViewBindings.findChildViewById(rootView, id);
      if (cbComponentsAll == null) {
        break missingId;
      }

      id = R.id.cbPersonalizedBatteryEnable;
      CheckBox cbPersonalizedBatteryEnable = ViewBindings.findChildViewById(rootView, id);
      if (cbPersonalizedBatteryEnable == null) {
        break missingId;
      }

      id = R.id.cbPersonalizedEnable;
      CheckBox cbPersonalizedEnable = ViewBindings.findChildViewById(rootView, id);
      if (cbPersonalizedEnable == null) {
        break missingId;
      }

      id = R.id.cbShowAppInfoCard;
      CheckBox cbShowAppInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (cbShowAppInfoCard == null) {
        break missingId;
      }

      id = R.id.cbShowBarrageCard;
      CheckBox cbShowBarrageCard = ViewBindings.findChildViewById(rootView, id);
      if (cbShowBarrageCard == null) {
        break missingId;
      }

      id = R.id.cbShowHuaweiBatteryCard;
      CheckBox cbShowHuaweiBatteryCard = ViewBindings.findChildViewById(rootView, id);
      if (cbShowHuaweiBatteryCard == null) {
        break missingId;
      }

      id = R.id.cbShowMusicPlayerCard;
      CheckBox cbShowMusicPlayerCard = ViewBindings.findChildViewById(rootView, id);
      if (cbShowMusicPlayerCard == null) {
        break missingId;
      }

      id = R.id.cbShowOppoBatteryCard;
      CheckBox cbShowOppoBatteryCard = ViewBindings.findChildViewById(rootView, id);
      if (cbShowOppoBatteryCard == null) {
        break missingId;
      }

      id = R.id.cbShowOtherBrandBatteryCard;
      CheckBox cbShowOtherBrandBatteryCard = ViewBindings.findChildViewById(rootView, id);
      if (cbShowOtherBrandBatteryCard == null) {
        break missingId;
      }

      id = R.id.cbShowPoetryComponent;
      CheckBox cbShowPoetryComponent = ViewBindings.findChildViewById(rootView, id);
      if (cbShowPoetryComponent == null) {
        break missingId;
      }

      id = R.id.cbShowSoftwareNoticeInfo;
      CheckBox cbShowSoftwareNoticeInfo = ViewBindings.findChildViewById(rootView, id);
      if (cbShowSoftwareNoticeInfo == null) {
        break missingId;
      }

      id = R.id.cbShowTimerCard;
      CheckBox cbShowTimerCard = ViewBindings.findChildViewById(rootView, id);
      if (cbShowTimerCard == null) {
        break missingId;
      }

      id = R.id.cbShowVivoBatteryCard;
      CheckBox cbShowVivoBatteryCard = ViewBindings.findChildViewById(rootView, id);
      if (cbShowVivoBatteryCard == null) {
        break missingId;
      }

      id = R.id.cbShowXiaomiBatteryCard;
      CheckBox cbShowXiaomiBatteryCard = ViewBindings.findChildViewById(rootView, id);
      if (cbShowXiaomiBatteryCard == null) {
        break missingId;
      }

      id = R.id.componentExpandArrow;
      ImageView componentExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (componentExpandArrow == null) {
        break missingId;
      }

      id = R.id.componentManagementContent;
      LinearLayout componentManagementContent = ViewBindings.findChildViewById(rootView, id);
      if (componentManagementContent == null) {
        break missingId;
      }

      id = R.id.componentManagementHeader;
      LinearLayout componentManagementHeader = ViewBindings.findChildViewById(rootView, id);
      if (componentManagementHeader == null) {
        break missingId;
      }

      id = R.id.fontSizeBorderLayout;
      LinearLayout fontSizeBorderLayout = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeBorderLayout == null) {
        break missingId;
      }

      id = R.id.fontSizeContent;
      LinearLayout fontSizeContent = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeContent == null) {
        break missingId;
      }

      id = R.id.fontSizeControlRow;
      LinearLayout fontSizeControlRow = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeControlRow == null) {
        break missingId;
      }

      id = R.id.fontSizeExpandArrow;
      ImageView fontSizeExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeExpandArrow == null) {
        break missingId;
      }

      id = R.id.fontSizeHeader;
      LinearLayout fontSizeHeader = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeHeader == null) {
        break missingId;
      }

      id = R.id.fontSizeSeekBar;
      SeekBar fontSizeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeSeekBar == null) {
        break missingId;
      }

      id = R.id.fontSizeTitleRow;
      LinearLayout fontSizeTitleRow = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeTitleRow == null) {
        break missingId;
      }

      id = R.id.fontStyleOptionsRow;
      LinearLayout fontStyleOptionsRow = ViewBindings.findChildViewById(rootView, id);
      if (fontStyleOptionsRow == null) {
        break missingId;
      }

      id = R.id.fontStyleTitleRow;
      LinearLayout fontStyleTitleRow = ViewBindings.findChildViewById(rootView, id);
      if (fontStyleTitleRow == null) {
        break missingId;
      }

      // The root cannot be found by a child lookup because it is rootView itself, so it is cast
      // directly. A root that is not a CoordinatorLayout throws here, after the earlier lookups
      // have already run.
      CoordinatorLayout myCoordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.otherSettingsCard;
      MaterialCardView otherSettingsCard = ViewBindings.findChildViewById(rootView, id);
      if (otherSettingsCard == null) {
        break missingId;
      }

      // The lookup id here is the snake_case other_settings_component, not the field name;
      // renaming it in the layout means changing this reference too.
      id = R.id.other_settings_component;
      OtherSettingsComponent otherSettingsComponent = ViewBindings.findChildViewById(rootView, id);
      if (otherSettingsComponent == null) {
        break missingId;
      }

      id = R.id.personalizedBatteryContainer;
      LinearLayout personalizedBatteryContainer = ViewBindings.findChildViewById(rootView, id);
      if (personalizedBatteryContainer == null) {
        break missingId;
      }

      id = R.id.personalizedBatteryRangeSlider;
      RangeSlider personalizedBatteryRangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (personalizedBatteryRangeSlider == null) {
        break missingId;
      }

      id = R.id.personalizedBatteryTimeRangeContainer;
      LinearLayout personalizedBatteryTimeRangeContainer = ViewBindings.findChildViewById(rootView, id);
      if (personalizedBatteryTimeRangeContainer == null) {
        break missingId;
      }

      id = R.id.personalizedReminderContent;
      LinearLayout personalizedReminderContent = ViewBindings.findChildViewById(rootView, id);
      if (personalizedReminderContent == null) {
        break missingId;
      }

      id = R.id.personalizedReminderExpandArrow;
      ImageView personalizedReminderExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (personalizedReminderExpandArrow == null) {
        break missingId;
      }

      id = R.id.personalizedReminderHeader;
      LinearLayout personalizedReminderHeader = ViewBindings.findChildViewById(rootView, id);
      if (personalizedReminderHeader == null) {
        break missingId;
      }

      id = R.id.personalizedTimesContainer;
      LinearLayout personalizedTimesContainer = ViewBindings.findChildViewById(rootView, id);
      if (personalizedTimesContainer == null) {
        break missingId;
      }

      id = R.id.rbFontStyleSimplified;
      RadioButton rbFontStyleSimplified = ViewBindings.findChildViewById(rootView, id);
      if (rbFontStyleSimplified == null) {
        break missingId;
      }

      id = R.id.rbFontStyleTraditional;
      RadioButton rbFontStyleTraditional = ViewBindings.findChildViewById(rootView, id);
      if (rbFontStyleTraditional == null) {
        break missingId;
      }

      id = R.id.rbVibrateOnly;
      RadioButton rbVibrateOnly = ViewBindings.findChildViewById(rootView, id);
      if (rbVibrateOnly == null) {
        break missingId;
      }

      id = R.id.rbVoiceAndVibrate;
      RadioButton rbVoiceAndVibrate = ViewBindings.findChildViewById(rootView, id);
      if (rbVoiceAndVibrate == null) {
        break missingId;
      }

      id = R.id.rbVoiceOnly;
      RadioButton rbVoiceOnly = ViewBindings.findChildViewById(rootView, id);
      if (rbVoiceOnly == null) {
        break missingId;
      }

      id = R.id.rgAlarmMode;
      RadioGroup rgAlarmMode = ViewBindings.findChildViewById(rootView, id);
      if (rgAlarmMode == null) {
        break missingId;
      }

      id = R.id.rowAppInfoCard;
      LinearLayout rowAppInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (rowAppInfoCard == null) {
        break missingId;
      }

      id = R.id.rowBarrageCard;
      LinearLayout rowBarrageCard = ViewBindings.findChildViewById(rootView, id);
      if (rowBarrageCard == null) {
        break missingId;
      }

      id = R.id.rowHuaweiBatteryCard;
      LinearLayout rowHuaweiBatteryCard = ViewBindings.findChildViewById(rootView, id);
      if (rowHuaweiBatteryCard == null) {
        break missingId;
      }

      id = R.id.rowMusicPlayerCard;
      LinearLayout rowMusicPlayerCard = ViewBindings.findChildViewById(rootView, id);
      if (rowMusicPlayerCard == null) {
        break missingId;
      }

      id = R.id.rowOppoBatteryCard;
      LinearLayout rowOppoBatteryCard = ViewBindings.findChildViewById(rootView, id);
      if (rowOppoBatteryCard == null) {
        break missingId;
      }

      id = R.id.rowOtherBrandBatteryCard;
      LinearLayout rowOtherBrandBatteryCard = ViewBindings.findChildViewById(rootView, id);
      if (rowOtherBrandBatteryCard == null) {
        break missingId;
      }

      id = R.id.rowSoftwareNoticeInfo;
      LinearLayout rowSoftwareNoticeInfo = ViewBindings.findChildViewById(rootView, id);
      if (rowSoftwareNoticeInfo == null) {
        break missingId;
      }

      id = R.id.rowVivoBatteryCard;
      LinearLayout rowVivoBatteryCard = ViewBindings.findChildViewById(rootView, id);
      if (rowVivoBatteryCard == null) {
        break missingId;
      }

      id = R.id.rowXiaomiBatteryCard;
      LinearLayout rowXiaomiBatteryCard = ViewBindings.findChildViewById(rootView, id);
      if (rowXiaomiBatteryCard == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // Another snake_case id, settings_scroll_view, mapped to a camelCase field.
      id = R.id.settings_scroll_view;
      NestedScrollView settingsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (settingsScrollView == null) {
        break missingId;
      }

      id = R.id.tvAlarmHistoryMy;
      TextView tvAlarmHistoryMy = ViewBindings.findChildViewById(rootView, id);
      if (tvAlarmHistoryMy == null) {
        break missingId;
      }

      id = R.id.tvFontSizeHint;
      TextView tvFontSizeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeHint == null) {
        break missingId;
      }

      id = R.id.tvFontSizeTitle;
      TextView tvFontSizeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeTitle == null) {
        break missingId;
      }

      id = R.id.tvFontStyleHint;
      TextView tvFontStyleHint = ViewBindings.findChildViewById(rootView, id);
      if (tvFontStyleHint == null) {
        break missingId;
      }

      id = R.id.tvFontStyleTitle;
      TextView tvFontStyleTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFontStyleTitle == null) {
        break missingId;
      }

      id = R.id.tvPersonalizedBatteryHint;
      TextView tvPersonalizedBatteryHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalizedBatteryHint == null) {
        break missingId;
      }

      id = R.id.tvPersonalizedBatteryRangeText;
      TextView tvPersonalizedBatteryRangeText = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalizedBatteryRangeText == null) {
        break missingId;
      }

      id = R.id.tvPersonalizedBatteryTitle;
      TextView tvPersonalizedBatteryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalizedBatteryTitle == null) {
        break missingId;
      }

      id = R.id.tvPersonalizedHint;
      TextView tvPersonalizedHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalizedHint == null) {
        break missingId;
      }

      id = R.id.tvPersonalizedTimeTitle;
      TextView tvPersonalizedTimeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalizedTimeTitle == null) {
        break missingId;
      }

      id = R.id.tvVibrateOnlyTitle;
      TextView tvVibrateOnlyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVibrateOnlyTitle == null) {
        break missingId;
      }

      id = R.id.tvVibrateOnlyValue;
      TextView tvVibrateOnlyValue = ViewBindings.findChildViewById(rootView, id);
      if (tvVibrateOnlyValue == null) {
        break missingId;
      }

      id = R.id.tvVoiceSpeedTitle;
      TextView tvVoiceSpeedTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceSpeedTitle == null) {
        break missingId;
      }

      id = R.id.tvVoiceSpeedValue;
      TextView tvVoiceSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceSpeedValue == null) {
        break missingId;
      }

      id = R.id.tvVoiceVibrateTitle;
      TextView tvVoiceVibrateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceVibrateTitle == null) {
        break missingId;
      }

      id = R.id.tvVoiceVibrateValue;
      TextView tvVoiceVibrateValue = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceVibrateValue == null) {
        break missingId;
      }

      // The custom component must be found under this id and be a UserInfoCardComponent, or the
      // check fails as for the standard widgets.
      id = R.id.userInfoCard;
      UserInfoCardComponent userInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (userInfoCard == null) {
        break missingId;
      }

      id = R.id.vibrateOnlyDurationLayout;
      LinearLayout vibrateOnlyDurationLayout = ViewBindings.findChildViewById(rootView, id);
      if (vibrateOnlyDurationLayout == null) {
        break missingId;
      }

      id = R.id.vibrateOnlySeekBar;
      SeekBar vibrateOnlySeekBar = ViewBindings.findChildViewById(rootView, id);
      if (vibrateOnlySeekBar == null) {
        break missingId;
      }

      id = R.id.voiceSpeedContent;
      LinearLayout voiceSpeedContent = ViewBindings.findChildViewById(rootView, id);
      if (voiceSpeedContent == null) {
        break missingId;
      }

      id = R.id.voiceSpeedExpandArrow;
      ImageView voiceSpeedExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (voiceSpeedExpandArrow == null) {
        break missingId;
      }

      id = R.id.voiceSpeedHeader;
      LinearLayout voiceSpeedHeader = ViewBindings.findChildViewById(rootView, id);
      if (voiceSpeedHeader == null) {
        break missingId;
      }

      id = R.id.voiceSpeedLayout;
      LinearLayout voiceSpeedLayout = ViewBindings.findChildViewById(rootView, id);
      if (voiceSpeedLayout == null) {
        break missingId;
      }

      id = R.id.voiceSpeedSeekBar;
      SeekBar voiceSpeedSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (voiceSpeedSeekBar == null) {
        break missingId;
      }

      id = R.id.voiceVibrateDurationLayout;
      LinearLayout voiceVibrateDurationLayout = ViewBindings.findChildViewById(rootView, id);
      if (voiceVibrateDurationLayout == null) {
        break missingId;
      }

      // This is the last check; reaching the next statement means every lookup above returned a
      // non-null view.
      id = R.id.voiceVibrateSeekBar;
      SeekBar voiceVibrateSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (voiceVibrateSeekBar == null) {
        break missingId;
      }

      // rootView is cast again for the root field, so rootView and myCoordinatorLayout hold the
      // same object. The argument order must match the constructor's parameters one for one.
      return new FragmentMyBinding((CoordinatorLayout) rootView, alarmModeContent,
          alarmModeExpandArrow, alarmModeHeader, alarmSettingsCard, alarmSettingsHelpIcon,
          alarmSettingsTitle, alarmSettingsTitleBar, appBarLayout, btnAddPersonalizedBattery,
          btnAddPersonalizedTime, cbComponentsAll, cbPersonalizedBatteryEnable, cbPersonalizedEnable,
          cbShowAppInfoCard, cbShowBarrageCard, cbShowHuaweiBatteryCard, cbShowMusicPlayerCard,
          cbShowOppoBatteryCard, cbShowOtherBrandBatteryCard, cbShowPoetryComponent,
          cbShowSoftwareNoticeInfo, cbShowTimerCard, cbShowVivoBatteryCard,
          cbShowXiaomiBatteryCard, componentExpandArrow, componentManagementContent,
          componentManagementHeader, fontSizeBorderLayout, fontSizeContent, fontSizeControlRow,
          fontSizeExpandArrow, fontSizeHeader, fontSizeSeekBar, fontSizeTitleRow,
          fontStyleOptionsRow, fontStyleTitleRow, myCoordinatorLayout, otherSettingsCard,
          otherSettingsComponent, personalizedBatteryContainer, personalizedBatteryRangeSlider,
          personalizedBatteryTimeRangeContainer, personalizedReminderContent,
          personalizedReminderExpandArrow, personalizedReminderHeader, personalizedTimesContainer,
          rbFontStyleSimplified, rbFontStyleTraditional, rbVibrateOnly, rbVoiceAndVibrate,
          rbVoiceOnly, rgAlarmMode, rowAppInfoCard, rowBarrageCard, rowHuaweiBatteryCard,
          rowMusicPlayerCard, rowOppoBatteryCard, rowOtherBrandBatteryCard, rowSoftwareNoticeInfo,
          rowVivoBatteryCard, rowXiaomiBatteryCard, saveButton, settingsScrollView,
          tvAlarmHistoryMy, tvFontSizeHint, tvFontSizeTitle, tvFontStyleHint, tvFontStyleTitle,
          tvPersonalizedBatteryHint, tvPersonalizedBatteryRangeText, tvPersonalizedBatteryTitle,
          tvPersonalizedHint, tvPersonalizedTimeTitle, tvVibrateOnlyTitle, tvVibrateOnlyValue,
          tvVoiceSpeedTitle, tvVoiceSpeedValue, tvVoiceVibrateTitle, tvVoiceVibrateValue,
          userInfoCard, vibrateOnlyDurationLayout, vibrateOnlySeekBar, voiceSpeedContent,
          voiceSpeedExpandArrow, voiceSpeedHeader, voiceSpeedLayout, voiceSpeedSeekBar,
          voiceVibrateDurationLayout, voiceVibrateSeekBar);
    }
    // Reached only by a break, with id set to the first missing view's id. getResourceName gives
    // the full resource name, for example a name ending in id/saveButton, which is clearer in a
    // crash log than the raw int.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException so callers see one unchecked exception for a missing view.
    // No binding is returned, so a partly found set of views is never exposed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
