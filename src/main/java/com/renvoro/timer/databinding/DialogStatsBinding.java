/*
 * Wraps the inflated statistics dialog layout: a close button and three text views for login
 * count, payment status and usage time, each as a typed final field. inflate passes the inflated
 * root to bind, which finds the four children or throws naming the first missing id.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class DialogStatsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final TextView tvLoginCount;

  @NonNull
  public final TextView tvPaymentStatus;

  @NonNull
  public final TextView tvUsageTime;

  private DialogStatsBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull TextView tvLoginCount, @NonNull TextView tvPaymentStatus,
      @NonNull TextView tvUsageTime) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.tvLoginCount = tvLoginCount;
    this.tvPaymentStatus = tvPaymentStatus;
    this.tvUsageTime = tvUsageTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated root comes back, not the parent; a given parent still
    // shapes its layout params, and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStatsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Lookup order is btn_close, tv_login_count, tv_payment_status, tv_usage_time; the first null
    // stops the search with id left on that view.
    missingId: {
      // Layout ids are snake_case while fields are camelCase, e.g. btn_close binds to btnClose.
      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.tv_login_count;
      TextView tvLoginCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginCount == null) {
        break missingId;
      }

      id = R.id.tv_payment_status;
      TextView tvPaymentStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentStatus == null) {
        break missingId;
      }

      id = R.id.tv_usage_time;
      TextView tvUsageTime = ViewBindings.findChildViewById(rootView, id);
      if (tvUsageTime == null) {
        break missingId;
      }

      // The dialog's top view must be a LinearLayout for this cast to succeed.
      return new DialogStatsBinding((LinearLayout) rootView, btnClose, tvLoginCount,
          tvPaymentStatus, tvUsageTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
