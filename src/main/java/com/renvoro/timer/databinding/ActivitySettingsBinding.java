/*
 * Gives typed access to the views of the R.layout.activity_settings layout. Both inflate overloads
 * build the view tree and pass its root to bind, which is the only way to get an instance because
 * the constructor is private. bind looks up twenty child views by id in a fixed order and throws
 * at the first one that is absent. If all twenty are found, it stores them with the root in final
 * fields. The fields are written once in the constructor and never reassigned, so a binding always
 * refers to the views it was built from.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; all twenty looked-up views sit beneath it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is filled from a lookup that bind has already checked for null, so callers
   * can use them without null checks for the life of the binding.
   */
  @NonNull
  public final RadioGroup alarmTypeGroup;

  @NonNull
  public final Switch announceBatterySwitch;

  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final Switch bootAutoStartSwitch;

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
  public final RadioButton halfHourRadio;

  @NonNull
  public final RadioGroup hourFormatGroup;

  @NonNull
  public final RadioButton hourlyRadio;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final RadioGroup timeFormatGroup;

  @NonNull
  public final RadioButton timeOnlyFormatRadio;

  @NonNull
  public final SeekBar volumeSeekBar;

  @NonNull
  public final TextView volumeText;

  @NonNull
  public final RadioButton weekTimeFormatRadio;

  /**
   * Only bind calls this, after every argument has passed its check. The argument order must match
   * the call at the end of bind: many neighbours share a type, such as the RadioButtons, so
   * swapping two of them would still compile.
   */
  private ActivitySettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioGroup alarmTypeGroup, @NonNull Switch announceBatterySwitch,
      @NonNull ImageView backgroundImage, @NonNull Switch bootAutoStartSwitch,
      @NonNull FrameLayout customHourSelectContainer, @NonNull RadioButton customRadio,
      @NonNull RadioButton dateTimeFormatRadio, @NonNull RadioButton format12Radio,
      @NonNull RadioButton format24Radio, @NonNull RadioButton fullFormatRadio,
      @NonNull Switch fullHourZhengSwitch, @NonNull RadioButton halfHourRadio,
      @NonNull RadioGroup hourFormatGroup, @NonNull RadioButton hourlyRadio,
      @NonNull MaterialButton saveButton, @NonNull RadioGroup timeFormatGroup,
      @NonNull RadioButton timeOnlyFormatRadio, @NonNull SeekBar volumeSeekBar,
      @NonNull TextView volumeText, @NonNull RadioButton weekTimeFormatRadio) {
    this.rootView = rootView;
    this.alarmTypeGroup = alarmTypeGroup;
    this.announceBatterySwitch = announceBatterySwitch;
    this.backgroundImage = backgroundImage;
    this.bootAutoStartSwitch = bootAutoStartSwitch;
    this.customHourSelectContainer = customHourSelectContainer;
    this.customRadio = customRadio;
    this.dateTimeFormatRadio = dateTimeFormatRadio;
    this.format12Radio = format12Radio;
    this.format24Radio = format24Radio;
    this.fullFormatRadio = fullFormatRadio;
    this.fullHourZhengSwitch = fullHourZhengSwitch;
    this.halfHourRadio = halfHourRadio;
    this.hourFormatGroup = hourFormatGroup;
    this.hourlyRadio = hourlyRadio;
    this.saveButton = saveButton;
    this.timeFormatGroup = timeFormatGroup;
    this.timeOnlyFormatRadio = timeOnlyFormatRadio;
    this.volumeSeekBar = volumeSeekBar;
    this.volumeText = volumeText;
    this.weekTimeFormatRadio = weekTimeFormatRadio;
  }

  /**
   * Narrows the View type declared by ViewBinding to ConstraintLayout, so callers get the concrete
   * layout type without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's own layout_ attributes in the XML are not turned into layout
    // parameters until some container adds it.
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, or the addView call throws a
   * NullPointerException.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always passed as false here, so LayoutInflater uses parent only to build the
    // root's layout parameters; attaching is left to the addView call below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so a missing view throws while the root is already inside
    // parent.
    return bind(root);
  }

  /**
   * Works on any view tree, not only one inflated here, as long as the root is a ConstraintLayout
   * and all twenty ids resolve under it. Example: a tree without R.id.volumeSeekBar passes the
   * first seventeen lookups, breaks with id set to that id, and the exception message ends in the
   * resource name for volumeSeekBar.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, which is then reported.
    int id;
    missingId: {
      id = R.id.alarmTypeGroup;
      // findChildViewById searches the views below rootView, so an id carried only by rootView
      // itself is not found.
      RadioGroup alarmTypeGroup = ViewBindings.findChildViewById(rootView, id);
      if (alarmTypeGroup == null) {
        break missingId;
      }

      id = R.id.announceBatterySwitch;
      Switch announceBatterySwitch = ViewBindings.findChildViewById(rootView, id);
      if (announceBatterySwitch == null) {
        break missingId;
      }

      id = R.id.backgroundImage;
      ImageView backgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.bootAutoStartSwitch;
      Switch bootAutoStartSwitch = ViewBindings.findChildViewById(rootView, id);
      if (bootAutoStartSwitch == null) {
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

      id = R.id.hourlyRadio;
      RadioButton hourlyRadio = ViewBindings.findChildViewById(rootView, id);
      if (hourlyRadio == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.timeFormatGroup;
      RadioGroup timeFormatGroup = ViewBindings.findChildViewById(rootView, id);
      if (timeFormatGroup == null) {
        break missingId;
      }

      id = R.id.timeOnlyFormatRadio;
      RadioButton timeOnlyFormatRadio = ViewBindings.findChildViewById(rootView, id);
      if (timeOnlyFormatRadio == null) {
        break missingId;
      }

      id = R.id.volumeSeekBar;
      SeekBar volumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (volumeSeekBar == null) {
        break missingId;
      }

      id = R.id.volumeText;
      TextView volumeText = ViewBindings.findChildViewById(rootView, id);
      if (volumeText == null) {
        break missingId;
      }

      id = R.id.weekTimeFormatRadio;
      RadioButton weekTimeFormatRadio = ViewBindings.findChildViewById(rootView, id);
      if (weekTimeFormatRadio == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast is not checked by the earlier steps, so
      // a root of another type throws ClassCastException here instead of producing a binding.
      return new ActivitySettingsBinding((ConstraintLayout) rootView, alarmTypeGroup,
          announceBatterySwitch, backgroundImage, bootAutoStartSwitch, customHourSelectContainer,
          customRadio, dateTimeFormatRadio, format12Radio, format24Radio, fullFormatRadio,
          fullHourZhengSwitch, halfHourRadio, hourFormatGroup, hourlyRadio, saveButton,
          timeFormatGroup, timeOnlyFormatRadio, volumeSeekBar, volumeText, weekTimeFormatRadio);
    }
    // getResourceName turns the numeric id into package:type/entry form, so the message names the
    // view as it is written in the layout rather than as a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a layout and this class that disagree fail at bind time, not at the
    // first later use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
