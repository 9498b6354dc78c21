/*
 * Ties the dialog_huawei_back_run_hint layout, a LinearLayout root with one required TextView, to
 * a binding. inflate builds the tree without attaching, adds it to the parent if asked, then calls
 * bind. bind either returns the binding or throws, naming messageText.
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

public final class DialogHuaweiBackRunHintBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messageText;

  private DialogHuaweiBackRunHintBinding(@NonNull LinearLayout rootView,
      @NonNull TextView messageText) {
    this.rootView = rootView;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHuaweiBackRunHintBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root keeps no parent LayoutParams and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHuaweiBackRunHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always left to addView below. attachToParent true with a null parent ends in
    // NullPointerException.
    View root = inflater.inflate(R.layout.dialog_huawei_back_run_hint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHuaweiBackRunHintBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, a break here always means messageText is missing.
    missingId: {
      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the layout's root is another type.
      // That happens only after messageText was found.
      return new DialogHuaweiBackRunHintBinding((LinearLayout) rootView, messageText);
    }
    // The message carries the id's full resource name, in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
