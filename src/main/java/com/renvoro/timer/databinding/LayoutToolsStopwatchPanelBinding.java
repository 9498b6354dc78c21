/*
 * Holds typed references to the stopwatch panel's views. inflate produces the layout tree, and
 * bind fetches the reset, start and voice-setting buttons plus the circular stopwatch view by ID
 * before building the binding. The LinearLayout root is cast only after every child is found. If
 * any ID is absent, bind throws a NullPointerException with that ID's resource name instead of
 * returning a partial binding.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;
import com.renvoro.timer.view.CircularStopwatchView;

/**
 * {@link ViewBinding} for {@code layout_tools_stopwatch_panel.xml}.
 *
 * It provides type-safe access to views defined in this layout.
 */
public final class LayoutToolsStopwatchPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnStopwatchReset;

  @NonNull
  public final MaterialButton btnStopwatchStart;

  @NonNull
  public final MaterialButton btnStopwatchVoiceSetting;

  @NonNull
  public final CircularStopwatchView circularStopwatch;

  /**
   * Private, so bind is the only way in, and bind passes only views it has already checked for
   * null.
   */
  private LayoutToolsStopwatchPanelBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnStopwatchReset, @NonNull MaterialButton btnStopwatchStart,
      @NonNull MaterialButton btnStopwatchVoiceSetting,
      @NonNull CircularStopwatchView circularStopwatch) {
    this.rootView = rootView;
    this.btnStopwatchReset = btnStopwatchReset;
    this.btnStopwatchStart = btnStopwatchStart;
    this.btnStopwatchVoiceSetting = btnStopwatchVoiceSetting;
    this.circularStopwatch = circularStopwatch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutToolsStopwatchPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates standalone: no parent supplies layout params and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolsStopwatchPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater sees parent only for layout params and does not attach. Attaching is done by
    // addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.layout_tools_stopwatch_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutToolsStopwatchPanelBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order. The first null jumps past the constructor call with id still set
    // to the ID that failed.
    missingId: {
      id = R.id.btnStopwatchReset;
      MaterialButton btnStopwatchReset = ViewBindings.findChildViewById(rootView, id);
      if (btnStopwatchReset == null) {
        break missingId;
      }

      id = R.id.btnStopwatchStart;
      MaterialButton btnStopwatchStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStopwatchStart == null) {
        break missingId;
      }

      id = R.id.btnStopwatchVoiceSetting;
      MaterialButton btnStopwatchVoiceSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnStopwatchVoiceSetting == null) {
        break missingId;
      }

      id = R.id.circularStopwatch;
      CircularStopwatchView circularStopwatch = ViewBindings.findChildViewById(rootView, id);
      if (circularStopwatch == null) {
        break missingId;
      }

      return new LayoutToolsStopwatchPanelBinding((LinearLayout) rootView, btnStopwatchReset,
          btnStopwatchStart, btnStopwatchVoiceSetting, circularStopwatch);
    }
    // getResourceName gives the readable package:type/entry form of id for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
