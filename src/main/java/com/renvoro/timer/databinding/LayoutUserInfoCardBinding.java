/*
 * Binds the user info card layout, whose root is a MaterialCardView. inflate builds the tree and
 * passes its root to bind. bind finds seven descendants by ID and takes userInfoCard from the root
 * itself. The binding therefore holds the same card object twice, as rootView and as userInfoCard.
 * The first missing ID ends binding with a NullPointerException that names it.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.renvoro.timer.R;

/**
 * {@link ViewBinding} for {@code layout_user_info_card.xml}.
 *
 * It provides type-safe access to views defined in this layout.
 */
public final class LayoutUserInfoCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ShapeableImageView avatar;

  @NonNull
  public final TextView greetingPrefix;

  /**
   * Same object as rootView; bind takes it from the root rather than by an ID lookup.
   */
  @NonNull
  public final MaterialCardView userInfoCard;

  @NonNull
  public final EditText userNameEdit;

  @NonNull
  public final TextView userNameText;

  @NonNull
  public final EditText userSignatureEdit;

  @NonNull
  public final TextView userSignatureText;

  @NonNull
  public final TextView versionUpdateMarquee;

  private LayoutUserInfoCardBinding(@NonNull MaterialCardView rootView,
      @NonNull ShapeableImageView avatar, @NonNull TextView greetingPrefix,
      @NonNull MaterialCardView userInfoCard, @NonNull EditText userNameEdit,
      @NonNull TextView userNameText, @NonNull EditText userSignatureEdit,
      @NonNull TextView userSignatureText, @NonNull TextView versionUpdateMarquee) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.greetingPrefix = greetingPrefix;
    this.userInfoCard = userInfoCard;
    this.userNameEdit = userNameEdit;
    this.userNameText = userNameText;
    this.userSignatureEdit = userSignatureEdit;
    this.userSignatureText = userSignatureText;
    this.versionUpdateMarquee = versionUpdateMarquee;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutUserInfoCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no layout params are derived for the card and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutUserInfoCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false leaves attaching to the addView call below. A true attachToParent therefore
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_user_info_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutUserInfoCardBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the ID currently being looked up, so the error after the block can name it.
    missingId: {
      id = R.id.avatar;
      ShapeableImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.greeting_prefix;
      TextView greetingPrefix = ViewBindings.findChildViewById(rootView, id);
      if (greetingPrefix == null) {
        break missingId;
      }

      // The root is the card itself, so no lookup is needed and id is left unchanged. A root that
      // is not a MaterialCardView throws ClassCastException here, before the remaining lookups
      // run.
      MaterialCardView userInfoCard = (MaterialCardView) rootView;

      id = R.id.user_name_edit;
      EditText userNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (userNameEdit == null) {
        break missingId;
      }

      id = R.id.user_name_text;
      TextView userNameText = ViewBindings.findChildViewById(rootView, id);
      if (userNameText == null) {
        break missingId;
      }

      id = R.id.user_signature_edit;
      EditText userSignatureEdit = ViewBindings.findChildViewById(rootView, id);
      if (userSignatureEdit == null) {
        break missingId;
      }

      id = R.id.user_signature_text;
      TextView userSignatureText = ViewBindings.findChildViewById(rootView, id);
      if (userSignatureText == null) {
        break missingId;
      }

      id = R.id.version_update_marquee;
      TextView versionUpdateMarquee = ViewBindings.findChildViewById(rootView, id);
      if (versionUpdateMarquee == null) {
        break missingId;
      }

      // rootView and userInfoCard receive the same card reference, passed as separate arguments.
      return new LayoutUserInfoCardBinding((MaterialCardView) rootView, avatar, greetingPrefix,
          userInfoCard, userNameEdit, userNameText, userSignatureEdit, userSignatureText,
          versionUpdateMarquee);
    }
    // Reached only through a break. id still holds the ID of the failed lookup, since the direct
    // cast above never reassigns it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
