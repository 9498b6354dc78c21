/*
 * Gives typed access to the three text views of the item_holiday_countdown layout. The inflate
 * overloads create the layout and route its root through bind. bind resolves each child by id and
 * builds the immutable holder, so all fields are non-null after construction. Any child that is
 * absent ends the bind with an exception naming it.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class ItemHolidayCountdownBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts its argument to LinearLayout, so any other root type throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvHolidayCountdown;

  @NonNull
  public final TextView tvHolidayDateBadge;

  @NonNull
  public final TextView tvHolidayName;

  private ItemHolidayCountdownBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvHolidayCountdown, @NonNull TextView tvHolidayDateBadge,
      @NonNull TextView tvHolidayName) {
    this.rootView = rootView;
    this.tvHolidayCountdown = tvHolidayCountdown;
    this.tvHolidayDateBadge = tvHolidayDateBadge;
    this.tvHolidayName = tvHolidayName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHolidayCountdownBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHolidayCountdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. parent only shapes the layout params, and addView below performs
    // the attach, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_holiday_countdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHolidayCountdownBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after a break it names the first absent view. If
    // only tvHolidayName is missing, two lookups succeed and the message ends in id/tvHolidayName.
    missingId: {
      id = R.id.tvHolidayCountdown;
      TextView tvHolidayCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayCountdown == null) {
        break missingId;
      }

      id = R.id.tvHolidayDateBadge;
      TextView tvHolidayDateBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayDateBadge == null) {
        break missingId;
      }

      id = R.id.tvHolidayName;
      TextView tvHolidayName = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayName == null) {
        break missingId;
      }

      return new ItemHolidayCountdownBinding((LinearLayout) rootView, tvHolidayCountdown,
          tvHolidayDateBadge, tvHolidayName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
