/*
 * Gives typed access to the views of the activation transfer confirmation dialog, which has a
 * title, a message area with a copy icon, and two buttons. The inflate overloads inflate
 * R.layout.dialog_activation_transfer_confirm and delegate to bind. bind resolves each child by id
 * and only then calls the private constructor, so every public field is non-null once an instance
 * exists. The first missing child ends binding with a NullPointerException that names its resource
 * id.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

/**
 * 激活转移确认弹窗布局Binding
 */
public final class DialogActivationTransferConfirmBinding implements ViewBinding {
  /**
   * This is returned by getRoot and is the same object bind stores in dialogContainer.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  /**
   * This is typed as ImageView, not a button, so callers attach a click listener to the image
   * itself.
   */
  @NonNull
  public final ImageView btnCopyConfirm;

  @NonNull
  public final ConstraintLayout dialogContainer;

  @NonNull
  public final ImageView ivTitle;

  @NonNull
  public final FrameLayout messageContainer;

  /**
   * A ConstraintLayout Barrier is a helper view with an id, so it is found and held like any other
   * child even though it draws nothing.
   */
  @NonNull
  public final Barrier titleBarrierBottom;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  private DialogActivationTransferConfirmBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnConfirm,
      @NonNull ImageView btnCopyConfirm, @NonNull ConstraintLayout dialogContainer,
      @NonNull ImageView ivTitle, @NonNull FrameLayout messageContainer,
      @NonNull Barrier titleBarrierBottom, @NonNull TextView tvMessage, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.btnCopyConfirm = btnCopyConfirm;
    this.dialogContainer = dialogContainer;
    this.ivTitle = ivTitle;
    this.messageContainer = messageContainer;
    this.titleBarrierBottom = titleBarrierBottom;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogActivationTransferConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false yields a detached root whose layout params come from no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogActivationTransferConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's XML layout attributes are turned into params.
    // Attaching happens through addView below, and only when attachToParent is set.
    View root = inflater.inflate(R.layout.dialog_activation_transfer_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogActivationTransferConfirmBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup. When a lookup returns null, the break leaves id
    // pointing at that view for the exception message below.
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

      // The resource id is the snake_case btn_copy_confirm, unlike the camelCase field, so a
      // failure message for it names btn_copy_confirm.
      id = R.id.btn_copy_confirm;
      ImageView btnCopyConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyConfirm == null) {
        break missingId;
      }

      // The root is used directly instead of being searched for. A root of another type throws
      // ClassCastException at this point, before ivTitle is looked up.
      ConstraintLayout dialogContainer = (ConstraintLayout) rootView;

      id = R.id.ivTitle;
      ImageView ivTitle = ViewBindings.findChildViewById(rootView, id);
      if (ivTitle == null) {
        break missingId;
      }

      id = R.id.messageContainer;
      FrameLayout messageContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageContainer == null) {
        break missingId;
      }

      id = R.id.titleBarrierBottom;
      Barrier titleBarrierBottom = ViewBindings.findChildViewById(rootView, id);
      if (titleBarrierBottom == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This is reached only after all eight id lookups succeed. The root cast repeats the one
      // already made for dialogContainer.
      return new DialogActivationTransferConfirmBinding((ConstraintLayout) rootView, btnCancel,
          btnConfirm, btnCopyConfirm, dialogContainer, ivTitle, messageContainer,
          titleBarrierBottom, tvMessage, tvTitle);
    }
    // The message is built from the last id assigned, e.g. "com.renvoro.timer:id/tvMessage" if
    // only that view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
