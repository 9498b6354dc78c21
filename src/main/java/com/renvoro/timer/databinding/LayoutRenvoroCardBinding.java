/*
 * Gives screen code typed references to the thirty-nine child views of a large card (rows, arrows,
 * icon buttons and text labels), so it can set texts and listeners directly. inflate attaches the
 * layout's views to a caller's container and then binds that container. bind can also be called on
 * any view that already holds these children. bind looks up every id in alphabetical order and
 * returns a binding only if every lookup succeeds. The first miss stops the search and throws an
 * exception naming that id.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class LayoutRenvoroCardBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView aboutArrow;

  @NonNull
  public final LinearLayout aboutContainer;

  @NonNull
  public final LinearLayout aboutItem;

  @NonNull
  public final LinearLayout aboutRenvoroItem;

  @NonNull
  public final ImageView appInfoArrow;

  @NonNull
  public final LinearLayout appInfoContainer;

  @NonNull
  public final LinearLayout appInfoItem;

  @NonNull
  public final ImageView btnCopyAppInfo;

  /**
   * A TextView, unlike the ImageView-typed btn fields. The layout's view under btn_play_video must
   * be a TextView or a subclass, or bind throws.
   */
  @NonNull
  public final TextView btnPlayVideo;

  @NonNull
  public final ImageView btnToggleDeviceId;

  @NonNull
  public final ImageView btnToggleOrderNo;

  /**
   * Typed as a plain View, so bind accepts a view of any class under the divider id.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final ImageView feedbackArrow;

  /**
   * The only FrameLayout field. A view of another class under feedback_container makes bind throw
   * ClassCastException.
   */
  @NonNull
  public final FrameLayout feedbackContainer;

  @NonNull
  public final ImageView feedbackIcon;

  @NonNull
  public final LinearLayout feedbackItem;

  @NonNull
  public final ImageView icOtherSettings;

  @NonNull
  public final LinearLayout infoCollectionItem;

  @NonNull
  public final LinearLayout infoSharingItem;

  @NonNull
  public final LinearLayout llBindEmail;

  @NonNull
  public final TextView otherSettingsTitle;

  @NonNull
  public final LinearLayout privacyItem;

  @NonNull
  public final LinearLayout sponsorItem;

  @NonNull
  public final TextView tvActivationMethod;

  @NonNull
  public final TextView tvActivationNote;

  @NonNull
  public final TextView tvActivationStatus;

  @NonNull
  public final TextView tvActivationTime;

  @NonNull
  public final TextView tvActivationTransferMore;

  @NonNull
  public final TextView tvActivationTransferTip;

  @NonNull
  public final TextView tvBindDeviceId;

  @NonNull
  public final TextView tvBindEmail;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvDeviceIdLabel;

  @NonNull
  public final TextView tvFirstInstallTime;

  @NonNull
  public final TextView tvOrderNo;

  @NonNull
  public final TextView tvUsageCount;

  @NonNull
  public final TextView tvUsageTime;

  @NonNull
  public final TextView tvWebsiteSettings;

  @NonNull
  public final LinearLayout userAgreementItem;

  /**
   * Private, so instances come only from bind, which passes only non-null views. Many neighbouring
   * parameters share a type, so a swap in the call inside bind would still compile but wire the
   * wrong views. Keep this order and that call in step.
   */
  private LayoutRenvoroCardBinding(@NonNull View rootView, @NonNull ImageView aboutArrow,
      @NonNull LinearLayout aboutContainer, @NonNull LinearLayout aboutItem,
      @NonNull LinearLayout aboutRenvoroItem, @NonNull ImageView appInfoArrow,
      @NonNull LinearLayout appInfoContainer, @NonNull LinearLayout appInfoItem,
      @NonNull ImageView btnCopyAppInfo, @NonNull TextView btnPlayVideo,
      @NonNull ImageView btnToggleDeviceId, @NonNull ImageView btnToggleOrderNo,
      @NonNull View divider, @NonNull ImageView feedbackArrow,
      @NonNull FrameLayout feedbackContainer, @NonNull ImageView feedbackIcon,
      @NonNull LinearLayout feedbackItem, @NonNull ImageView icOtherSettings,
      @NonNull LinearLayout infoCollectionItem, @NonNull LinearLayout infoSharingItem,
      @NonNull LinearLayout llBindEmail, @NonNull TextView otherSettingsTitle,
      @NonNull LinearLayout privacyItem, @NonNull LinearLayout sponsorItem,
      @NonNull TextView tvActivationMethod, @NonNull TextView tvActivationNote,
      @NonNull TextView tvActivationStatus, @NonNull TextView tvActivationTime,
      @NonNull TextView tvActivationTransferMore, @NonNull TextView tvActivationTransferTip,
      @NonNull TextView tvBindDeviceId, @NonNull TextView tvBindEmail, @NonNull TextView tvDeviceId,
      @NonNull TextView tvDeviceIdLabel, @NonNull TextView tvFirstInstallTime,
      @NonNull TextView tvOrderNo, @NonNull TextView tvUsageCount, @NonNull TextView tvUsageTime,
      @NonNull TextView tvWebsiteSettings, @NonNull LinearLayout userAgreementItem) {
    this.rootView = rootView;
    this.aboutArrow = aboutArrow;
    this.aboutContainer = aboutContainer;
    this.aboutItem = aboutItem;
    this.aboutRenvoroItem = aboutRenvoroItem;
    this.appInfoArrow = appInfoArrow;
    this.appInfoContainer = appInfoContainer;
    this.appInfoItem = appInfoItem;
    this.btnCopyAppInfo = btnCopyAppInfo;
    this.btnPlayVideo = btnPlayVideo;
    this.btnToggleDeviceId = btnToggleDeviceId;
    this.btnToggleOrderNo = btnToggleOrderNo;
    this.divider = divider;
    this.feedbackArrow = feedbackArrow;
    this.feedbackContainer = feedbackContainer;
    this.feedbackIcon = feedbackIcon;
    this.feedbackItem = feedbackItem;
    this.icOtherSettings = icOtherSettings;
    this.infoCollectionItem = infoCollectionItem;
    this.infoSharingItem = infoSharingItem;
    this.llBindEmail = llBindEmail;
    this.otherSettingsTitle = otherSettingsTitle;
    this.privacyItem = privacyItem;
    this.sponsorItem = sponsorItem;
    this.tvActivationMethod = tvActivationMethod;
    this.tvActivationNote = tvActivationNote;
    this.tvActivationStatus = tvActivationStatus;
    this.tvActivationTime = tvActivationTime;
    this.tvActivationTransferMore = tvActivationTransferMore;
    this.tvActivationTransferTip = tvActivationTransferTip;
    this.tvBindDeviceId = tvBindDeviceId;
    this.tvBindEmail = tvBindEmail;
    this.tvDeviceId = tvDeviceId;
    this.tvDeviceIdLabel = tvDeviceIdLabel;
    this.tvFirstInstallTime = tvFirstInstallTime;
    this.tvOrderNo = tvOrderNo;
    this.tvUsageCount = tvUsageCount;
    this.tvUsageTime = tvUsageTime;
    this.tvWebsiteSettings = tvWebsiteSettings;
    this.userAgreementItem = userAgreementItem;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRenvoroCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The annotation does not stop a null at runtime. This check makes the failure immediate, with
    // the parameter name as its message, before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent as its children. Its return
    // value is not needed, because binding works from parent.
    inflater.inflate(R.layout.layout_renvoro_card, parent);
    // Binds the container itself, so every lookup searches all of parent's children. That includes
    // any views parent held before this call, which could share an id with the card's views.
    return bind(parent);
  }

  @NonNull
  public static LayoutRenvoroCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null result breaks out of this block with id still set to the id just searched for, so the
    // code after the block reports exactly the first missing view. For example, if the first
    // eleven lookups succeed and the divider id is absent, the message names divider and the later
    // twenty-seven ids are never tried.
    missingId: {
      id = R.id.about_arrow;
      // findChildViewById returns a generic type, so this assignment inserts a cast to ImageView.
      // A view of another class under about_arrow throws ClassCastException here rather than
      // taking the missing-id path.
      ImageView aboutArrow = ViewBindings.findChildViewById(rootView, id);
      if (aboutArrow == null) {
        break missingId;
      }

      id = R.id.about_container;
      LinearLayout aboutContainer = ViewBindings.findChildViewById(rootView, id);
      if (aboutContainer == null) {
        break missingId;
      }

      id = R.id.about_item;
      LinearLayout aboutItem = ViewBindings.findChildViewById(rootView, id);
      if (aboutItem == null) {
        break missingId;
      }

      id = R.id.about_renvoro_item;
      LinearLayout aboutRenvoroItem = ViewBindings.findChildViewById(rootView, id);
      if (aboutRenvoroItem == null) {
        break missingId;
      }

      id = R.id.app_info_arrow;
      ImageView appInfoArrow = ViewBindings.findChildViewById(rootView, id);
      if (appInfoArrow == null) {
        break missingId;
      }

      id = R.id.app_info_container;
      LinearLayout appInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (appInfoContainer == null) {
        break missingId;
      }

      id = R.id.app_info_item;
      LinearLayout appInfoItem = ViewBindings.findChildViewById(rootView, id);
      if (appInfoItem == null) {
        break missingId;
      }

      id = R.id.btn_copy_app_info;
      ImageView btnCopyAppInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyAppInfo == null) {
        break missingId;
      }

      id = R.id.btn_play_video;
      // The assignment requires a TextView here. The matching field type and constructor parameter
      // must change together with this line.
      TextView btnPlayVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayVideo == null) {
        break missingId;
      }

      id = R.id.btn_toggle_device_id;
      ImageView btnToggleDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleDeviceId == null) {
        break missingId;
      }

      id = R.id.btn_toggle_order_no;
      ImageView btnToggleOrderNo = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleOrderNo == null) {
        break missingId;
      }

      id = R.id.divider;
      // No narrowing cast beyond View, so this lookup fails only when the id is absent.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.feedback_arrow;
      ImageView feedbackArrow = ViewBindings.findChildViewById(rootView, id);
      if (feedbackArrow == null) {
        break missingId;
      }

      id = R.id.feedback_container;
      // Cast to FrameLayout on assignment. A view of another class under feedback_container stops
      // bind with ClassCastException.
      FrameLayout feedbackContainer = ViewBindings.findChildViewById(rootView, id);
      if (feedbackContainer == null) {
        break missingId;
      }

      id = R.id.feedback_icon;
      ImageView feedbackIcon = ViewBindings.findChildViewById(rootView, id);
      if (feedbackIcon == null) {
        break missingId;
      }

      id = R.id.feedback_item;
      LinearLayout feedbackItem = ViewBindings.findChildViewById(rootView, id);
      if (feedbackItem == null) {
        break missingId;
      }

      id = R.id.ic_other_settings;
      ImageView icOtherSettings = ViewBindings.findChildViewById(rootView, id);
      if (icOtherSettings == null) {
        break missingId;
      }

      id = R.id.info_collection_item;
      LinearLayout infoCollectionItem = ViewBindings.findChildViewById(rootView, id);
      if (infoCollectionItem == null) {
        break missingId;
      }

      id = R.id.info_sharing_item;
      LinearLayout infoSharingItem = ViewBindings.findChildViewById(rootView, id);
      if (infoSharingItem == null) {
        break missingId;
      }

      id = R.id.ll_bind_email;
      LinearLayout llBindEmail = ViewBindings.findChildViewById(rootView, id);
      if (llBindEmail == null) {
        break missingId;
      }

      id = R.id.other_settings_title;
      TextView otherSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (otherSettingsTitle == null) {
        break missingId;
      }

      id = R.id.privacy_item;
      LinearLayout privacyItem = ViewBindings.findChildViewById(rootView, id);
      if (privacyItem == null) {
        break missingId;
      }

      id = R.id.sponsor_item;
      LinearLayout sponsorItem = ViewBindings.findChildViewById(rootView, id);
      if (sponsorItem == null) {
        break missingId;
      }

      // The tv_ lookups run in the same alphabetical order as the rest. Inserting a new id out of
      // order only changes which id an error reports when several are missing.
      id = R.id.tv_activation_method;
      TextView tvActivationMethod = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationMethod == null) {
        break missingId;
      }

      id = R.id.tv_activation_note;
      TextView tvActivationNote = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationNote == null) {
        break missingId;
      }

      id = R.id.tv_activation_status;
      TextView tvActivationStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationStatus == null) {
        break missingId;
      }

      id = R.id.tv_activation_time;
      TextView tvActivationTime = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationTime == null) {
        break missingId;
      }

      id = R.id.tv_activation_transfer_more;
      TextView tvActivationTransferMore = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationTransferMore == null) {
        break missingId;
      }

      id = R.id.tv_activation_transfer_tip;
      TextView tvActivationTransferTip = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationTransferTip == null) {
        break missingId;
      }

      id = R.id.tv_bind_device_id;
      TextView tvBindDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvBindDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_bind_email;
      TextView tvBindEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvBindEmail == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_device_id_label;
      TextView tvDeviceIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceIdLabel == null) {
        break missingId;
      }

      id = R.id.tv_first_install_time;
      TextView tvFirstInstallTime = ViewBindings.findChildViewById(rootView, id);
      if (tvFirstInstallTime == null) {
        break missingId;
      }

      id = R.id.tv_order_no;
      TextView tvOrderNo = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderNo == null) {
        break missingId;
      }

      id = R.id.tv_usage_count;
      TextView tvUsageCount = ViewBindings.findChildViewById(rootView, id);
      if (tvUsageCount == null) {
        break missingId;
      }

      id = R.id.tv_usage_time;
      TextView tvUsageTime = ViewBindings.findChildViewById(rootView, id);
      if (tvUsageTime == null) {
        break missingId;
      }

      id = R.id.tv_website_settings;
      TextView tvWebsiteSettings = ViewBindings.findChildViewById(rootView, id);
      if (tvWebsiteSettings == null) {
        break missingId;
      }

      // Last lookup. Passing it means all thirty-nine views were found and cast to their field
      // types.
      id = R.id.user_agreement_item;
      LinearLayout userAgreementItem = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementItem == null) {
        break missingId;
      }

      // rootView is passed without a cast, matching the View-typed root field, so any view class
      // can serve as the root. The arguments follow the constructor's parameter order one for one.
      return new LayoutRenvoroCardBinding(rootView, aboutArrow, aboutContainer, aboutItem,
          aboutRenvoroItem, appInfoArrow, appInfoContainer, appInfoItem, btnCopyAppInfo,
          btnPlayVideo, btnToggleDeviceId, btnToggleOrderNo, divider, feedbackArrow,
          feedbackContainer, feedbackIcon, feedbackItem, icOtherSettings, infoCollectionItem,
          infoSharingItem, llBindEmail, otherSettingsTitle, privacyItem, sponsorItem,
          tvActivationMethod, tvActivationNote, tvActivationStatus, tvActivationTime,
          tvActivationTransferMore, tvActivationTransferTip, tvBindDeviceId, tvBindEmail,
          tvDeviceId, tvDeviceIdLabel, tvFirstInstallTime, tvOrderNo, tvUsageCount, tvUsageTime,
          tvWebsiteSettings, userAgreementItem);
    }
    // Reached only through a break. getResourceName turns the int id into its full
    // package:type/name form, so a missing divider is reported by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
