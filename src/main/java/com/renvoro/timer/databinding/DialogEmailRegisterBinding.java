/*
 * Gives typed access to the views of the dialog_email_register layout. Both inflate overloads
 * inflate the layout and hand the root to bind. bind resolves each required child by id in field
 * order and builds the binding through the private constructor only when all of them are found.
 * Otherwise it throws with the resource name of the first id that was missing. Fields are final,
 * so the binding stays tied to one view tree.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvoro.timer.R;

public final class DialogEmailRegisterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnGetCode;

  @NonNull
  public final MaterialButton btnRegister;

  /**
   * Holds the root view itself, cast in bind, so it is the same object that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout dialogContainer;

  /**
   * The edit text and its surrounding TextInputLayout (tilEmail) have separate ids and are looked
   * up independently. Both must be present for bind to succeed.
   */
  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etVerifyCode;

  @NonNull
  public final ImageView ivTitle;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputLayout tilEmail;

  @NonNull
  public final TextInputLayout tilVerifyCode;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so every instance comes from bind after all lookups have passed.
   */
  private DialogEmailRegisterBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnGetCode,
      @NonNull MaterialButton btnRegister, @NonNull ConstraintLayout dialogContainer,
      @NonNull TextInputEditText etEmail, @NonNull TextInputEditText etVerifyCode,
      @NonNull ImageView ivTitle, @NonNull ProgressBar progressBar,
      @NonNull TextInputLayout tilEmail, @NonNull TextInputLayout tilVerifyCode,
      @NonNull TextView tvError, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnGetCode = btnGetCode;
    this.btnRegister = btnRegister;
    this.dialogContainer = dialogContainer;
    this.etEmail = etEmail;
    this.etVerifyCode = etVerifyCode;
    this.ivTitle = ivTitle;
    this.progressBar = progressBar;
    this.tilEmail = tilEmail;
    this.tilVerifyCode = tilVerifyCode;
    this.tvError = tvError;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEmailRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root has no parent layout params and is left detached for the
    // caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEmailRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false. The parent only supplies layout params, and attaching happens
    // in the step below.
    View root = inflater.inflate(R.layout.dialog_email_register, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a ConstraintLayout, or the cast of the root throws ClassCastException once
   * the button lookups have passed.
   */
  @NonNull
  public static DialogEmailRegisterBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in field order, and id is reset before each one. At a break, id names the
      // first view that is absent, even if later ones are absent too.
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnGetCode;
      MaterialButton btnGetCode = ViewBindings.findChildViewById(rootView, id);
      if (btnGetCode == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      // No lookup here: id still holds R.id.btnRegister, and nothing can break at this step.
      ConstraintLayout dialogContainer = (ConstraintLayout) rootView;

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etVerifyCode;
      TextInputEditText etVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (etVerifyCode == null) {
        break missingId;
      }

      id = R.id.ivTitle;
      ImageView ivTitle = ViewBindings.findChildViewById(rootView, id);
      if (ivTitle == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tilEmail;
      TextInputLayout tilEmail = ViewBindings.findChildViewById(rootView, id);
      if (tilEmail == null) {
        break missingId;
      }

      id = R.id.tilVerifyCode;
      TextInputLayout tilVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (tilVerifyCode == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView and dialogContainer receive the same cast root.
      return new DialogEmailRegisterBinding((ConstraintLayout) rootView, btnCancel, btnGetCode,
          btnRegister, dialogContainer, etEmail, etVerifyCode, ivTitle, progressBar, tilEmail,
          tilVerifyCode, tvError, tvSubtitle, tvTitle);
    }
    // Reached only by a break. getResourceName turns the id into its "package:id/entry" form for
    // the message, which is thrown as NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
