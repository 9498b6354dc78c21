/*
 * Wraps a dialog layout with a LinearLayout root, an illustration ImageView and a message TextView
 * in one holder object. Callers either inflate the resource through one of the two inflate methods
 * or hand an existing tree to bind. Both paths end in bind, which finds the two children by id in
 * that order. A missing child stops the lookup and raises a NullPointerException naming the
 * missing id, rather than returning a partly filled holder.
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

public final class DialogXiaomiBackRunHintBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView illustrationImage;

  @NonNull
  public final TextView messageText;

  private DialogXiaomiBackRunHintBinding(@NonNull LinearLayout rootView,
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
  public static DialogXiaomiBackRunHintBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container, and the result is
    // left detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogXiaomiBackRunHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_xiaomi_back_run_hint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogXiaomiBackRunHintBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // If both children are missing, the image is checked first, so the exception names
      // illustrationImage.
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

      return new DialogXiaomiBackRunHintBinding((LinearLayout) rootView, illustrationImage,
          messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
