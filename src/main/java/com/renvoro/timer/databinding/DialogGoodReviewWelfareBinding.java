/*
 * Ties the dialog_good_review_welfare layout to typed fields, two buttons, an image and text views
 * among them. Both inflate overloads end in bind. bind fetches the ten required children by id, in
 * a fixed order, inside a labeled block. The first null result breaks out to a
 * NullPointerException naming that id. Only when every lookup succeeds does it call the private
 * constructor, so a returned binding has no null fields. dialogContainer is the root itself rather
 * than a looked-up child.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

public final class DialogGoodReviewWelfareBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final ConstraintLayout dialogContainer;

  @NonNull
  public final ImageView etDeviceId;

  @NonNull
  public final LinearLayout iconContainer;

  @NonNull
  public final TextView ivExampleScreenshot;

  @NonNull
  public final ImageView ivTitle;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUploadHint;

  @NonNull
  public final TextView tvUploadNote;

  /**
   * Private, so bind is the only path to an instance. Each argument must be the view bind found
   * for its id.
   */
  private DialogGoodReviewWelfareBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnConfirm,
      @NonNull ConstraintLayout dialogContainer, @NonNull ImageView etDeviceId,
      @NonNull LinearLayout iconContainer, @NonNull TextView ivExampleScreenshot,
      @NonNull ImageView ivTitle, @NonNull TextView tvDescription, @NonNull TextView tvTitle,
      @NonNull TextView tvUploadHint, @NonNull TextView tvUploadNote) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.dialogContainer = dialogContainer;
    this.etDeviceId = etDeviceId;
    this.iconContainer = iconContainer;
    this.ivExampleScreenshot = ivExampleScreenshot;
    this.ivTitle = ivTitle;
    this.tvDescription = tvDescription;
    this.tvTitle = tvTitle;
    this.tvUploadHint = tvUploadHint;
    this.tvUploadNote = tvUploadNote;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGoodReviewWelfareBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives the root no parent LayoutParams and leaves it detached; the caller attaches getRoot
    // later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGoodReviewWelfareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false on purpose: attaching happens only after inflation, through addView.
    // When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.dialog_good_review_welfare, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGoodReviewWelfareBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in this order, and a break goes to the throw with id still set to the failed
    // lookup. If both btnConfirm and tvTitle are absent, only btnConfirm is reported.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      // Only a cast, so it cannot break out. A root of another type throws ClassCastException
      // here, after both buttons were found.
      ConstraintLayout dialogContainer = (ConstraintLayout) rootView;

      id = R.id.etDeviceId;
      ImageView etDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (etDeviceId == null) {
        break missingId;
      }

      id = R.id.iconContainer;
      LinearLayout iconContainer = ViewBindings.findChildViewById(rootView, id);
      if (iconContainer == null) {
        break missingId;
      }

      id = R.id.ivExampleScreenshot;
      // The field's declared type must match the widget in the layout, or the assignment from
      // findChildViewById fails with ClassCastException.
      TextView ivExampleScreenshot = ViewBindings.findChildViewById(rootView, id);
      if (ivExampleScreenshot == null) {
        break missingId;
      }

      id = R.id.ivTitle;
      ImageView ivTitle = ViewBindings.findChildViewById(rootView, id);
      if (ivTitle == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvUploadHint;
      TextView tvUploadHint = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadHint == null) {
        break missingId;
      }

      id = R.id.tvUploadNote;
      TextView tvUploadNote = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadNote == null) {
        break missingId;
      }

      // rootView is cast a second time here; it is the same object already held in
      // dialogContainer.
      return new DialogGoodReviewWelfareBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
          dialogContainer, etDeviceId, iconContainer, ivExampleScreenshot, ivTitle, tvDescription,
          tvTitle, tvUploadHint, tvUploadNote);
    }
    // Reached only through a break. The message ends with the resource name of the id that was
    // last assigned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
