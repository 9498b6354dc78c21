/*
 * Binds the add date reminder dialog layout to typed fields. These cover a date picker button, a
 * lunar or solar calendar choice, a repeat checkbox, a note input and the confirm and cancel
 * buttons. inflate creates R.layout.dialog_add_date_reminder and hands its root to bind. bind
 * looks up thirteen children in a fixed order and throws at the first one missing. Only after
 * every lookup succeeds does it cast the root and call the private constructor.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvoro.timer.R;

/**
 * Unlike the transfer dialogs, this binding keeps no separate container field: the root is
 * reachable only through getRoot.
 */
public final class DialogAddDateReminderBinding implements ViewBinding {
  /**
   * This field is set from the root cast in bind. The cast happens only after all child lookups
   * succeed, so a missing child is reported before a wrong root type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final MaterialButton btnSelectDate;

  @NonNull
  public final CheckBox cbRepeat;

  /**
   * The editable text field and its wrapping TextInputLayout are looked up separately, so the note
   * text is read from here while hint or error state is set on tilReminderNote.
   */
  @NonNull
  public final TextInputEditText etReminderNote;

  /**
   * rbLunar, rbSolar and rgCalendarType are each found by id from the root. The binding does not
   * check that the two buttons sit inside the group.
   */
  @NonNull
  public final RadioButton rbLunar;

  @NonNull
  public final RadioButton rbSolar;

  @NonNull
  public final RadioGroup rgCalendarType;

  @NonNull
  public final TextInputLayout tilReminderNote;

  @NonNull
  public final TextView tvCalendarType;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDialogTitle;

  @NonNull
  public final TextView tvRepeat;

  /**
   * The constructor is private, so bind is the only path to an instance. Every argument it
   * receives has already passed a null check.
   */
  private DialogAddDateReminderBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnConfirm,
      @NonNull MaterialButton btnSelectDate, @NonNull CheckBox cbRepeat,
      @NonNull TextInputEditText etReminderNote, @NonNull RadioButton rbLunar,
      @NonNull RadioButton rbSolar, @NonNull RadioGroup rgCalendarType,
      @NonNull TextInputLayout tilReminderNote, @NonNull TextView tvCalendarType,
      @NonNull TextView tvDate, @NonNull TextView tvDialogTitle, @NonNull TextView tvRepeat) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.btnSelectDate = btnSelectDate;
    this.cbRepeat = cbRepeat;
    this.etReminderNote = etReminderNote;
    this.rbLunar = rbLunar;
    this.rbSolar = rbSolar;
    this.rgCalendarType = rgCalendarType;
    this.tilReminderNote = tilReminderNote;
    this.tvCalendarType = tvCalendarType;
    this.tvDate = tvDate;
    this.tvDialogTitle = tvDialogTitle;
    this.tvRepeat = tvRepeat;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddDateReminderBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload gives no parent, so the root has no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddDateReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here even when attaching. The parent only shapes layout params, and the
    // addView below performs the attach.
    View root = inflater.inflate(R.layout.dialog_add_date_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddDateReminderBinding bind(@NonNull View rootView) {
    int id;
    // Every step writes its resource id into id before the lookup. A null result breaks out of
    // this block, leaving id set to that view for the exception.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btnSelectDate;
      MaterialButton btnSelectDate = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectDate == null) {
        break missingId;
      }

      id = R.id.cbRepeat;
      CheckBox cbRepeat = ViewBindings.findChildViewById(rootView, id);
      if (cbRepeat == null) {
        break missingId;
      }

      id = R.id.etReminderNote;
      TextInputEditText etReminderNote = ViewBindings.findChildViewById(rootView, id);
      if (etReminderNote == null) {
        break missingId;
      }

      // If rbLunar is absent, rbSolar and the later views are never searched, and the message
      // names rbLunar even when more views are missing.
      id = R.id.rbLunar;
      RadioButton rbLunar = ViewBindings.findChildViewById(rootView, id);
      if (rbLunar == null) {
        break missingId;
      }

      id = R.id.rbSolar;
      RadioButton rbSolar = ViewBindings.findChildViewById(rootView, id);
      if (rbSolar == null) {
        break missingId;
      }

      id = R.id.rgCalendarType;
      RadioGroup rgCalendarType = ViewBindings.findChildViewById(rootView, id);
      if (rgCalendarType == null) {
        break missingId;
      }

      id = R.id.tilReminderNote;
      TextInputLayout tilReminderNote = ViewBindings.findChildViewById(rootView, id);
      if (tilReminderNote == null) {
        break missingId;
      }

      id = R.id.tvCalendarType;
      TextView tvCalendarType = ViewBindings.findChildViewById(rootView, id);
      if (tvCalendarType == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      id = R.id.tvRepeat;
      TextView tvRepeat = ViewBindings.findChildViewById(rootView, id);
      if (tvRepeat == null) {
        break missingId;
      }

      // Reaching this line means all thirteen lookups returned views. The cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      return new DialogAddDateReminderBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
          btnSelectDate, cbRepeat, etReminderNote, rbLunar, rbSolar, rgCalendarType, tilReminderNote,
          tvCalendarType, tvDate, tvDialogTitle, tvRepeat);
    }
    // e.g. "com.renvoro.timer:id/tvRepeat" when only tvRepeat is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
