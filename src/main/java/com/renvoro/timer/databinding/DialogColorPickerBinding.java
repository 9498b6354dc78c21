/*
 * Exposes the views of the color picker dialog, which are a preview view and three seek bars whose
 * fields are named for red, green and blue. inflate creates R.layout.dialog_color_picker and
 * passes the root to bind. bind finds the four children by id and casts the root to LinearLayout.
 * A missing child ends binding with a NullPointerException naming its id.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class DialogColorPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is typed as plain View, so callers can change only generic properties such as its
   * background, with no cast.
   */
  @NonNull
  public final View colorPreview;

  @NonNull
  public final SeekBar sbColorB;

  @NonNull
  public final SeekBar sbColorG;

  @NonNull
  public final SeekBar sbColorR;

  /**
   * The constructor is private. Each argument comes from a successful lookup in bind.
   */
  private DialogColorPickerBinding(@NonNull LinearLayout rootView, @NonNull View colorPreview,
      @NonNull SeekBar sbColorB, @NonNull SeekBar sbColorG, @NonNull SeekBar sbColorR) {
    this.rootView = rootView;
    this.colorPreview = colorPreview;
    this.sbColorB = sbColorB;
    this.sbColorG = sbColorG;
    this.sbColorR = sbColorR;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_color_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogColorPickerBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is preview, then B, G and R. The first one that returns null decides the id
    // named in the exception.
    missingId: {
      id = R.id.colorPreview;
      View colorPreview = ViewBindings.findChildViewById(rootView, id);
      if (colorPreview == null) {
        break missingId;
      }

      id = R.id.sbColorB;
      SeekBar sbColorB = ViewBindings.findChildViewById(rootView, id);
      if (sbColorB == null) {
        break missingId;
      }

      id = R.id.sbColorG;
      SeekBar sbColorG = ViewBindings.findChildViewById(rootView, id);
      if (sbColorG == null) {
        break missingId;
      }

      id = R.id.sbColorR;
      SeekBar sbColorR = ViewBindings.findChildViewById(rootView, id);
      if (sbColorR == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all four lookups succeed, and it throws
      // ClassCastException for a root of another type.
      return new DialogColorPickerBinding((LinearLayout) rootView, colorPreview, sbColorB, sbColorG,
          sbColorR);
    }
    // For example, if only sbColorG is absent, the message ends with
    // "com.renvoro.timer:id/sbColorG".
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
