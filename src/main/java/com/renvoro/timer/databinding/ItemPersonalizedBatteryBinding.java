/*
 * Gives typed access to the delete icon and the battery percentage text of the
 * item_personalized_battery layout. The inflate overloads create the layout and pass its root to
 * bind. bind looks up both children and builds the holder. If either child is missing, binding
 * fails with an exception naming that id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class ItemPersonalizedBatteryBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts the given view to LinearLayout, so any other root type throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final TextView tvBatteryPercent;

  private ItemPersonalizedBatteryBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnDelete, @NonNull TextView tvBatteryPercent) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.tvBatteryPercent = tvBatteryPercent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPersonalizedBatteryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPersonalizedBatteryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation. addView below does the attach, and it requires parent to be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_personalized_battery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPersonalizedBatteryBinding bind(@NonNull View rootView) {
    int id;
    // btnDelete is looked up first, so when both views are missing the message names btnDelete.
    // tvBatteryPercent is reported only when btnDelete was found.
    missingId: {
      id = R.id.btnDelete;
      ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.tvBatteryPercent;
      TextView tvBatteryPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryPercent == null) {
        break missingId;
      }

      return new ItemPersonalizedBatteryBinding((LinearLayout) rootView, btnDelete,
          tvBatteryPercent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
