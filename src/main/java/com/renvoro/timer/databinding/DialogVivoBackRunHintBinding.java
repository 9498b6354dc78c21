/*
 * Wraps an inflated hint dialog layout that shows an illustration image and a message text under a
 * LinearLayout root. inflate hands the root to bind, which requires both children and otherwise
 * throws naming the missing one.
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

/**
 * Holds no state besides the three final view references fixed at construction.
 */
public final class DialogVivoBackRunHintBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView illustrationImage;

  @NonNull
  public final TextView messageText;

  private DialogVivoBackRunHintBinding(@NonNull LinearLayout rootView,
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
  public static DialogVivoBackRunHintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVivoBackRunHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so bind receives the dialog root; with attachToParent true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.dialog_vivo_back_run_hint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVivoBackRunHintBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Checks illustrationImage first, then messageText; if both are absent the error names only
    // illustrationImage.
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

      // Only a LinearLayout root passes this cast.
      return new DialogVivoBackRunHintBinding((LinearLayout) rootView, illustrationImage,
          messageText);
    }
    // The message carries the full resource name, e.g. com.renvoro.timer:id/messageText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
