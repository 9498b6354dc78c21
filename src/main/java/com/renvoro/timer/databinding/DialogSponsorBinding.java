/*
 * Wraps the inflated sponsor dialog layout: a title area with icon, close and help images, an
 * amount entry field, a pay button, three payment-option rows, dividers and two cards. Each view
 * becomes a public final field so callers use typed references instead of repeated lookups.
 * inflate inflates the layout and passes the root to bind. bind resolves all 28 child views in a
 * fixed order and builds the object only when every one is present; otherwise it throws with the
 * first missing id. getRoot returns the top view typed as ConstraintLayout.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class DialogSponsorBinding implements ViewBinding {
  /**
   * Private; reached only through getRoot, which narrows the ViewBinding return type to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout amountInputContainer;

  @NonNull
  public final MaterialButton btnPay;

  /**
   * Visibility does not affect the lookup, so a card set GONE in the layout still binds; only
   * removing it from the layout makes bind throw.
   */
  @NonNull
  public final CardView cardSponsorInfo;

  @NonNull
  public final CardView cardSponsorThanksList;

  /**
   * The three dividers are typed plain View, so whatever widget carries these ids satisfies the
   * lookup without a cast risk.
   */
  @NonNull
  public final View divider0;

  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final EditText etAmount;

  /**
   * The img*, rb* and tv* fields come in three parallel sets, one per payment option: imgAlipay,
   * rbAlipay and tvAlipay belong together, as do the QRPay and WechatPay sets.
   */
  @NonNull
  public final ImageView imgAlipay;

  /**
   * imgClose is the only img* field typed ImageButton; the others are ImageView, and the layout
   * must match each declared type.
   */
  @NonNull
  public final ImageButton imgClose;

  @NonNull
  public final ImageView imgQRPay;

  @NonNull
  public final ImageView imgSponsorHelp;

  @NonNull
  public final ImageView imgSponsorThanksList;

  @NonNull
  public final ImageView imgSponsorTitleIcon;

  @NonNull
  public final ImageView imgWechatPay;

  @NonNull
  public final ImageView rbAlipay;

  @NonNull
  public final ImageView rbQRPay;

  @NonNull
  public final ImageView rbWechatPay;

  @NonNull
  public final LinearLayout rowSponsorThanksList;

  /**
   * Bound from the id title_container, the only id in this binding not written in camelCase;
   * renaming either side needs the other kept in step.
   */
  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final TextView tvAlipay;

  @NonNull
  public final TextView tvAmountLabel;

  @NonNull
  public final TextView tvPaymentMethod;

  @NonNull
  public final TextView tvQRPay;

  @NonNull
  public final TextView tvSponsorHistory;

  @NonNull
  public final TextView tvSponsorThanksListLabel;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWechatPay;

  /**
   * Private; every argument has already been checked non-null by bind, which is its only caller.
   */
  private DialogSponsorBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout amountInputContainer, @NonNull MaterialButton btnPay,
      @NonNull CardView cardSponsorInfo, @NonNull CardView cardSponsorThanksList,
      @NonNull View divider0, @NonNull View divider1, @NonNull View divider2,
      @NonNull EditText etAmount, @NonNull ImageView imgAlipay, @NonNull ImageButton imgClose,
      @NonNull ImageView imgQRPay, @NonNull ImageView imgSponsorHelp,
      @NonNull ImageView imgSponsorThanksList, @NonNull ImageView imgSponsorTitleIcon,
      @NonNull ImageView imgWechatPay, @NonNull ImageView rbAlipay, @NonNull ImageView rbQRPay,
      @NonNull ImageView rbWechatPay, @NonNull LinearLayout rowSponsorThanksList,
      @NonNull LinearLayout titleContainer, @NonNull TextView tvAlipay,
      @NonNull TextView tvAmountLabel, @NonNull TextView tvPaymentMethod, @NonNull TextView tvQRPay,
      @NonNull TextView tvSponsorHistory, @NonNull TextView tvSponsorThanksListLabel,
      @NonNull TextView tvTitle, @NonNull TextView tvWechatPay) {
    // Fields are final and assigned once, so a binding always refers to the views found when it
    // was created; reinflating needs a new binding.
    this.rootView = rootView;
    this.amountInputContainer = amountInputContainer;
    this.btnPay = btnPay;
    this.cardSponsorInfo = cardSponsorInfo;
    this.cardSponsorThanksList = cardSponsorThanksList;
    this.divider0 = divider0;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.etAmount = etAmount;
    this.imgAlipay = imgAlipay;
    this.imgClose = imgClose;
    this.imgQRPay = imgQRPay;
    this.imgSponsorHelp = imgSponsorHelp;
    this.imgSponsorThanksList = imgSponsorThanksList;
    this.imgSponsorTitleIcon = imgSponsorTitleIcon;
    this.imgWechatPay = imgWechatPay;
    this.rbAlipay = rbAlipay;
    this.rbQRPay = rbQRPay;
    this.rbWechatPay = rbWechatPay;
    this.rowSponsorThanksList = rowSponsorThanksList;
    this.titleContainer = titleContainer;
    this.tvAlipay = tvAlipay;
    this.tvAmountLabel = tvAmountLabel;
    this.tvPaymentMethod = tvPaymentMethod;
    this.tvQRPay = tvQRPay;
    this.tvSponsorHistory = tvSponsorHistory;
    this.tvSponsorThanksListLabel = tvSponsorThanksListLabel;
    this.tvTitle = tvTitle;
    this.tvWechatPay = tvWechatPay;
  }

  /**
   * Covariant override: ViewBinding declares View, this returns the same object typed as
   * ConstraintLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSponsorBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSponsorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated dialog root, not the parent; attachment
    // happens just below, so a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.dialog_sponsor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSponsorBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Each step records its id before searching; a null result breaks out with id still naming
    // that view, skipping every later lookup. Example: if only etAmount is missing, the first
    // seven checks pass, id is R.id.etAmount, and no image views are searched.
    missingId: {
      id = R.id.amountInputContainer;
      LinearLayout amountInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (amountInputContainer == null) {
        break missingId;
      }

      id = R.id.btnPay;
      // findChildViewById is generic, so the cast to MaterialButton happens at assignment; a view
      // of another class under this id throws ClassCastException instead of breaking out.
      MaterialButton btnPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = R.id.cardSponsorInfo;
      CardView cardSponsorInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardSponsorInfo == null) {
        break missingId;
      }

      id = R.id.cardSponsorThanksList;
      CardView cardSponsorThanksList = ViewBindings.findChildViewById(rootView, id);
      if (cardSponsorThanksList == null) {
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

      id = R.id.etAmount;
      EditText etAmount = ViewBindings.findChildViewById(rootView, id);
      if (etAmount == null) {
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

      id = R.id.imgQRPay;
      ImageView imgQRPay = ViewBindings.findChildViewById(rootView, id);
      if (imgQRPay == null) {
        break missingId;
      }

      id = R.id.imgSponsorHelp;
      ImageView imgSponsorHelp = ViewBindings.findChildViewById(rootView, id);
      if (imgSponsorHelp == null) {
        break missingId;
      }

      id = R.id.imgSponsorThanksList;
      ImageView imgSponsorThanksList = ViewBindings.findChildViewById(rootView, id);
      if (imgSponsorThanksList == null) {
        break missingId;
      }

      id = R.id.imgSponsorTitleIcon;
      ImageView imgSponsorTitleIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgSponsorTitleIcon == null) {
        break missingId;
      }

      id = R.id.imgWechatPay;
      ImageView imgWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (imgWechatPay == null) {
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

      id = R.id.rowSponsorThanksList;
      LinearLayout rowSponsorThanksList = ViewBindings.findChildViewById(rootView, id);
      if (rowSponsorThanksList == null) {
        break missingId;
      }

      id = R.id.title_container;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.tvAlipay;
      TextView tvAlipay = ViewBindings.findChildViewById(rootView, id);
      if (tvAlipay == null) {
        break missingId;
      }

      id = R.id.tvAmountLabel;
      TextView tvAmountLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAmountLabel == null) {
        break missingId;
      }

      id = R.id.tvPaymentMethod;
      TextView tvPaymentMethod = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentMethod == null) {
        break missingId;
      }

      id = R.id.tvQRPay;
      TextView tvQRPay = ViewBindings.findChildViewById(rootView, id);
      if (tvQRPay == null) {
        break missingId;
      }

      id = R.id.tvSponsorHistory;
      TextView tvSponsorHistory = ViewBindings.findChildViewById(rootView, id);
      if (tvSponsorHistory == null) {
        break missingId;
      }

      id = R.id.tvSponsorThanksListLabel;
      TextView tvSponsorThanksListLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSponsorThanksListLabel == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWechatPay;
      TextView tvWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (tvWechatPay == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, which is alphabetical by field name;
      // adding a view means updating the field, constructor and this call together. The root cast
      // requires a ConstraintLayout at the top of the layout.
      return new DialogSponsorBinding((ConstraintLayout) rootView, amountInputContainer, btnPay,
          cardSponsorInfo, cardSponsorThanksList, divider0, divider1, divider2, etAmount, imgAlipay,
          imgClose, imgQRPay, imgSponsorHelp, imgSponsorThanksList, imgSponsorTitleIcon,
          imgWechatPay, rbAlipay, rbQRPay, rbWechatPay, rowSponsorThanksList, titleContainer,
          tvAlipay, tvAmountLabel, tvPaymentMethod, tvQRPay, tvSponsorHistory,
          tvSponsorThanksListLabel, tvTitle, tvWechatPay);
    }
    // Resolves the int id to its package:type/entry name, such as
    // com.renvoro.timer:id/title_container, so the exception says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces here as a NullPointerException carrying that name rather than as a
    // null field later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
