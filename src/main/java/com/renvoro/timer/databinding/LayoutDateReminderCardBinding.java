/*
 * Wraps the date reminder card layout, whose root is a ConstraintLayout, in a binding with a typed
 * field for each required child view. Both inflate methods create a new root from the layout and
 * pass it to bind. Attaching that root to a parent is optional and is done by hand after
 * inflation. bind finds each child by id in a fixed order and throws a NullPointerException naming
 * the first id it cannot find.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

public final class LayoutDateReminderCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnAddDateReminder;

  @NonNull
  public final MaterialButton btnCopyDateReminder;

  @NonNull
  public final LinearLayout btnDateReminderPanelBottom;

  /**
   * Kept as a plain View, so a view of any type with this id satisfies the lookup.
   */
  @NonNull
  public final View dateReminderDivider;

  @NonNull
  public final ImageView icDateReminder;

  @NonNull
  public final RecyclerView rvDateReminders;

  @NonNull
  public final TextView tvDateReminderTitle;

  private LayoutDateReminderCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnAddDateReminder, @NonNull MaterialButton btnCopyDateReminder,
      @NonNull LinearLayout btnDateReminderPanelBottom, @NonNull View dateReminderDivider,
      @NonNull ImageView icDateReminder, @NonNull RecyclerView rvDateReminders,
      @NonNull TextView tvDateReminderTitle) {
    this.rootView = rootView;
    this.btnAddDateReminder = btnAddDateReminder;
    this.btnCopyDateReminder = btnCopyDateReminder;
    this.btnDateReminderPanelBottom = btnDateReminderPanelBottom;
    this.dateReminderDivider = dateReminderDivider;
    this.icDateReminder = icDateReminder;
    this.rvDateReminders = rvDateReminders;
    this.tvDateReminderTitle = tvDateReminderTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDateReminderCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the new root gets no layout params from a parent until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDateReminderCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent, when given, only supplies layout params for the root; attachToRoot is false so the
    // view can be added explicitly below. With a null parent, attachToParent must be false, or
    // addView fails.
    View root = inflater.inflate(R.layout.layout_date_reminder_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binds the new root rather than the parent, so getRoot returns the inflated ConstraintLayout
    // in both cases.
    return bind(root);
  }

  @NonNull
  public static LayoutDateReminderCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnAddDateReminder;
      MaterialButton btnAddDateReminder = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDateReminder == null) {
        break missingId;
      }

      id = R.id.btnCopyDateReminder;
      MaterialButton btnCopyDateReminder = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyDateReminder == null) {
        break missingId;
      }

      id = R.id.btnDateReminderPanelBottom;
      LinearLayout btnDateReminderPanelBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnDateReminderPanelBottom == null) {
        break missingId;
      }

      id = R.id.date_reminder_divider;
      View dateReminderDivider = ViewBindings.findChildViewById(rootView, id);
      if (dateReminderDivider == null) {
        break missingId;
      }

      id = R.id.ic_date_reminder;
      ImageView icDateReminder = ViewBindings.findChildViewById(rootView, id);
      if (icDateReminder == null) {
        break missingId;
      }

      id = R.id.rvDateReminders;
      RecyclerView rvDateReminders = ViewBindings.findChildViewById(rootView, id);
      if (rvDateReminders == null) {
        break missingId;
      }

      id = R.id.tvDateReminderTitle;
      TextView tvDateReminderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDateReminderTitle == null) {
        break missingId;
      }

      // The cast runs last, after every child lookup has passed, so a root that is not a
      // ConstraintLayout fails with a ClassCastException only when all the children exist.
      return new LayoutDateReminderCardBinding((ConstraintLayout) rootView, btnAddDateReminder,
          btnCopyDateReminder, btnDateReminderPanelBottom, dateReminderDivider, icDateReminder,
          rvDateReminders, tvDateReminderTitle);
    }
    // Maps the failed id to its resource name. Ids such as date_reminder_divider appear in the
    // message under that name, not under the field name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
