/*
 * Holds typed references to every required child of the other-settings card layout so callers can
 * reach those views without looking them up again. The inflate method adds the layout's views into
 * a given parent and then passes that parent to bind. The bind method finds each child by id in a
 * fixed order and builds the holder only when every lookup succeeds. If any lookup fails, it
 * throws a NullPointerException naming the first missing id. Once built, the holder's fields never
 * change.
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

public final class LayoutOtherSettingsCardBinding implements ViewBinding {
  /**
   * The view passed to bind. After inflate, this is the caller's parent and not a view created by
   * inflation.
   */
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
   * Declared as a plain View, so the layout may use any view class for this id. The other fields
   * require the exact widget types shown.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final ImageView feedbackArrow;

  /**
   * Unlike the other item containers, this one is a FrameLayout. A layout change to another class
   * would fail at the cast in bind.
   */
  @NonNull
  public final FrameLayout feedbackContainer;

  @NonNull
  public final LinearLayout feedbackItem;

  @NonNull
  public final ImageView icOtherSettings;

  @NonNull
  public final LinearLayout infoCollectionItem;

  @NonNull
  public final LinearLayout infoSharingItem;

  @NonNull
  public final TextView otherSettingsTitle;

  @NonNull
  public final LinearLayout privacyItem;

  @NonNull
  public final TextView tvActivationStatus;

  @NonNull
  public final TextView tvActivationTime;

  @NonNull
  public final TextView tvBindDeviceId;

  @NonNull
  public final TextView tvDeviceId;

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
   * Private, so only bind creates instances. Because bind null-checks each view before calling
   * this, every field is non-null.
   */
  private LayoutOtherSettingsCardBinding(@NonNull View rootView, @NonNull ImageView aboutArrow,
      @NonNull LinearLayout aboutContainer, @NonNull LinearLayout aboutItem,
      @NonNull LinearLayout aboutRenvoroItem, @NonNull ImageView appInfoArrow,
      @NonNull LinearLayout appInfoContainer, @NonNull LinearLayout appInfoItem,
      @NonNull ImageView btnCopyAppInfo, @NonNull View divider, @NonNull ImageView feedbackArrow,
      @NonNull FrameLayout feedbackContainer, @NonNull LinearLayout feedbackItem,
      @NonNull ImageView icOtherSettings, @NonNull LinearLayout infoCollectionItem,
      @NonNull LinearLayout infoSharingItem, @NonNull TextView otherSettingsTitle,
      @NonNull LinearLayout privacyItem, @NonNull TextView tvActivationStatus,
      @NonNull TextView tvActivationTime, @NonNull TextView tvBindDeviceId,
      @NonNull TextView tvDeviceId, @NonNull TextView tvOrderNo, @NonNull TextView tvUsageCount,
      @NonNull TextView tvUsageTime, @NonNull TextView tvWebsiteSettings,
      @NonNull LinearLayout userAgreementItem) {
    this.rootView = rootView;
    this.aboutArrow = aboutArrow;
    this.aboutContainer = aboutContainer;
    this.aboutItem = aboutItem;
    this.aboutRenvoroItem = aboutRenvoroItem;
    this.appInfoArrow = appInfoArrow;
    this.appInfoContainer = appInfoContainer;
    this.appInfoItem = appInfoItem;
    this.btnCopyAppInfo = btnCopyAppInfo;
    this.divider = divider;
    this.feedbackArrow = feedbackArrow;
    this.feedbackContainer = feedbackContainer;
    this.feedbackItem = feedbackItem;
    this.icOtherSettings = icOtherSettings;
    this.infoCollectionItem = infoCollectionItem;
    this.infoSharingItem = infoSharingItem;
    this.otherSettingsTitle = otherSettingsTitle;
    this.privacyItem = privacyItem;
    this.tvActivationStatus = tvActivationStatus;
    this.tvActivationTime = tvActivationTime;
    this.tvBindDeviceId = tvBindDeviceId;
    this.tvDeviceId = tvDeviceId;
    this.tvOrderNo = tvOrderNo;
    this.tvUsageCount = tvUsageCount;
    this.tvUsageTime = tvUsageTime;
    this.tvWebsiteSettings = tvWebsiteSettings;
    this.userAgreementItem = userAgreementItem;
  }

  /**
   * Returns the view given to bind. For a holder made by inflate, that is the parent argument, so
   * removing the card means removing its children from that parent.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutOtherSettingsCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation does not stop a null at runtime. Checking here fails with the
    // message "parent" before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent and returns parent. The binding
    // then searches the whole parent, so a parent that already holds a view with one of these ids
    // could return that view instead.
    inflater.inflate(R.layout.layout_other_settings_card, parent);
    // Binding the parent rather than a separate root is what makes getRoot return the caller's
    // container.
    return bind(parent);
  }

  @NonNull
  public static LayoutOtherSettingsCardBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id kept for the error message.
    int id;
    missingId: {
      // The id is stored before each lookup so that, after a break, it still names the view that
      // was not found.
      id = R.id.about_arrow;
      // The result is cast to the declared type on assignment. If the layout gives this id a
      // different widget class, a ClassCastException is thrown here instead of the missing-view
      // error.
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

      id = R.id.divider;
      // Since the declared type is View, this lookup cannot fail on a type mismatch, only on
      // absence.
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
      // If this id is inflated as any class other than FrameLayout or a subclass of it, the cast
      // on assignment throws.
      FrameLayout feedbackContainer = ViewBindings.findChildViewById(rootView, id);
      if (feedbackContainer == null) {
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

      // The tv fields are all TextView lookups and follow the same pattern. They appear in
      // alphabetical order of id, which decides which one is reported when several are missing.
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

      id = R.id.tv_bind_device_id;
      TextView tvBindDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvBindDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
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

      // This is the last of the 26 lookups. For example, if both divider and user_agreement_item
      // are absent, the loop stops at divider and only that id is reported.
      id = R.id.user_agreement_item;
      LinearLayout userAgreementItem = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementItem == null) {
        break missingId;
      }

      // Reached only when all 26 lookups returned non-null, so the constructor never receives a
      // null view.
      return new LayoutOtherSettingsCardBinding(rootView, aboutArrow, aboutContainer, aboutItem,
          aboutRenvoroItem, appInfoArrow, appInfoContainer, appInfoItem, btnCopyAppInfo, divider,
          feedbackArrow, feedbackContainer, feedbackItem, icOtherSettings, infoCollectionItem,
          infoSharingItem, otherSettingsTitle, privacyItem, tvActivationStatus, tvActivationTime,
          tvBindDeviceId, tvDeviceId, tvOrderNo, tvUsageCount, tvUsageTime, tvWebsiteSettings,
          userAgreementItem);
    }
    // Turns the numeric id into its full resource name in package:type/entry form. For example, a
    // missing tv_order_no yields a name ending in ":id/tv_order_no". An id unknown to these
    // resources would make this call throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is used so a missing view fails the same way as the null parent check
    // in inflate. The message carries the resource name so the layout can be matched quickly.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
