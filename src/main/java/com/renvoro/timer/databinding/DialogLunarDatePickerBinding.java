/*
 * Ties the dialog_lunar_date_picker layout to typed fields. These are three NumberPickers for
 * year, month and day, cancel and confirm ImageButtons, the LinearLayout holding the pickers and a
 * title TextView. inflate builds the tree, optionally adds it to a parent and calls bind. bind
 * looks up each of the seven children in a fixed order and throws on the first absent one. Unlike
 * the other dialogs, no field aliases the root; the ConstraintLayout is reached only through
 * getRoot.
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

public final class DialogLunarDatePickerBinding implements ViewBinding {
  /**
   * Only the root; it is not exposed through any public field, only through getRoot.
   */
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
  public final TextView tvLunarPickerTitle;

  @NonNull
  public final NumberPicker yearPicker;

  /**
   * Private. The seven child arguments come from bind's lookups, each already checked for null.
   */
  private DialogLunarDatePickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnCancel, @NonNull ImageButton btnConfirm,
      @NonNull NumberPicker dayPicker, @NonNull NumberPicker monthPicker,
      @NonNull LinearLayout pickerContainer, @NonNull TextView tvLunarPickerTitle,
      @NonNull NumberPicker yearPicker) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.dayPicker = dayPicker;
    this.monthPicker = monthPicker;
    this.pickerContainer = pickerContainer;
    this.tvLunarPickerTitle = tvLunarPickerTitle;
    this.yearPicker = yearPicker;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLunarDatePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the root no parent LayoutParams, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLunarDatePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching. Attaching happens below through addView, which
    // throws NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.dialog_lunar_date_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLunarDatePickerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run btnCancel, btnConfirm, dayPicker, monthPicker, pickerContainer,
    // tvLunarPickerTitle, then yearPicker. If both monthPicker and yearPicker are absent, only
    // monthPicker is reported.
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
      // Each picker is fetched as a NumberPicker. A widget of another type under that id makes
      // findChildViewById's result fail the assignment with ClassCastException.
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

      id = R.id.tvLunarPickerTitle;
      TextView tvLunarPickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLunarPickerTitle == null) {
        break missingId;
      }

      id = R.id.yearPicker;
      NumberPicker yearPicker = ViewBindings.findChildViewById(rootView, id);
      if (yearPicker == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only here, so a wrong root type surfaces as
      // ClassCastException after all seven children were found.
      return new DialogLunarDatePickerBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
          dayPicker, monthPicker, pickerContainer, tvLunarPickerTitle, yearPicker);
    }
    // Converts the id left by the failed lookup into its package:type/entry name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
