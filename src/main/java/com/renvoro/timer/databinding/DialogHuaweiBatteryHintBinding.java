/*
 * Ties the dialog_huawei_battery_hint layout, a LinearLayout root with an illustration ImageView
 * and a message TextView, to typed fields. inflate creates the views, optionally adds them to a
 * parent, and passes the root to bind. bind looks up both children in order and throws on the
 * first one missing. Any binding it returns holds non-null views for every field.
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

public final class DialogHuaweiBatteryHintBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView illustrationImage;

  @NonNull
  public final TextView messageText;

  private DialogHuaweiBatteryHintBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView illustrationImage, @NonNull TextView messageText) {
    this.rootView = rootView;
    this.illustrationImage = illustrationImage;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHuaweiBatteryHintBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so the root gets no parent LayoutParams and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHuaweiBatteryHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; that is done by addView, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_huawei_battery_hint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHuaweiBatteryHintBinding bind(@NonNull View rootView) {
    int id;
    // illustrationImage is checked first. A layout lacking both children reports
    // illustrationImage, since the break happens before messageText is assigned to id.
    missingId: {
      id = R.id.illustrationImage;
      ImageView illustrationImage = ViewBindings.findChildViewById(rootView, id);
      if (illustrationImage == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // The root is cast only here, so a non-LinearLayout root throws ClassCastException after
      // both lookups succeed.
      return new DialogHuaweiBatteryHintBinding((LinearLayout) rootView, illustrationImage,
          messageText);
    }
    // Turns the id that failed into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
