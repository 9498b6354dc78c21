/*
 * Wraps the countdown panel layout so callers get typed references instead of repeated lookups.
 * inflate builds the view tree and passes its root to bind. bind finds the reset, start and
 * voice-hint buttons and the circular countdown view by ID, then stores them in final fields. The
 * root is cast to LinearLayout only after all four children are found. A missing child stops
 * construction with a NullPointerException that names the absent ID.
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
import com.renvoro.timer.view.CircularCountdownView;

/**
 * {@link ViewBinding} for {@code layout_tools_countdown_panel.xml}.
 *
 * It provides type-safe access to views defined in this layout.
 */
public final class LayoutToolsCountdownPanelBinding implements ViewBinding {
  /**
   * Root of the inflated layout, handed out by getRoot so a caller can place the panel in a
   * hierarchy.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCountdownReset;

  @NonNull
  public final MaterialButton btnCountdownStart;

  @NonNull
  public final MaterialButton btnCountdownVoiceHint;

  @NonNull
  public final CircularCountdownView circularCountdown;

  /**
   * Only bind calls this, and only after each view has been checked for null, so every field holds
   * a view that was found.
   */
  private LayoutToolsCountdownPanelBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCountdownReset, @NonNull MaterialButton btnCountdownStart,
      @NonNull MaterialButton btnCountdownVoiceHint,
      @NonNull CircularCountdownView circularCountdown) {
    this.rootView = rootView;
    this.btnCountdownReset = btnCountdownReset;
    this.btnCountdownStart = btnCountdownStart;
    this.btnCountdownVoiceHint = btnCountdownVoiceHint;
    this.circularCountdown = circularCountdown;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutToolsCountdownPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolsCountdownPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater derive the root's layout params from parent
    // while leaving attaching to the line below. When attachToParent is true, parent must be
    // non-null for addView to succeed.
    View root = inflater.inflate(R.layout.layout_tools_countdown_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutToolsCountdownPanelBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight to the error path. id always holds
    // the ID last tried, so the message names the first view missing in this order.
    missingId: {
      id = R.id.btnCountdownReset;
      MaterialButton btnCountdownReset = ViewBindings.findChildViewById(rootView, id);
      if (btnCountdownReset == null) {
        break missingId;
      }

      id = R.id.btnCountdownStart;
      MaterialButton btnCountdownStart = ViewBindings.findChildViewById(rootView, id);
      if (btnCountdownStart == null) {
        break missingId;
      }

      id = R.id.btnCountdownVoiceHint;
      MaterialButton btnCountdownVoiceHint = ViewBindings.findChildViewById(rootView, id);
      if (btnCountdownVoiceHint == null) {
        break missingId;
      }

      id = R.id.circularCountdown;
      CircularCountdownView circularCountdown = ViewBindings.findChildViewById(rootView, id);
      if (circularCountdown == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed. The cast throws ClassCastException if the
      // layout root is not a LinearLayout.
      return new LayoutToolsCountdownPanelBinding((LinearLayout) rootView, btnCountdownReset,
          btnCountdownStart, btnCountdownVoiceHint, circularCountdown);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
