/*
 * Binds a card layout of a divider, an icon, a RecyclerView and two text views to typed final
 * fields, so callers reach each child without their own id lookups. Both inflate methods end in
 * bind, which looks up the five children in a fixed order. It builds the binding only when all
 * five are found, and otherwise throws an exception naming the first missing id.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class LayoutHolidayCountdownCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View holidayDivider;

  @NonNull
  public final ImageView icHolidayCountdown;

  @NonNull
  public final RecyclerView rvHolidayCountdown;

  @NonNull
  public final TextView tvHolidayCountdownTitle;

  @NonNull
  public final TextView tvHolidayYear;

  private LayoutHolidayCountdownCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull View holidayDivider, @NonNull ImageView icHolidayCountdown,
      @NonNull RecyclerView rvHolidayCountdown, @NonNull TextView tvHolidayCountdownTitle,
      @NonNull TextView tvHolidayYear) {
    this.rootView = rootView;
    this.holidayDivider = holidayDivider;
    this.icHolidayCountdown = icHolidayCountdown;
    this.rvHolidayCountdown = rvHolidayCountdown;
    this.tvHolidayCountdownTitle = tvHolidayCountdownTitle;
    this.tvHolidayYear = tvHolidayYear;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutHolidayCountdownCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHolidayCountdownCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false, so parent only supplies layout params. The addView below
    // then attaches the root as parent's last child.
    View root = inflater.inflate(R.layout.layout_holiday_countdown_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutHolidayCountdownCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup breaks out with id still holding the id just searched for, so the error names
    // the first missing view in this order. For example, if holiday_divider is found but
    // ic_holiday_countdown is not, the message names ic_holiday_countdown and the last three ids
    // are never tried.
    missingId: {
      id = R.id.holiday_divider;
      View holidayDivider = ViewBindings.findChildViewById(rootView, id);
      if (holidayDivider == null) {
        break missingId;
      }

      id = R.id.ic_holiday_countdown;
      ImageView icHolidayCountdown = ViewBindings.findChildViewById(rootView, id);
      if (icHolidayCountdown == null) {
        break missingId;
      }

      id = R.id.rvHolidayCountdown;
      RecyclerView rvHolidayCountdown = ViewBindings.findChildViewById(rootView, id);
      if (rvHolidayCountdown == null) {
        break missingId;
      }

      id = R.id.tvHolidayCountdownTitle;
      TextView tvHolidayCountdownTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayCountdownTitle == null) {
        break missingId;
      }

      id = R.id.tvHolidayYear;
      TextView tvHolidayYear = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayYear == null) {
        break missingId;
      }

      // The cast runs only after all five children are found, so a root that is not a
      // ConstraintLayout fails here with ClassCastException rather than a missing-id error.
      return new LayoutHolidayCountdownCardBinding((ConstraintLayout) rootView, holidayDivider,
          icHolidayCountdown, rvHolidayCountdown, tvHolidayCountdownTitle, tvHolidayYear);
    }
    // getResourceName turns the numeric id into its full resource name, which makes the message
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
