/*
 * Binds the usage card layout, which is inflated straight into a caller-supplied parent rather
 * than built as a standalone tree. inflate attaches the layout's views to parent and then binds
 * parent itself, so the binding's root is the container, not a view from this layout. bind looks
 * up twelve child views by ID in a fixed order. It fails with a NullPointerException naming the
 * first view not found.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

/**
 * {@link ViewBinding} for {@code layout_usage_card.xml}.
 *
 * It provides type-safe access to views defined in this layout.
 */
public final class LayoutUsageCardBinding implements ViewBinding {
  /**
   * Typed as a plain View because the root is whatever container was passed to bind, such as the
   * parent given to inflate.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton backgroundButton;

  @NonNull
  public final ImageView icUsage;

  @NonNull
  public final ImageView leftDecorationGif;

  @NonNull
  public final LinearLayout nextTimeBox;

  @NonNull
  public final TextView nextTimeTitleText;

  @NonNull
  public final TextView nextTimeValueText;

  @NonNull
  public final TextView privacyHintText;

  @NonNull
  public final ImageView rightDecorationGif;

  @NonNull
  public final MaterialButton speakButton;

  @NonNull
  public final TextView tvAlarmHistory;

  /**
   * Found by ID like any other descendant, because the binding root is the container passed in
   * rather than this layout element.
   */
  @NonNull
  public final ConstraintLayout usageCardRoot;

  @NonNull
  public final View usageDivider;

  /**
   * Called only from bind, once all twelve lookups have returned non-null views.
   */
  private LayoutUsageCardBinding(@NonNull View rootView,
      @NonNull MaterialButton backgroundButton, @NonNull ImageView icUsage,
      @NonNull ImageView leftDecorationGif, @NonNull LinearLayout nextTimeBox,
      @NonNull TextView nextTimeTitleText, @NonNull TextView nextTimeValueText,
      @NonNull TextView privacyHintText, @NonNull ImageView rightDecorationGif,
      @NonNull MaterialButton speakButton, @NonNull TextView tvAlarmHistory,
      @NonNull ConstraintLayout usageCardRoot, @NonNull View usageDivider) {
    this.rootView = rootView;
    this.backgroundButton = backgroundButton;
    this.icUsage = icUsage;
    this.leftDecorationGif = leftDecorationGif;
    this.nextTimeBox = nextTimeBox;
    this.nextTimeTitleText = nextTimeTitleText;
    this.nextTimeValueText = nextTimeValueText;
    this.privacyHintText = privacyHintText;
    this.rightDecorationGif = rightDecorationGif;
    this.speakButton = speakButton;
    this.tvAlarmHistory = tvAlarmHistory;
    this.usageCardRoot = usageCardRoot;
    this.usageDivider = usageDivider;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * This class has no overload without a parent: its views can only be inflated into an existing
   * container.
   */
  @NonNull
  public static LayoutUsageCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent by name before inflation starts; the @NonNull annotation alone does
    // not enforce this at runtime.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so no addView call follows.
    // bind then searches parent, which now holds those views.
    inflater.inflate(R.layout.layout_usage_card, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutUsageCardBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching. When a break exits the block, id names the first
    // missing view, and the views after it are never looked up.
    missingId: {
      id = R.id.background_button;
      MaterialButton backgroundButton = ViewBindings.findChildViewById(rootView, id);
      if (backgroundButton == null) {
        break missingId;
      }

      id = R.id.ic_usage;
      ImageView icUsage = ViewBindings.findChildViewById(rootView, id);
      if (icUsage == null) {
        break missingId;
      }

      id = R.id.left_decoration_gif;
      ImageView leftDecorationGif = ViewBindings.findChildViewById(rootView, id);
      if (leftDecorationGif == null) {
        break missingId;
      }

      id = R.id.next_time_box;
      LinearLayout nextTimeBox = ViewBindings.findChildViewById(rootView, id);
      if (nextTimeBox == null) {
        break missingId;
      }

      id = R.id.next_time_title_text;
      TextView nextTimeTitleText = ViewBindings.findChildViewById(rootView, id);
      if (nextTimeTitleText == null) {
        break missingId;
      }

      id = R.id.next_time_value_text;
      TextView nextTimeValueText = ViewBindings.findChildViewById(rootView, id);
      if (nextTimeValueText == null) {
        break missingId;
      }

      id = R.id.privacy_hint_text;
      TextView privacyHintText = ViewBindings.findChildViewById(rootView, id);
      if (privacyHintText == null) {
        break missingId;
      }

      id = R.id.right_decoration_gif;
      ImageView rightDecorationGif = ViewBindings.findChildViewById(rootView, id);
      if (rightDecorationGif == null) {
        break missingId;
      }

      id = R.id.speak_button;
      MaterialButton speakButton = ViewBindings.findChildViewById(rootView, id);
      if (speakButton == null) {
        break missingId;
      }

      id = R.id.tvAlarmHistory;
      TextView tvAlarmHistory = ViewBindings.findChildViewById(rootView, id);
      if (tvAlarmHistory == null) {
        break missingId;
      }

      id = R.id.usage_card_root;
      ConstraintLayout usageCardRoot = ViewBindings.findChildViewById(rootView, id);
      if (usageCardRoot == null) {
        break missingId;
      }

      id = R.id.usage_divider;
      // Kept as a plain View, so a view of any type with this ID satisfies the lookup.
      View usageDivider = ViewBindings.findChildViewById(rootView, id);
      if (usageDivider == null) {
        break missingId;
      }

      // rootView is passed uncast, so any View whose descendants include all twelve IDs can serve
      // as the root.
      return new LayoutUsageCardBinding(rootView, backgroundButton, icUsage, leftDecorationGif,
          nextTimeBox, nextTimeTitleText, nextTimeValueText, privacyHintText, rightDecorationGif,
          speakButton, tvAlarmHistory, usageCardRoot, usageDivider);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
