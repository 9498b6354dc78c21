/*
 * Ties the dialog_huawei_battery_hint_grouped layout to a binding that holds its root and one
 * required TextView. inflate builds the tree, optionally adds it to a parent, then calls bind.
 * bind returns the binding once messageText is found, and otherwise throws NullPointerException
 * naming it.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

/**
 * {@link #getRoot()} 为 {@link android.widget.ScrollView}。
 */
public final class DialogHuaweiBatteryHintGroupedBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView messageText;

  private DialogHuaweiBatteryHintGroupedBinding(@NonNull ScrollView rootView,
      @NonNull TextView messageText) {
    this.rootView = rootView;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHuaweiBatteryHintGroupedBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root has no parent LayoutParams and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHuaweiBatteryHintGroupedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach even when attachToParent is true; addView below does it.
    // That call requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_huawei_battery_hint_grouped, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHuaweiBatteryHintGroupedBinding bind(@NonNull View rootView) {
    int id;
    // A break can only come from the single messageText lookup, so id is R.id.messageText whenever
    // the throw is reached.
    missingId: {
      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the inflated root is not a ScrollView, only after
      // messageText was found.
      return new DialogHuaweiBatteryHintGroupedBinding((ScrollView) rootView, messageText);
    }
    // The message includes the resource name of messageText in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
