/*
 * Gives typed access to the views of the dialog_device_bind layout, either by inflating that
 * layout or by wrapping a view that is already inflated. Both inflate overloads end in bind. bind
 * looks up each required child by id in a fixed order and, only if every one is found, passes them
 * to the private constructor. If a lookup fails, bind throws with the resource name of the first
 * missing id, so no instance exists with a missing view. All fields are final and set once, so a
 * binding is fixed to the view tree it was built from.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

public final class DialogDeviceBindBinding implements ViewBinding {
  /**
   * Holds the same object as dialogContainer: bind passes the root view for both constructor
   * arguments.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  /**
   * Not looked up by id. bind casts the root view itself to this type, so it is the whole dialog
   * layout and not a nested container.
   */
  @NonNull
  public final ConstraintLayout dialogContainer;

  @NonNull
  public final EditText etDeviceId;

  @NonNull
  public final TableLayout featureContainer;

  @NonNull
  public final ImageView ivTitle;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvNote;

  /**
   * Nine price fields follow a three-by-three naming grid, BindDevice, Email and Original, each
   * with Active, After and Within. Each one is matched to its own snake_case layout id in bind, so
   * renaming one of those ids means changing the R.id constant used there.
   */
  @NonNull
  public final TextView tvPriceBindDeviceActiveBindDialog;

  @NonNull
  public final TextView tvPriceBindDeviceAfterBindDialog;

  @NonNull
  public final TextView tvPriceBindDeviceWithinBindDialog;

  @NonNull
  public final TextView tvPriceEmailActiveBindDialog;

  @NonNull
  public final TextView tvPriceEmailAfterBindDialog;

  @NonNull
  public final TextView tvPriceEmailWithinBindDialog;

  @NonNull
  public final TextView tvPriceOriginalActiveBindDialog;

  @NonNull
  public final TextView tvPriceOriginalAfterBindDialog;

  @NonNull
  public final TextView tvPriceOriginalWithinBindDialog;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private DialogDeviceBindBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnConfirm,
      @NonNull ConstraintLayout dialogContainer, @NonNull EditText etDeviceId,
      @NonNull TableLayout featureContainer, @NonNull ImageView ivTitle,
      @NonNull TextView tvDescription, @NonNull TextView tvNote,
      @NonNull TextView tvPriceBindDeviceActiveBindDialog,
      @NonNull TextView tvPriceBindDeviceAfterBindDialog,
      @NonNull TextView tvPriceBindDeviceWithinBindDialog,
      @NonNull TextView tvPriceEmailActiveBindDialog,
      @NonNull TextView tvPriceEmailAfterBindDialog,
      @NonNull TextView tvPriceEmailWithinBindDialog,
      @NonNull TextView tvPriceOriginalActiveBindDialog,
      @NonNull TextView tvPriceOriginalAfterBindDialog,
      @NonNull TextView tvPriceOriginalWithinBindDialog, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.dialogContainer = dialogContainer;
    this.etDeviceId = etDeviceId;
    this.featureContainer = featureContainer;
    this.ivTitle = ivTitle;
    this.tvDescription = tvDescription;
    this.tvNote = tvNote;
    this.tvPriceBindDeviceActiveBindDialog = tvPriceBindDeviceActiveBindDialog;
    this.tvPriceBindDeviceAfterBindDialog = tvPriceBindDeviceAfterBindDialog;
    this.tvPriceBindDeviceWithinBindDialog = tvPriceBindDeviceWithinBindDialog;
    this.tvPriceEmailActiveBindDialog = tvPriceEmailActiveBindDialog;
    this.tvPriceEmailAfterBindDialog = tvPriceEmailAfterBindDialog;
    this.tvPriceEmailWithinBindDialog = tvPriceEmailWithinBindDialog;
    this.tvPriceOriginalActiveBindDialog = tvPriceOriginalActiveBindDialog;
    this.tvPriceOriginalAfterBindDialog = tvPriceOriginalAfterBindDialog;
    this.tvPriceOriginalWithinBindDialog = tvPriceOriginalWithinBindDialog;
    this.tvTitle = tvTitle;
  }

  /**
   * Narrows the ViewBinding return type from View to ConstraintLayout, so callers can use
   * ConstraintLayout methods on the root without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeviceBindBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach, so the root gets no layout params from a parent, and the
    // caller must add it to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeviceBindBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent is still passed so the inflater can create
    // layout params for the root from it, and attaching is done separately below.
    View root = inflater.inflate(R.layout.dialog_device_bind, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    // A layout that lacks any required view therefore fails at inflation time rather than on later
    // field access.
    return bind(root);
  }

  /**
   * Works on a view inflated elsewhere. The root must be a ConstraintLayout, otherwise the cast
   * further down throws ClassCastException unless an earlier lookup has already failed.
   */
  @NonNull
  public static DialogDeviceBindBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // id is reassigned before each lookup, so at a break it names exactly the view that was
      // missing. If both etDeviceId and tvNote are absent, the search stops at etDeviceId and the
      // message names only that one.
      id = R.id.btnCancel;
      // The generic result is cast to the declared type on assignment. A view that has the id but
      // is a different class raises ClassCastException, not the missing-view error.
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      // No lookup and no break here, so id keeps R.id.btnConfirm until the next assignment.
      ConstraintLayout dialogContainer = (ConstraintLayout) rootView;

      id = R.id.etDeviceId;
      EditText etDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (etDeviceId == null) {
        break missingId;
      }

      id = R.id.featureContainer;
      TableLayout featureContainer = ViewBindings.findChildViewById(rootView, id);
      if (featureContainer == null) {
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

      id = R.id.tvNote;
      TextView tvNote = ViewBindings.findChildViewById(rootView, id);
      if (tvNote == null) {
        break missingId;
      }

      id = R.id.tv_price_bind_device_active_bind_dialog;
      TextView tvPriceBindDeviceActiveBindDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceBindDeviceActiveBindDialog == null) {
        break missingId;
      }

      id = R.id.tv_price_bind_device_after_bind_dialog;
      TextView tvPriceBindDeviceAfterBindDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceBindDeviceAfterBindDialog == null) {
        break missingId;
      }

      id = R.id.tv_price_bind_device_within_bind_dialog;
      TextView tvPriceBindDeviceWithinBindDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceBindDeviceWithinBindDialog == null) {
        break missingId;
      }

      id = R.id.tv_price_email_active_bind_dialog;
      TextView tvPriceEmailActiveBindDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceEmailActiveBindDialog == null) {
        break missingId;
      }

      id = R.id.tv_price_email_after_bind_dialog;
      TextView tvPriceEmailAfterBindDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceEmailAfterBindDialog == null) {
        break missingId;
      }

      id = R.id.tv_price_email_within_bind_dialog;
      TextView tvPriceEmailWithinBindDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceEmailWithinBindDialog == null) {
        break missingId;
      }

      id = R.id.tv_price_original_active_bind_dialog;
      TextView tvPriceOriginalActiveBindDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceOriginalActiveBindDialog == null) {
        break missingId;
      }

      id = R.id.tv_price_original_after_bind_dialog;
      TextView tvPriceOriginalAfterBindDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceOriginalAfterBindDialog == null) {
        break missingId;
      }

      id = R.id.tv_price_original_within_bind_dialog;
      TextView tvPriceOriginalWithinBindDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceOriginalWithinBindDialog == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument, so rootView and dialogContainer refer to
      // one object.
      return new DialogDeviceBindBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
          dialogContainer, etDeviceId, featureContainer, ivTitle, tvDescription, tvNote,
          tvPriceBindDeviceActiveBindDialog, tvPriceBindDeviceAfterBindDialog,
          tvPriceBindDeviceWithinBindDialog, tvPriceEmailActiveBindDialog,
          tvPriceEmailAfterBindDialog, tvPriceEmailWithinBindDialog,
          tvPriceOriginalActiveBindDialog, tvPriceOriginalAfterBindDialog,
          tvPriceOriginalWithinBindDialog, tvTitle);
    }
    // Reached only through a break, with id holding the first missing view. getResourceName
    // returns the full "package:id/entry" form that is used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as NullPointerException, so a caller that wants to handle a bad
    // layout has to catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
