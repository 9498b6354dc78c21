/*
 * Binds the inflated About screen layout to typed fields, so callers reach each view without
 * repeated lookups. inflate() turns R.layout.activity_about into a view tree, optionally adds it
 * to a parent, and then hands the root to bind(). bind() resolves every required child by id in
 * one fixed order and builds the binding only if all of them are found. The first absent id stops
 * the search and is reported in a NullPointerException. The root must be a LinearLayout, and it is
 * exposed both through getRoot() and as aboutPageContent.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.renvoro.timer.R;

public final class ActivityAboutBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot(); it is the same object that bind() stores in
   * aboutPageContent.
   */
  private final LinearLayout rootView;

  /**
   * Each public view field is set once in the private constructor, which only bind() calls. bind()
   * reaches that call only after every looked-up view was found, so none of the looked-up fields
   * is null.
   */
  public final TextView aboutCopyrightFooter;

  public final LinearLayout aboutHeroHeader;

  /**
   * Not looked up by id: bind() casts the root itself to LinearLayout, so this field and getRoot()
   * refer to one view.
   */
  public final LinearLayout aboutPageContent;

  public final ScrollView aboutScrollContent;

  public final LinearLayout activationTransferItem;

  public final TextView badgeNewSysNotice;

  public final TextView badgeNewUserGuarantee;

  public final LinearLayout batteryUsageItem;

  public final ImageButton btnBack;

  public final LinearLayout businessCoopItem;

  public final LinearLayout checkUpdateItem;

  public final LinearLayout contactServiceContent;

  public final ImageView contactServiceExpandArrow;

  public final LinearLayout contactServiceHeader;

  public final LinearLayout contactServiceItem;

  /**
   * The divider fields are typed as plain View, so callers get only the View API on them without a
   * cast.
   */
  public final View dividerActivationTransfer;

  public final View dividerCheckUpdate;

  public final View dividerContactService;

  public final View dividerContactServiceBottom;

  public final View dividerFaq;

  public final View dividerRateApp;

  public final View dividerRunLog;

  public final View dividerSpecialBenefits;

  public final View dividerSysNotice;

  public final View dividerUserGuarantee;

  public final LinearLayout emailBindItem;

  public final LinearLayout faqItem;

  public final LinearLayout featuresIntroItem;

  public final LinearLayout helpCenterItem;

  public final ImageView ivAppIcon;

  public final ShapeableImageView ivRenvoroAdmin;

  public final ImageView ivUpdateStatus;

  public final LinearLayout renvoroWebsiteItem;

  public final LinearLayout paymentExplanationItem;

  public final LinearLayout priceInfoItem;

  public final ImageView rateAppArrow;

  public final ImageView rateAppHelpIcon;

  public final LinearLayout rateAppItem;

  public final LinearLayout runLogItem;

  /**
   * Only CardView-typed field; the view under second_group_card must be a CardView or a subclass
   * for bind() to succeed.
   */
  public final CardView secondGroupCard;

  public final LinearLayout specialBenefitsItem;

  public final LinearLayout sysNoticeItem;

  public final TextView tvActivationTransferStatus;

  public final TextView tvBoundEmailStatus;

  public final TextView tvDeviceId;

  public final TextView tvEmailContact;

  public final TextView tvQqNumber;

  public final TextView tvRunLogCount;

  public final TextView tvUpdateAvailable;

  public final TextView tvVersion;

  public final LinearLayout userFeedbackItem;

  public final LinearLayout userGuaranteeItem;

  /**
   * Private, so instances come only from bind(), which passes the root first and then the views
   * after their null checks, in the same order as the fields.
   */
  private ActivityAboutBinding(LinearLayout rootView,
      TextView aboutCopyrightFooter, LinearLayout aboutHeroHeader,
      LinearLayout aboutPageContent, ScrollView aboutScrollContent,
      LinearLayout activationTransferItem, TextView badgeNewSysNotice,
      TextView badgeNewUserGuarantee, LinearLayout batteryUsageItem,
      ImageButton btnBack, LinearLayout businessCoopItem,
      LinearLayout checkUpdateItem, LinearLayout contactServiceContent,
      ImageView contactServiceExpandArrow, LinearLayout contactServiceHeader,
      LinearLayout contactServiceItem, View dividerActivationTransfer,
      View dividerCheckUpdate, View dividerContactService,
      View dividerContactServiceBottom, View dividerFaq,
      View dividerRateApp, View dividerRunLog,
      View dividerSpecialBenefits, View dividerSysNotice,
      View dividerUserGuarantee, LinearLayout emailBindItem,
      LinearLayout faqItem, LinearLayout featuresIntroItem,
      LinearLayout helpCenterItem, ImageView ivAppIcon,
      ShapeableImageView ivRenvoroAdmin, ImageView ivUpdateStatus,
      LinearLayout renvoroWebsiteItem, LinearLayout paymentExplanationItem,
      LinearLayout priceInfoItem, ImageView rateAppArrow,
      ImageView rateAppHelpIcon, LinearLayout rateAppItem,
      LinearLayout runLogItem, CardView secondGroupCard,
      LinearLayout specialBenefitsItem, LinearLayout sysNoticeItem,
      TextView tvActivationTransferStatus, TextView tvBoundEmailStatus,
      TextView tvDeviceId, TextView tvEmailContact, TextView tvQqNumber,
      TextView tvRunLogCount, TextView tvUpdateAvailable,
      TextView tvVersion, LinearLayout userFeedbackItem,
      LinearLayout userGuaranteeItem) {
    this.rootView = rootView;
    this.aboutCopyrightFooter = aboutCopyrightFooter;
    this.aboutHeroHeader = aboutHeroHeader;
    this.aboutPageContent = aboutPageContent;
    this.aboutScrollContent = aboutScrollContent;
    this.activationTransferItem = activationTransferItem;
    this.badgeNewSysNotice = badgeNewSysNotice;
    this.badgeNewUserGuarantee = badgeNewUserGuarantee;
    this.batteryUsageItem = batteryUsageItem;
    this.btnBack = btnBack;
    this.businessCoopItem = businessCoopItem;
    this.checkUpdateItem = checkUpdateItem;
    this.contactServiceContent = contactServiceContent;
    this.contactServiceExpandArrow = contactServiceExpandArrow;
    this.contactServiceHeader = contactServiceHeader;
    this.contactServiceItem = contactServiceItem;
    this.dividerActivationTransfer = dividerActivationTransfer;
    this.dividerCheckUpdate = dividerCheckUpdate;
    this.dividerContactService = dividerContactService;
    this.dividerContactServiceBottom = dividerContactServiceBottom;
    this.dividerFaq = dividerFaq;
    this.dividerRateApp = dividerRateApp;
    this.dividerRunLog = dividerRunLog;
    this.dividerSpecialBenefits = dividerSpecialBenefits;
    this.dividerSysNotice = dividerSysNotice;
    this.dividerUserGuarantee = dividerUserGuarantee;
    this.emailBindItem = emailBindItem;
    this.faqItem = faqItem;
    this.featuresIntroItem = featuresIntroItem;
    this.helpCenterItem = helpCenterItem;
    this.ivAppIcon = ivAppIcon;
    this.ivRenvoroAdmin = ivRenvoroAdmin;
    this.ivUpdateStatus = ivUpdateStatus;
    this.renvoroWebsiteItem = renvoroWebsiteItem;
    this.paymentExplanationItem = paymentExplanationItem;
    this.priceInfoItem = priceInfoItem;
    this.rateAppArrow = rateAppArrow;
    this.rateAppHelpIcon = rateAppHelpIcon;
    this.rateAppItem = rateAppItem;
    this.runLogItem = runLogItem;
    this.secondGroupCard = secondGroupCard;
    this.specialBenefitsItem = specialBenefitsItem;
    this.sysNoticeItem = sysNoticeItem;
    this.tvActivationTransferStatus = tvActivationTransferStatus;
    this.tvBoundEmailStatus = tvBoundEmailStatus;
    this.tvDeviceId = tvDeviceId;
    this.tvEmailContact = tvEmailContact;
    this.tvQqNumber = tvQqNumber;
    this.tvRunLogCount = tvRunLogCount;
    this.tvUpdateAvailable = tvUpdateAvailable;
    this.tvVersion = tvVersion;
    this.userFeedbackItem = userFeedbackItem;
    this.userGuaranteeItem = userGuaranteeItem;
  }

  /**
   * Returns the root with its concrete LinearLayout type, which saves callers a cast when they
   * need it as a LinearLayout.
   */
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form for use without a container: passes a null parent and attachToParent false,
   * so the inflated root gets no layout params from a parent.
   */
  public static ActivityAboutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates activity_about and binds it. When attachToParent is true, parent must be non-null,
   * because addView is called on it.
   */
  public static ActivityAboutBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the returned view is the layout root rather than
    // the parent. A non-null parent still supplies layout params, and attaching is done by the
    // explicit addView below.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      // Added only after inflation; bind() then runs on the layout root whether or not it was
      // attached.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds a binding for a view tree that was already inflated from activity_about. rootView must
   * be that layout's root LinearLayout: a root of any other kind makes bind() throw, and so does
   * any missing child id.
   */
  public static ActivityAboutBinding bind(View rootView) {
    // Holds the id of the lookup in progress. It is declared outside the labeled block so that the
    // error path after the block can still name the id that failed.
    int id;
    // Labeled block used as a single failure exit: each null check breaks out of it, skips the
    // return, and falls through to the exception below. Only a run in which every lookup succeeds
    // leaves through the return.
    missingId: {
      // Each step stores the id before its lookup, so if the view is absent, id already names it
      // when the block is left.
      id = R.id.about_copyright_footer;
      // The result is cast to the declared local type, so a view of another class under this id
      // throws ClassCastException here instead of returning null.
      TextView aboutCopyrightFooter = ViewBindings.findChildViewById(rootView, id);
      if (aboutCopyrightFooter == null) {
        break missingId;
      }

      // Lookups search the descendants of the root's children, so views nested inside the scroll
      // content or cards still resolve.
      id = R.id.about_hero_header;
      LinearLayout aboutHeroHeader = ViewBindings.findChildViewById(rootView, id);
      if (aboutHeroHeader == null) {
        break missingId;
      }

      // The root is taken as the page content by a cast instead of a lookup, so the null checks do
      // not cover it. This is also where a root group that is not a LinearLayout throws
      // ClassCastException, once the first two lookups have passed.
      LinearLayout aboutPageContent = (LinearLayout) rootView;

      // If about_scroll_content is absent, the break below leaves id equal to
      // R.id.about_scroll_content, and the thrown message ends with that resource's name.
      id = R.id.about_scroll_content;
      ScrollView aboutScrollContent = ViewBindings.findChildViewById(rootView, id);
      if (aboutScrollContent == null) {
        break missingId;
      }

      id = R.id.activation_transfer_item;
      LinearLayout activationTransferItem = ViewBindings.findChildViewById(rootView, id);
      if (activationTransferItem == null) {
        break missingId;
      }

      id = R.id.badge_new_sys_notice;
      TextView badgeNewSysNotice = ViewBindings.findChildViewById(rootView, id);
      if (badgeNewSysNotice == null) {
        break missingId;
      }

      id = R.id.badge_new_user_guarantee;
      TextView badgeNewUserGuarantee = ViewBindings.findChildViewById(rootView, id);
      if (badgeNewUserGuarantee == null) {
        break missingId;
      }

      id = R.id.battery_usage_item;
      LinearLayout batteryUsageItem = ViewBindings.findChildViewById(rootView, id);
      if (batteryUsageItem == null) {
        break missingId;
      }

      // Lookups run in the order written. If both btn_back and tv_version are absent, only
      // btn_back is reported, because the block is left at the first null.
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.business_coop_item;
      LinearLayout businessCoopItem = ViewBindings.findChildViewById(rootView, id);
      if (businessCoopItem == null) {
        break missingId;
      }

      id = R.id.check_update_item;
      LinearLayout checkUpdateItem = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateItem == null) {
        break missingId;
      }

      id = R.id.contact_service_content;
      LinearLayout contactServiceContent = ViewBindings.findChildViewById(rootView, id);
      if (contactServiceContent == null) {
        break missingId;
      }

      id = R.id.contact_service_expand_arrow;
      ImageView contactServiceExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (contactServiceExpandArrow == null) {
        break missingId;
      }

      id = R.id.contact_service_header;
      LinearLayout contactServiceHeader = ViewBindings.findChildViewById(rootView, id);
      if (contactServiceHeader == null) {
        break missingId;
      }

      id = R.id.contact_service_item;
      LinearLayout contactServiceItem = ViewBindings.findChildViewById(rootView, id);
      if (contactServiceItem == null) {
        break missingId;
      }

      // Dividers are read as plain View, so any view class is accepted under these ids and only
      // their absence fails.
      id = R.id.divider_activation_transfer;
      View dividerActivationTransfer = ViewBindings.findChildViewById(rootView, id);
      if (dividerActivationTransfer == null) {
        break missingId;
      }

      id = R.id.divider_check_update;
      View dividerCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (dividerCheckUpdate == null) {
        break missingId;
      }

      id = R.id.divider_contact_service;
      View dividerContactService = ViewBindings.findChildViewById(rootView, id);
      if (dividerContactService == null) {
        break missingId;
      }

      id = R.id.divider_contact_service_bottom;
      View dividerContactServiceBottom = ViewBindings.findChildViewById(rootView, id);
      if (dividerContactServiceBottom == null) {
        break missingId;
      }

      id = R.id.divider_faq;
      View dividerFaq = ViewBindings.findChildViewById(rootView, id);
      if (dividerFaq == null) {
        break missingId;
      }

      id = R.id.divider_rate_app;
      View dividerRateApp = ViewBindings.findChildViewById(rootView, id);
      if (dividerRateApp == null) {
        break missingId;
      }

      id = R.id.divider_run_log;
      View dividerRunLog = ViewBindings.findChildViewById(rootView, id);
      if (dividerRunLog == null) {
        break missingId;
      }

      id = R.id.divider_special_benefits;
      View dividerSpecialBenefits = ViewBindings.findChildViewById(rootView, id);
      if (dividerSpecialBenefits == null) {
        break missingId;
      }

      id = R.id.divider_sys_notice;
      View dividerSysNotice = ViewBindings.findChildViewById(rootView, id);
      if (dividerSysNotice == null) {
        break missingId;
      }

      id = R.id.divider_user_guarantee;
      View dividerUserGuarantee = ViewBindings.findChildViewById(rootView, id);
      if (dividerUserGuarantee == null) {
        break missingId;
      }

      id = R.id.email_bind_item;
      LinearLayout emailBindItem = ViewBindings.findChildViewById(rootView, id);
      if (emailBindItem == null) {
        break missingId;
      }

      id = R.id.faq_item;
      LinearLayout faqItem = ViewBindings.findChildViewById(rootView, id);
      if (faqItem == null) {
        break missingId;
      }

      id = R.id.features_intro_item;
      LinearLayout featuresIntroItem = ViewBindings.findChildViewById(rootView, id);
      if (featuresIntroItem == null) {
        break missingId;
      }

      id = R.id.help_center_item;
      LinearLayout helpCenterItem = ViewBindings.findChildViewById(rootView, id);
      if (helpCenterItem == null) {
        break missingId;
      }

      id = R.id.iv_app_icon;
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      // The variable type decides the cast, so the view under iv_renvoro_admin must be a
      // ShapeableImageView or a subclass of it.
      id = R.id.iv_renvoro_admin;
      ShapeableImageView ivRenvoroAdmin = ViewBindings.findChildViewById(rootView, id);
      if (ivRenvoroAdmin == null) {
        break missingId;
      }

      id = R.id.iv_update_status;
      ImageView ivUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivUpdateStatus == null) {
        break missingId;
      }

      id = R.id.renvoro_website_item;
      LinearLayout renvoroWebsiteItem = ViewBindings.findChildViewById(rootView, id);
      if (renvoroWebsiteItem == null) {
        break missingId;
      }

      id = R.id.payment_explanation_item;
      LinearLayout paymentExplanationItem = ViewBindings.findChildViewById(rootView, id);
      if (paymentExplanationItem == null) {
        break missingId;
      }

      id = R.id.price_info_item;
      LinearLayout priceInfoItem = ViewBindings.findChildViewById(rootView, id);
      if (priceInfoItem == null) {
        break missingId;
      }

      id = R.id.rate_app_arrow;
      ImageView rateAppArrow = ViewBindings.findChildViewById(rootView, id);
      if (rateAppArrow == null) {
        break missingId;
      }

      id = R.id.rate_app_help_icon;
      ImageView rateAppHelpIcon = ViewBindings.findChildViewById(rootView, id);
      if (rateAppHelpIcon == null) {
        break missingId;
      }

      id = R.id.rate_app_item;
      LinearLayout rateAppItem = ViewBindings.findChildViewById(rootView, id);
      if (rateAppItem == null) {
        break missingId;
      }

      id = R.id.run_log_item;
      LinearLayout runLogItem = ViewBindings.findChildViewById(rootView, id);
      if (runLogItem == null) {
        break missingId;
      }

      id = R.id.second_group_card;
      CardView secondGroupCard = ViewBindings.findChildViewById(rootView, id);
      if (secondGroupCard == null) {
        break missingId;
      }

      id = R.id.special_benefits_item;
      LinearLayout specialBenefitsItem = ViewBindings.findChildViewById(rootView, id);
      if (specialBenefitsItem == null) {
        break missingId;
      }

      id = R.id.sys_notice_item;
      LinearLayout sysNoticeItem = ViewBindings.findChildViewById(rootView, id);
      if (sysNoticeItem == null) {
        break missingId;
      }

      id = R.id.tv_activation_transfer_status;
      TextView tvActivationTransferStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationTransferStatus == null) {
        break missingId;
      }

      id = R.id.tv_bound_email_status;
      TextView tvBoundEmailStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBoundEmailStatus == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_email_contact;
      TextView tvEmailContact = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailContact == null) {
        break missingId;
      }

      id = R.id.tv_qq_number;
      TextView tvQqNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvQqNumber == null) {
        break missingId;
      }

      id = R.id.tv_run_log_count;
      TextView tvRunLogCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRunLogCount == null) {
        break missingId;
      }

      id = R.id.tv_update_available;
      TextView tvUpdateAvailable = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateAvailable == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.user_feedback_item;
      LinearLayout userFeedbackItem = ViewBindings.findChildViewById(rootView, id);
      if (userFeedbackItem == null) {
        break missingId;
      }

      // Last required lookup. Reaching the return below means every id from about_copyright_footer
      // through user_guarantee_item was found.
      id = R.id.user_guarantee_item;
      LinearLayout userGuaranteeItem = ViewBindings.findChildViewById(rootView, id);
      if (userGuaranteeItem == null) {
        break missingId;
      }

      // The root is passed as rootView and again, already cast, as aboutPageContent. Arguments
      // must stay in the constructor's parameter order: many share a type, so a swap would still
      // compile but bind the wrong views.
      return new ActivityAboutBinding((LinearLayout) rootView, aboutCopyrightFooter,
          aboutHeroHeader, aboutPageContent, aboutScrollContent, activationTransferItem,
          badgeNewSysNotice, badgeNewUserGuarantee, batteryUsageItem, btnBack, businessCoopItem,
          checkUpdateItem, contactServiceContent, contactServiceExpandArrow, contactServiceHeader,
          contactServiceItem, dividerActivationTransfer, dividerCheckUpdate, dividerContactService,
          dividerContactServiceBottom, dividerFaq, dividerRateApp, dividerRunLog,
          dividerSpecialBenefits, dividerSysNotice, dividerUserGuarantee, emailBindItem, faqItem,
          featuresIntroItem, helpCenterItem, ivAppIcon, ivRenvoroAdmin, ivUpdateStatus,
          renvoroWebsiteItem, paymentExplanationItem, priceInfoItem, rateAppArrow,
          rateAppHelpIcon, rateAppItem, runLogItem, secondGroupCard, specialBenefitsItem,
          sysNoticeItem, tvActivationTransferStatus, tvBoundEmailStatus, tvDeviceId,
          tvEmailContact, tvQqNumber, tvRunLogCount, tvUpdateAvailable, tvVersion, userFeedbackItem,
          userGuaranteeItem);
    }
    // Reached only through a break, so id still holds the id of the failed lookup. getResourceName
    // turns it into a readable name of the form package:id/entry, such as package:id/tv_version
    // when tv_version was the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is never returned as null, so callers get either a full binding or this
    // exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
