/*
 * Wraps an inflated date-picker dialog layout, holding year, month and day NumberPickers, a title,
 * a picker container and two image buttons as typed final fields. Both inflate overloads end in
 * bind, which looks up each required child by its R.id. It then either builds the instance through
 * the private constructor or throws naming the first id it could not find. getRoot hands back the
 * top view as its concrete ConstraintLayout type.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class DialogSolarDatePickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnCancel;

  @NonNull
  public final ImageButton btnConfirm;

  @NonNull
  public final NumberPicker dayPicker;

  @NonNull
  public final NumberPicker monthPicker;

  @NonNull
  public final LinearLayout pickerContainer;

  @NonNull
  public final TextView tvSolarPickerTitle;

  @NonNull
  public final NumberPicker yearPicker;

  /**
   * Private, so bind is the only way to obtain an instance.
   */
  private DialogSolarDatePickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnCancel, @NonNull ImageButton btnConfirm,
      @NonNull NumberPicker dayPicker, @NonNull NumberPicker monthPicker,
      @NonNull LinearLayout pickerContainer, @NonNull TextView tvSolarPickerTitle,
      @NonNull NumberPicker yearPicker) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.dayPicker = dayPicker;
    this.monthPicker = monthPicker;
    this.pickerContainer = pickerContainer;
    this.tvSolarPickerTitle = tvSolarPickerTitle;
    this.yearPicker = yearPicker;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSolarDatePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSolarDatePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the inflated view itself, which bind needs
    // as its root; a given parent still supplies layout params.
    View root = inflater.inflate(R.layout.dialog_solar_date_picker, parent, false);
    // With attachToParent true the parent must be non-null, since it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSolarDatePickerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // id always holds the lookup in progress, so after a break it names the first missing view in
    // this order: with dayPicker and yearPicker both absent, only dayPicker is reported.
    missingId: {
      id = R.id.btnCancel;
      ImageButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      ImageButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.dayPicker;
      NumberPicker dayPicker = ViewBindings.findChildViewById(rootView, id);
      if (dayPicker == null) {
        break missingId;
      }

      id = R.id.monthPicker;
      NumberPicker monthPicker = ViewBindings.findChildViewById(rootView, id);
      if (monthPicker == null) {
        break missingId;
      }

      id = R.id.pickerContainer;
      LinearLayout pickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (pickerContainer == null) {
        break missingId;
      }

      id = R.id.tvSolarPickerTitle;
      TextView tvSolarPickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarPickerTitle == null) {
        break missingId;
      }

      id = R.id.yearPicker;
      NumberPicker yearPicker = ViewBindings.findChildViewById(rootView, id);
      if (yearPicker == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout, or this cast throws ClassCastException after
      // all children were found.
      return new DialogSolarDatePickerBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
          dayPicker, monthPicker, pickerContainer, tvSolarPickerTitle, yearPicker);
    }
    // getResourceName gives the full package:type/entry name for the message, e.g.
    // com.renvoro.timer:id/btnCancel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
