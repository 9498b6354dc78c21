/*
 * Binds the number-picker dialog to typed fields: a CardView root holding two buttons, a
 * NumberPicker and a title. inflate builds the tree from R.layout.dialog_simple_number_picker, and
 * bind resolves the four children in order, throwing with the first id it cannot find.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class DialogSimpleNumberPickerBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnConfirm;

  /**
   * bind only locates this view. The picker's range, value and listeners are left to the caller.
   */
  @NonNull
  public final NumberPicker simpleNumberPicker;

  @NonNull
  public final TextView tvYearPickerTitle;

  private DialogSimpleNumberPickerBinding(@NonNull CardView rootView, @NonNull Button btnCancel,
      @NonNull Button btnConfirm, @NonNull NumberPicker simpleNumberPicker,
      @NonNull TextView tvYearPickerTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.simpleNumberPicker = simpleNumberPicker;
    this.tvYearPickerTitle = tvYearPickerTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSimpleNumberPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSimpleNumberPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only. Attaching is done separately and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_simple_number_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSimpleNumberPickerBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it below.
    int id;
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.simpleNumberPicker;
      NumberPicker simpleNumberPicker = ViewBindings.findChildViewById(rootView, id);
      if (simpleNumberPicker == null) {
        break missingId;
      }

      id = R.id.tvYearPickerTitle;
      TextView tvYearPickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvYearPickerTitle == null) {
        break missingId;
      }

      // The root is cast to CardView only after all four lookups pass. So a missing child is
      // reported before a wrong root type would be.
      return new DialogSimpleNumberPickerBinding((CardView) rootView, btnCancel, btnConfirm,
          simpleNumberPicker, tvYearPickerTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
