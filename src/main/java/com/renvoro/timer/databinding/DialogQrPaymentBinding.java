/*
 * Gives typed access to the QR-payment dialog's views, inflated from R.layout.dialog_qr_payment
 * with a ConstraintLayout root. bind checks eight descendant ids in order and reuses the root as
 * dialogContainer. It returns an instance only when every view is present, and otherwise it throws
 * with the first missing id. Nothing here sets the visibility of the progress bar, the error text
 * or the QR image, so the layout's starting state holds until a caller changes it.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class DialogQrPaymentBinding implements ViewBinding {
  /**
   * rootView and dialogContainer point to the same ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView cardQRCode;

  @NonNull
  public final ConstraintLayout dialogContainer;

  @NonNull
  public final ImageView imgClose;

  @NonNull
  public final ImageView imgQRCode;

  @NonNull
  public final ImageView imgQrIcon;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvInstructions;

  @NonNull
  public final TextView tvProductName;

  private DialogQrPaymentBinding(@NonNull ConstraintLayout rootView, @NonNull CardView cardQRCode,
      @NonNull ConstraintLayout dialogContainer, @NonNull ImageView imgClose,
      @NonNull ImageView imgQRCode, @NonNull ImageView imgQrIcon,
      @NonNull ProgressBar progressBar, @NonNull TextView tvError, @NonNull TextView tvInstructions,
      @NonNull TextView tvProductName) {
    this.rootView = rootView;
    this.cardQRCode = cardQRCode;
    this.dialogContainer = dialogContainer;
    this.imgClose = imgClose;
    this.imgQRCode = imgQRCode;
    this.imgQrIcon = imgQrIcon;
    this.progressBar = progressBar;
    this.tvError = tvError;
    this.tvInstructions = tvInstructions;
    this.tvProductName = tvProductName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQrPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQrPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams. If attachToParent is true, the parent must be
    // non-null for addView.
    View root = inflater.inflate(R.layout.dialog_qr_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQrPaymentBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it below.
    int id;
    missingId: {
      id = R.id.cardQRCode;
      CardView cardQRCode = ViewBindings.findChildViewById(rootView, id);
      if (cardQRCode == null) {
        break missingId;
      }

      // The root becomes dialogContainer only after cardQRCode is found. A root that is not a
      // ConstraintLayout throws ClassCastException here, before imgClose is looked up.
      ConstraintLayout dialogContainer = (ConstraintLayout) rootView;

      id = R.id.imgClose;
      ImageView imgClose = ViewBindings.findChildViewById(rootView, id);
      if (imgClose == null) {
        break missingId;
      }

      id = R.id.imgQRCode;
      ImageView imgQRCode = ViewBindings.findChildViewById(rootView, id);
      if (imgQRCode == null) {
        break missingId;
      }

      // imgQrIcon and imgQRCode are separate ids that differ only in letter case. If the layout
      // put each id on the other image, both fields would still bind without error.
      id = R.id.imgQrIcon;
      ImageView imgQrIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgQrIcon == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvInstructions;
      TextView tvInstructions = ViewBindings.findChildViewById(rootView, id);
      if (tvInstructions == null) {
        break missingId;
      }

      id = R.id.tvProductName;
      TextView tvProductName = ViewBindings.findChildViewById(rootView, id);
      if (tvProductName == null) {
        break missingId;
      }

      return new DialogQrPaymentBinding((ConstraintLayout) rootView, cardQRCode, dialogContainer,
          imgClose, imgQRCode, imgQrIcon, progressBar, tvError, tvInstructions, tvProductName);
    }
    // If the card is absent, id is still R.id.cardQRCode here, because no later lookup ran, and
    // the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
