/*
 * Gives callers typed, final references to every view of the price-info dialog, so they never look
 * up ids themselves. Both inflate overloads build the tree from R.layout.dialog_price_info and
 * pass it to bind. bind can also be called directly on a tree that is already inflated. It
 * resolves each required child in a fixed order and builds the instance through the private
 * constructor. An instance stays tied to the one tree it was bound to.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class DialogPriceInfoBinding implements ViewBinding {
  /**
   * This is the same object as dialogContainer, because bind passes the root view for both, so
   * either name reaches the top ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final ConstraintLayout dialogContainer;

  @NonNull
  public final ImageView ivTitle;

  @NonNull
  public final ImageView ivWhyHelp;

  @NonNull
  public final TableLayout priceTableContainer;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvNote;

  @NonNull
  public final TextView tvPaymentTip;

  /**
   * The nine price cells cover each mix of bind device, email and original with active, after and
   * within. bind finds each one from the root at any depth, so moving a cell within the table
   * needs no change here.
   */
  @NonNull
  public final TextView tvPriceBindDeviceActive;

  @NonNull
  public final TextView tvPriceBindDeviceAfter;

  @NonNull
  public final TextView tvPriceBindDeviceWithin;

  @NonNull
  public final TextView tvPriceEmailActive;

  @NonNull
  public final TextView tvPriceEmailAfter;

  @NonNull
  public final TextView tvPriceEmailWithin;

  @NonNull
  public final TextView tvPriceOriginalActive;

  @NonNull
  public final TextView tvPriceOriginalAfter;

  @NonNull
  public final TextView tvPriceOriginalWithin;

  @NonNull
  public final TextView tvTitle;

  /**
   * The constructor is private, so instances come only from bind, which has already checked every
   * argument for null.
   */
  private DialogPriceInfoBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnClose,
      @NonNull ConstraintLayout dialogContainer, @NonNull ImageView ivTitle,
      @NonNull ImageView ivWhyHelp, @NonNull TableLayout priceTableContainer,
      @NonNull TextView tvDescription, @NonNull TextView tvNote, @NonNull TextView tvPaymentTip,
      @NonNull TextView tvPriceBindDeviceActive, @NonNull TextView tvPriceBindDeviceAfter,
      @NonNull TextView tvPriceBindDeviceWithin, @NonNull TextView tvPriceEmailActive,
      @NonNull TextView tvPriceEmailAfter, @NonNull TextView tvPriceEmailWithin,
      @NonNull TextView tvPriceOriginalActive, @NonNull TextView tvPriceOriginalAfter,
      @NonNull TextView tvPriceOriginalWithin, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.dialogContainer = dialogContainer;
    this.ivTitle = ivTitle;
    this.ivWhyHelp = ivWhyHelp;
    this.priceTableContainer = priceTableContainer;
    this.tvDescription = tvDescription;
    this.tvNote = tvNote;
    this.tvPaymentTip = tvPaymentTip;
    this.tvPriceBindDeviceActive = tvPriceBindDeviceActive;
    this.tvPriceBindDeviceAfter = tvPriceBindDeviceAfter;
    this.tvPriceBindDeviceWithin = tvPriceBindDeviceWithin;
    this.tvPriceEmailActive = tvPriceEmailActive;
    this.tvPriceEmailAfter = tvPriceEmailAfter;
    this.tvPriceEmailWithin = tvPriceEmailWithin;
    this.tvPriceOriginalActive = tvPriceOriginalActive;
    this.tvPriceOriginalAfter = tvPriceOriginalAfter;
    this.tvPriceOriginalWithin = tvPriceOriginalWithin;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPriceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build the root's LayoutParams from. The
    // caller must show the root or attach it elsewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPriceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even when not attaching, so that the root's layout attributes become
    // LayoutParams. Attaching is done separately, and it needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_price_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a view is missing, the root has already been added to the
    // parent when the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static DialogPriceInfoBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it below.
    int id;
    // Suppose tvNote is absent: btnClose through tvDescription are found, id holds R.id.tvNote at
    // the break, and the message names that id.
    missingId: {
      id = R.id.btnClose;
      // findChildViewById searches the root's children and their subtrees, never the root itself.
      // The generic result is cast to the declared type, so a view with the right id but the wrong
      // class throws ClassCastException.
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      // The container is the root itself, so it needs no lookup or null check. This cast throws
      // ClassCastException on a root of another type before any later lookup runs.
      ConstraintLayout dialogContainer = (ConstraintLayout) rootView;

      id = R.id.ivTitle;
      ImageView ivTitle = ViewBindings.findChildViewById(rootView, id);
      if (ivTitle == null) {
        break missingId;
      }

      id = R.id.ivWhyHelp;
      ImageView ivWhyHelp = ViewBindings.findChildViewById(rootView, id);
      if (ivWhyHelp == null) {
        break missingId;
      }

      id = R.id.priceTableContainer;
      TableLayout priceTableContainer = ViewBindings.findChildViewById(rootView, id);
      if (priceTableContainer == null) {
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

      id = R.id.tvPaymentTip;
      TextView tvPaymentTip = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentTip == null) {
        break missingId;
      }

      id = R.id.tv_price_bind_device_active;
      TextView tvPriceBindDeviceActive = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceBindDeviceActive == null) {
        break missingId;
      }

      id = R.id.tv_price_bind_device_after;
      TextView tvPriceBindDeviceAfter = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceBindDeviceAfter == null) {
        break missingId;
      }

      id = R.id.tv_price_bind_device_within;
      TextView tvPriceBindDeviceWithin = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceBindDeviceWithin == null) {
        break missingId;
      }

      id = R.id.tv_price_email_active;
      TextView tvPriceEmailActive = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceEmailActive == null) {
        break missingId;
      }

      id = R.id.tv_price_email_after;
      TextView tvPriceEmailAfter = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceEmailAfter == null) {
        break missingId;
      }

      id = R.id.tv_price_email_within;
      TextView tvPriceEmailWithin = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceEmailWithin == null) {
        break missingId;
      }

      id = R.id.tv_price_original_active;
      TextView tvPriceOriginalActive = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceOriginalActive == null) {
        break missingId;
      }

      id = R.id.tv_price_original_after;
      TextView tvPriceOriginalAfter = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceOriginalAfter == null) {
        break missingId;
      }

      id = R.id.tv_price_original_within;
      TextView tvPriceOriginalWithin = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceOriginalWithin == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, so that field and dialogContainer hold the
      // same reference.
      return new DialogPriceInfoBinding((ConstraintLayout) rootView, btnClose, dialogContainer,
          ivTitle, ivWhyHelp, priceTableContainer, tvDescription, tvNote, tvPaymentTip,
          tvPriceBindDeviceActive, tvPriceBindDeviceAfter, tvPriceBindDeviceWithin,
          tvPriceEmailActive, tvPriceEmailAfter, tvPriceEmailWithin, tvPriceOriginalActive,
          tvPriceOriginalAfter, tvPriceOriginalWithin, tvTitle);
    }
    // getResourceName gives the full "package:type/name" form, for example
    // "com.renvoro.timer:id/tvNote", which names the layout entry to fix.
    String missingId = rootView.getResources().getResourceName(id);
    // bind throws rather than return a partly filled binding, so every public field is non-null
    // whenever an instance exists.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
