/*
 * Holds typed references to the views of the activation transfer dialog layout, so callers can use
 * its buttons, input fields and labels without looking each one up. Either inflate overload
 * inflates R.layout.dialog_activation_transfer and passes the new root to bind. bind can also be
 * called directly on a view that is already inflated. It finds each required child by id and
 * builds the immutable instance through the private constructor. A missing child stops
 * construction with a NullPointerException, and a root that is not a ConstraintLayout fails the
 * cast.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

/**
 * 激活转移弹窗布局Binding
 */
public final class DialogActivationTransferBinding implements ViewBinding {
  /**
   * This is the view handed to bind and is returned by getRoot. It is the same object as
   * dialogContainer.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  /**
   * This view is never looked up by id: bind stores the root itself here, so this field and
   * getRoot() refer to one view.
   */
  @NonNull
  public final ConstraintLayout dialogContainer;

  @NonNull
  public final EditText etDeviceId1;

  @NonNull
  public final EditText etOrderNo;

  @NonNull
  public final ImageView ivTitle;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvFieldLabel1;

  @NonNull
  public final TextView tvFieldLabel2;

  @NonNull
  public final TextView tvRemaining;

  @NonNull
  public final TextView tvTitle;

  /**
   * The constructor is private, so instances come only from bind, which passes a non-null view for
   * every argument.
   */
  private DialogActivationTransferBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnConfirm,
      @NonNull ConstraintLayout dialogContainer, @NonNull EditText etDeviceId1,
      @NonNull EditText etOrderNo, @NonNull ImageView ivTitle, @NonNull TextView tvDescription,
      @NonNull TextView tvFieldLabel1, @NonNull TextView tvFieldLabel2,
      @NonNull TextView tvRemaining, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.dialogContainer = dialogContainer;
    this.etDeviceId1 = etDeviceId1;
    this.etOrderNo = etOrderNo;
    this.ivTitle = ivTitle;
    this.tvDescription = tvDescription;
    this.tvFieldLabel1 = tvFieldLabel1;
    this.tvFieldLabel2 = tvFieldLabel2;
    this.tvRemaining = tvRemaining;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogActivationTransferBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false create the root detached and without parent layout params. The
    // caller must add it to a window or dialog itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogActivationTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent is used only to build layout params from the
    // root's XML attributes. Attaching is done by the explicit addView below, before bind runs.
    View root = inflater.inflate(R.layout.dialog_activation_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogActivationTransferBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup and leaves this block on a null result. After a break,
    // id holds the first missing view in the order below. On success the method returns from
    // inside the block.
    missingId: {
      id = R.id.btnCancel;
      // findChildViewById searches beneath rootView rather than matching rootView itself, which is
      // why the container is taken by a cast instead of by id.
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      // If the bound root is not a ConstraintLayout, this throws ClassCastException before any
      // later lookup runs.
      ConstraintLayout dialogContainer = (ConstraintLayout) rootView;

      id = R.id.etDeviceId1;
      EditText etDeviceId1 = ViewBindings.findChildViewById(rootView, id);
      if (etDeviceId1 == null) {
        break missingId;
      }

      id = R.id.etOrderNo;
      EditText etOrderNo = ViewBindings.findChildViewById(rootView, id);
      if (etOrderNo == null) {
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

      id = R.id.tvFieldLabel1;
      TextView tvFieldLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (tvFieldLabel1 == null) {
        break missingId;
      }

      id = R.id.tvFieldLabel2;
      TextView tvFieldLabel2 = ViewBindings.findChildViewById(rootView, id);
      if (tvFieldLabel2 == null) {
        break missingId;
      }

      id = R.id.tvRemaining;
      TextView tvRemaining = ViewBindings.findChildViewById(rootView, id);
      if (tvRemaining == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This is reached only when all ten lookups found their views. Casting the root again gives
      // the same reference already held in dialogContainer.
      return new DialogActivationTransferBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
          dialogContainer, etDeviceId1, etOrderNo, ivTitle, tvDescription, tvFieldLabel1,
          tvFieldLabel2, tvRemaining, tvTitle);
    }
    // This is reached only by a break. The message carries the full resource name, e.g.
    // "com.renvoro.timer:id/etOrderNo".
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
