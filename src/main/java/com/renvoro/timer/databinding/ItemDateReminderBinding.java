/*
 * Gives typed access to the views of the item_date_reminder layout: two reminder buttons and four
 * reminder text fields. Either inflate overload builds the layout and hands its root to bind. bind
 * can also be called on a view that is already inflated. It looks up each child by id and passes
 * them to the private constructor, so every field is non-null once an instance exists. A missing
 * child instead ends in an exception naming its id.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class ItemDateReminderBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts the given view to ConstraintLayout, so a root of another type
   * fails with ClassCastException before any instance exists.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnDeleteReminder;

  @NonNull
  public final ImageButton btnEditReminder;

  @NonNull
  public final TextView tvReminderCountdown;

  @NonNull
  public final TextView tvReminderDate;

  @NonNull
  public final TextView tvReminderNote;

  @NonNull
  public final TextView tvReminderRepeat;

  private ItemDateReminderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnDeleteReminder, @NonNull ImageButton btnEditReminder,
      @NonNull TextView tvReminderCountdown, @NonNull TextView tvReminderDate,
      @NonNull TextView tvReminderNote, @NonNull TextView tvReminderRepeat) {
    this.rootView = rootView;
    this.btnDeleteReminder = btnDeleteReminder;
    this.btnEditReminder = btnEditReminder;
    this.tvReminderCountdown = tvReminderCountdown;
    this.tvReminderDate = tvReminderDate;
    this.tvReminderNote = tvReminderNote;
    this.tvReminderRepeat = tvReminderRepeat;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDateReminderBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the caller gets a detached root to place
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDateReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. Passing parent only lets it build layout params for
    // that parent. Attaching happens in the next step through addView, which requires parent to be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_date_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDateReminderBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, and id always holds the last id tried, so a break leaves it
    // naming the first missing view. For example, a layout without tvReminderDate passes two
    // button lookups and the countdown lookup, then breaks with id equal to R.id.tvReminderDate.
    missingId: {
      id = R.id.btnDeleteReminder;
      ImageButton btnDeleteReminder = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteReminder == null) {
        break missingId;
      }

      id = R.id.btnEditReminder;
      ImageButton btnEditReminder = ViewBindings.findChildViewById(rootView, id);
      if (btnEditReminder == null) {
        break missingId;
      }

      id = R.id.tvReminderCountdown;
      TextView tvReminderCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvReminderCountdown == null) {
        break missingId;
      }

      id = R.id.tvReminderDate;
      TextView tvReminderDate = ViewBindings.findChildViewById(rootView, id);
      if (tvReminderDate == null) {
        break missingId;
      }

      id = R.id.tvReminderNote;
      TextView tvReminderNote = ViewBindings.findChildViewById(rootView, id);
      if (tvReminderNote == null) {
        break missingId;
      }

      id = R.id.tvReminderRepeat;
      TextView tvReminderRepeat = ViewBindings.findChildViewById(rootView, id);
      if (tvReminderRepeat == null) {
        break missingId;
      }

      return new ItemDateReminderBinding((ConstraintLayout) rootView, btnDeleteReminder,
          btnEditReminder, tvReminderCountdown, tvReminderDate, tvReminderNote, tvReminderRepeat);
    }
    // getResourceName turns the int id into its package:id/entry name, so the message shows a
    // readable view id rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
