/*
 * Holds direct references to the views of the payment-method dialog layout, so callers can reach
 * them without repeated lookups. Either inflate method builds the view tree and hands its root to
 * bind. bind resolves twenty-eight required children by id, one at a time, and passes them with
 * the root to the private constructor. If any child is absent, bind stops at the first gap and
 * throws rather than returning a partly filled object, so every instance holds non-null
 * references. All fields are final and set once, so one binding describes exactly one inflated
 * tree.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

/**
 * Final with a private constructor, so the static bind path is the only way to obtain an instance.
 */
public final class DialogPaymentMethodBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot. bind casts the view it receives to
   * ConstraintLayout, so a layout whose top element is anything else fails with
   * ClassCastException, but only after all child lookups have succeeded.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnPay;

  @NonNull
  public final CardView cardOrderDetails;

  @NonNull
  public final View divider0;

  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final View divider3;

  @NonNull
  public final View dividerRedPacket;

  @NonNull
  public final ImageView imgAlipay;

  @NonNull
  public final ImageButton imgClose;

  @NonNull
  public final TextView imgHelp;

  @NonNull
  public final ImageView imgQRPay;

  @NonNull
  public final ImageView imgWechatPay;

  @NonNull
  public final ImageView ivRedPacketHelp;

  @NonNull
  public final ImageView rbAlipay;

  @NonNull
  public final ImageView rbQRPay;

  @NonNull
  public final ImageView rbWechatPay;

  @NonNull
  public final LinearLayout redPacketLayout;

  @NonNull
  public final TextView tvAlipay;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvCreateTime;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvOrderId;

  @NonNull
  public final TextView tvPaymentMethod;

  @NonNull
  public final TextView tvPriceLabel;

  @NonNull
  public final TextView tvProductName;

  @NonNull
  public final TextView tvQRPay;

  @NonNull
  public final TextView tvRedPacketAmount;

  @NonNull
  public final TextView tvWechatPay;

  /**
   * Only stores the references; the non-null guarantees come from bind, which is its sole caller.
   */
  private DialogPaymentMethodBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnPay, @NonNull CardView cardOrderDetails, @NonNull View divider0,
      @NonNull View divider1, @NonNull View divider2, @NonNull View divider3,
      @NonNull View dividerRedPacket, @NonNull ImageView imgAlipay, @NonNull ImageButton imgClose,
      @NonNull TextView imgHelp, @NonNull ImageView imgQRPay, @NonNull ImageView imgWechatPay,
      @NonNull ImageView ivRedPacketHelp, @NonNull ImageView rbAlipay, @NonNull ImageView rbQRPay,
      @NonNull ImageView rbWechatPay, @NonNull LinearLayout redPacketLayout,
      @NonNull TextView tvAlipay, @NonNull TextView tvAmount, @NonNull TextView tvCreateTime,
      @NonNull TextView tvDeviceId, @NonNull TextView tvOrderId, @NonNull TextView tvPaymentMethod,
      @NonNull TextView tvPriceLabel, @NonNull TextView tvProductName, @NonNull TextView tvQRPay,
      @NonNull TextView tvRedPacketAmount, @NonNull TextView tvWechatPay) {
    this.rootView = rootView;
    this.btnPay = btnPay;
    this.cardOrderDetails = cardOrderDetails;
    this.divider0 = divider0;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.dividerRedPacket = dividerRedPacket;
    this.imgAlipay = imgAlipay;
    this.imgClose = imgClose;
    this.imgHelp = imgHelp;
    this.imgQRPay = imgQRPay;
    this.imgWechatPay = imgWechatPay;
    this.ivRedPacketHelp = ivRedPacketHelp;
    this.rbAlipay = rbAlipay;
    this.rbQRPay = rbQRPay;
    this.rbWechatPay = rbWechatPay;
    this.redPacketLayout = redPacketLayout;
    this.tvAlipay = tvAlipay;
    this.tvAmount = tvAmount;
    this.tvCreateTime = tvCreateTime;
    this.tvDeviceId = tvDeviceId;
    this.tvOrderId = tvOrderId;
    this.tvPaymentMethod = tvPaymentMethod;
    this.tvPriceLabel = tvPriceLabel;
    this.tvProductName = tvProductName;
    this.tvQRPay = tvQRPay;
    this.tvRedPacketAmount = tvRedPacketAmount;
    this.tvWechatPay = tvWechatPay;
  }

  /**
   * Returns the same ConstraintLayout that bind received, so it is the top of the tree every field
   * points into.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout parameters declared on the root element are not resolved
   * against any container and the root is left detached.
   */
  @NonNull
  public static DialogPaymentMethodBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaymentMethodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes the parent even when not attaching, so the inflater can build layout parameters that
    // suit it; attaching is then done by hand below. With attachToParent true and a null parent,
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_payment_method, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves each child in declaration order and returns only when all are found.
   * ViewBindings.findChildViewById searches the children of rootView, not rootView itself. Its
   * result is assigned to the declared type without a check, so an id sitting on a view of the
   * wrong class throws ClassCastException instead of the missing-view error.
   */
  @NonNull
  public static DialogPaymentMethodBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup, so when a break leaves this block it still names the
    // view that was not found. The code after the block runs only on that path, because success
    // returns from inside.
    missingId: {
      id = R.id.btnPay;
      MaterialButton btnPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = R.id.cardOrderDetails;
      CardView cardOrderDetails = ViewBindings.findChildViewById(rootView, id);
      if (cardOrderDetails == null) {
        break missingId;
      }

      id = R.id.divider0;
      View divider0 = ViewBindings.findChildViewById(rootView, id);
      if (divider0 == null) {
        break missingId;
      }

      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.divider3;
      View divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.divider_red_packet;
      View dividerRedPacket = ViewBindings.findChildViewById(rootView, id);
      if (dividerRedPacket == null) {
        break missingId;
      }

      id = R.id.imgAlipay;
      ImageView imgAlipay = ViewBindings.findChildViewById(rootView, id);
      if (imgAlipay == null) {
        break missingId;
      }

      id = R.id.imgClose;
      ImageButton imgClose = ViewBindings.findChildViewById(rootView, id);
      if (imgClose == null) {
        break missingId;
      }

      id = R.id.imgHelp;
      TextView imgHelp = ViewBindings.findChildViewById(rootView, id);
      if (imgHelp == null) {
        break missingId;
      }

      id = R.id.imgQRPay;
      ImageView imgQRPay = ViewBindings.findChildViewById(rootView, id);
      if (imgQRPay == null) {
        break missingId;
      }

      id = R.id.imgWechatPay;
      ImageView imgWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (imgWechatPay == null) {
        break missingId;
      }

      id = R.id.ivRedPacketHelp;
      ImageView ivRedPacketHelp = ViewBindings.findChildViewById(rootView, id);
      if (ivRedPacketHelp == null) {
        break missingId;
      }

      id = R.id.rbAlipay;
      ImageView rbAlipay = ViewBindings.findChildViewById(rootView, id);
      if (rbAlipay == null) {
        break missingId;
      }

      id = R.id.rbQRPay;
      ImageView rbQRPay = ViewBindings.findChildViewById(rootView, id);
      if (rbQRPay == null) {
        break missingId;
      }

      id = R.id.rbWechatPay;
      ImageView rbWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (rbWechatPay == null) {
        break missingId;
      }

      id = R.id.red_packet_layout;
      LinearLayout redPacketLayout = ViewBindings.findChildViewById(rootView, id);
      if (redPacketLayout == null) {
        break missingId;
      }

      id = R.id.tvAlipay;
      TextView tvAlipay = ViewBindings.findChildViewById(rootView, id);
      if (tvAlipay == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvCreateTime;
      TextView tvCreateTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCreateTime == null) {
        break missingId;
      }

      id = R.id.tvDeviceId;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tvOrderId;
      TextView tvOrderId = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderId == null) {
        break missingId;
      }

      id = R.id.tvPaymentMethod;
      TextView tvPaymentMethod = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentMethod == null) {
        break missingId;
      }

      id = R.id.tvPriceLabel;
      TextView tvPriceLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceLabel == null) {
        break missingId;
      }

      id = R.id.tvProductName;
      TextView tvProductName = ViewBindings.findChildViewById(rootView, id);
      if (tvProductName == null) {
        break missingId;
      }

      id = R.id.tvQRPay;
      TextView tvQRPay = ViewBindings.findChildViewById(rootView, id);
      if (tvQRPay == null) {
        break missingId;
      }

      id = R.id.tvRedPacketAmount;
      TextView tvRedPacketAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvRedPacketAmount == null) {
        break missingId;
      }

      id = R.id.tvWechatPay;
      TextView tvWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (tvWechatPay == null) {
        break missingId;
      }

      // The cast of the root happens only here, after every child has been found.
      return new DialogPaymentMethodBinding((ConstraintLayout) rootView, btnPay, cardOrderDetails,
          divider0, divider1, divider2, divider3, dividerRedPacket, imgAlipay, imgClose, imgHelp,
          imgQRPay, imgWechatPay, ivRedPacketHelp, rbAlipay, rbQRPay, rbWechatPay, redPacketLayout,
          tvAlipay, tvAmount, tvCreateTime, tvDeviceId, tvOrderId, tvPaymentMethod, tvPriceLabel,
          tvProductName, tvQRPay, tvRedPacketAmount, tvWechatPay);
    }
    // Turns the numeric id into its full resource name in package:type/entry form; if tvOrderId
    // were missing, the message would end with id/tvOrderId. Only the first missing view in check
    // order is reported, and the views after it are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, which keeps the NonNull contract of bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
