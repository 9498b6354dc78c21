/*
 * Binds the privacy-policy dialog layout, whose root is a CardView, to typed fields. inflate
 * builds the tree from R.layout.dialog_privacy_policy and hands it to bind. bind looks up all
 * seven required children in turn and builds the instance, or it throws naming the first id it
 * cannot find.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

public final class DialogPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnAgree;

  /**
   * This is declared as a TextView, so the layout may use any TextView subclass for it, while
   * btnAgree must be a MaterialButton.
   */
  @NonNull
  public final TextView btnDisagree;

  @NonNull
  public final TextView privacyConclusion;

  @NonNull
  public final TextView privacyContent;

  /**
   * This is a LinearLayout found below the root. It is a different view from the CardView that
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout privacyDialogRoot;

  @NonNull
  public final TextView privacyIntro;

  @NonNull
  public final ScrollView privacyScrollView;

  private DialogPrivacyPolicyBinding(@NonNull CardView rootView, @NonNull MaterialButton btnAgree,
      @NonNull TextView btnDisagree, @NonNull TextView privacyConclusion,
      @NonNull TextView privacyContent, @NonNull LinearLayout privacyDialogRoot,
      @NonNull TextView privacyIntro, @NonNull ScrollView privacyScrollView) {
    this.rootView = rootView;
    this.btnAgree = btnAgree;
    this.btnDisagree = btnDisagree;
    this.privacyConclusion = privacyConclusion;
    this.privacyContent = privacyContent;
    this.privacyDialogRoot = privacyDialogRoot;
    this.privacyIntro = privacyIntro;
    this.privacyScrollView = privacyScrollView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here. Attaching happens in the next step and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyPolicyBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it below.
    int id;
    missingId: {
      id = R.id.btn_agree;
      MaterialButton btnAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnAgree == null) {
        break missingId;
      }

      id = R.id.btn_disagree;
      TextView btnDisagree = ViewBindings.findChildViewById(rootView, id);
      if (btnDisagree == null) {
        break missingId;
      }

      id = R.id.privacy_conclusion;
      TextView privacyConclusion = ViewBindings.findChildViewById(rootView, id);
      if (privacyConclusion == null) {
        break missingId;
      }

      id = R.id.privacy_content;
      TextView privacyContent = ViewBindings.findChildViewById(rootView, id);
      if (privacyContent == null) {
        break missingId;
      }

      id = R.id.privacy_dialog_root;
      // This view is found by lookup and is never taken from the root, because findChildViewById
      // does not match the root. If this id sat on the root view itself, bind would fail at this
      // step.
      LinearLayout privacyDialogRoot = ViewBindings.findChildViewById(rootView, id);
      if (privacyDialogRoot == null) {
        break missingId;
      }

      id = R.id.privacy_intro;
      TextView privacyIntro = ViewBindings.findChildViewById(rootView, id);
      if (privacyIntro == null) {
        break missingId;
      }

      id = R.id.privacy_scroll_view;
      ScrollView privacyScrollView = ViewBindings.findChildViewById(rootView, id);
      if (privacyScrollView == null) {
        break missingId;
      }

      // The CardView cast runs only after all seven lookups succeed. It throws ClassCastException
      // if the layout's root is some other type.
      return new DialogPrivacyPolicyBinding((CardView) rootView, btnAgree, btnDisagree,
          privacyConclusion, privacyContent, privacyDialogRoot, privacyIntro, privacyScrollView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
