/*
 * Holds typed references to every view of the settings layout so callers can use them without
 * their own ID lookups. The root is a ScrollView holding a battery whitelist card, a user info
 * card, a voice settings card with five voice rows, a voice type radio group and a save button.
 * inflate builds the view tree from R.layout.fragment_settings and passes its root to bind. bind
 * finds each required child by ID and throws as soon as one is absent, so an instance exists only
 * when all the views were found. The same ScrollView object is stored in both rootView and
 * settingsScrollView.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.renvoro.timer.R;
import com.renvoro.timer.ui.common.UserInfoCardComponent;

/**
 * All fields are final and set once in the private constructor, so instances come only from bind
 * or inflate and never change afterwards.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Same object as settingsScrollView; kept private and exposed through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView batteryWhitelistCard;

  /**
   * Each of the five voices (cantonese, cute, energetic, gentle, mature) has the same four views:
   * a LinearLayout row, a RadioButton, a preview Button and a set Button. The fields repeat that
   * pattern voice by voice, and bind checks them in the same order.
   */
  @NonNull
  public final LinearLayout cantoneseVoiceLayout;

  @NonNull
  public final Button cantoneseVoicePreviewButton;

  @NonNull
  public final RadioButton cantoneseVoiceRadio;

  @NonNull
  public final Button cantoneseVoiceSetButton;

  @NonNull
  public final LinearLayout cuteVoiceLayout;

  @NonNull
  public final Button cuteVoicePreviewButton;

  @NonNull
  public final RadioButton cuteVoiceRadio;

  @NonNull
  public final Button cuteVoiceSetButton;

  @NonNull
  public final LinearLayout energeticVoiceLayout;

  @NonNull
  public final Button energeticVoicePreviewButton;

  @NonNull
  public final RadioButton energeticVoiceRadio;

  @NonNull
  public final Button energeticVoiceSetButton;

  @NonNull
  public final LinearLayout gentleVoiceLayout;

  @NonNull
  public final Button gentleVoicePreviewButton;

  @NonNull
  public final RadioButton gentleVoiceRadio;

  @NonNull
  public final Button gentleVoiceSetButton;

  @NonNull
  public final LinearLayout matureVoiceLayout;

  @NonNull
  public final Button matureVoicePreviewButton;

  @NonNull
  public final RadioButton matureVoiceRadio;

  @NonNull
  public final Button matureVoiceSetButton;

  /**
   * Typed as MaterialButton rather than Button, so Material-specific button methods can be called
   * on it without a cast.
   */
  @NonNull
  public final MaterialButton saveButton;

  /**
   * Not looked up by ID: bind casts the root itself to ScrollView, so this is the same instance
   * that getRoot returns.
   */
  @NonNull
  public final ScrollView settingsScrollView;

  /**
   * The view found under R.id.userInfoCard must be this component class. findChildViewById is
   * generic, so a view of another class fails with a ClassCastException at the assignment in bind,
   * not with the missing-view exception.
   */
  @NonNull
  public final UserInfoCardComponent userInfoCard;

  @NonNull
  public final MaterialCardView voiceSettingsCard;

  @NonNull
  public final RadioGroup voiceTypeGroup;

  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView batteryWhitelistCard, @NonNull LinearLayout cantoneseVoiceLayout,
      @NonNull Button cantoneseVoicePreviewButton, @NonNull RadioButton cantoneseVoiceRadio,
      @NonNull Button cantoneseVoiceSetButton, @NonNull LinearLayout cuteVoiceLayout,
      @NonNull Button cuteVoicePreviewButton, @NonNull RadioButton cuteVoiceRadio,
      @NonNull Button cuteVoiceSetButton, @NonNull LinearLayout energeticVoiceLayout,
      @NonNull Button energeticVoicePreviewButton, @NonNull RadioButton energeticVoiceRadio,
      @NonNull Button energeticVoiceSetButton, @NonNull LinearLayout gentleVoiceLayout,
      @NonNull Button gentleVoicePreviewButton, @NonNull RadioButton gentleVoiceRadio,
      @NonNull Button gentleVoiceSetButton, @NonNull LinearLayout matureVoiceLayout,
      @NonNull Button matureVoicePreviewButton, @NonNull RadioButton matureVoiceRadio,
      @NonNull Button matureVoiceSetButton, @NonNull MaterialButton saveButton,
      @NonNull ScrollView settingsScrollView, @NonNull UserInfoCardComponent userInfoCard,
      @NonNull MaterialCardView voiceSettingsCard, @NonNull RadioGroup voiceTypeGroup) {
    this.rootView = rootView;
    this.batteryWhitelistCard = batteryWhitelistCard;
    this.cantoneseVoiceLayout = cantoneseVoiceLayout;
    this.cantoneseVoicePreviewButton = cantoneseVoicePreviewButton;
    this.cantoneseVoiceRadio = cantoneseVoiceRadio;
    this.cantoneseVoiceSetButton = cantoneseVoiceSetButton;
    this.cuteVoiceLayout = cuteVoiceLayout;
    this.cuteVoicePreviewButton = cuteVoicePreviewButton;
    this.cuteVoiceRadio = cuteVoiceRadio;
    this.cuteVoiceSetButton = cuteVoiceSetButton;
    this.energeticVoiceLayout = energeticVoiceLayout;
    this.energeticVoicePreviewButton = energeticVoicePreviewButton;
    this.energeticVoiceRadio = energeticVoiceRadio;
    this.energeticVoiceSetButton = energeticVoiceSetButton;
    this.gentleVoiceLayout = gentleVoiceLayout;
    this.gentleVoicePreviewButton = gentleVoicePreviewButton;
    this.gentleVoiceRadio = gentleVoiceRadio;
    this.gentleVoiceSetButton = gentleVoiceSetButton;
    this.matureVoiceLayout = matureVoiceLayout;
    this.matureVoicePreviewButton = matureVoicePreviewButton;
    this.matureVoiceRadio = matureVoiceRadio;
    this.matureVoiceSetButton = matureVoiceSetButton;
    this.saveButton = saveButton;
    this.settingsScrollView = settingsScrollView;
    this.userInfoCard = userInfoCard;
    this.voiceSettingsCard = voiceSettingsCard;
    this.voiceTypeGroup = voiceTypeGroup;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers get the scroll container without
   * a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root is not attached anywhere and the caller must add getRoot() to a
   * container itself.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching is requested. Inflating with
    // true would return the parent, not the layout root, and bind needs the layout root. The
    // parent is still passed so the root's layout params are generated for it.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Attaching is done by hand here; attachToParent true with a null parent fails with a
    // NullPointerException on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each step stores the ID in id before the lookup, so after a break, id names exactly the view
   * that was missing. For example, if voiceSettingsCard is absent, the lookups before it succeed,
   * the voiceTypeGroup lookup is skipped, and id holds R.id.voiceSettingsCard for the error
   * message.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.batteryWhitelistCard;
      // findChildViewById searches the descendants of rootView and returns null when no view has
      // the ID.
      MaterialCardView batteryWhitelistCard = ViewBindings.findChildViewById(rootView, id);
      if (batteryWhitelistCard == null) {
        break missingId;
      }

      id = R.id.cantoneseVoiceLayout;
      LinearLayout cantoneseVoiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (cantoneseVoiceLayout == null) {
        break missingId;
      }

      id = R.id.cantoneseVoicePreviewButton;
      Button cantoneseVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (cantoneseVoicePreviewButton == null) {
        break missingId;
      }

      id = R.id.cantoneseVoiceRadio;
      RadioButton cantoneseVoiceRadio = ViewBindings.findChildViewById(rootView, id);
      if (cantoneseVoiceRadio == null) {
        break missingId;
      }

      id = R.id.cantoneseVoiceSetButton;
      Button cantoneseVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
      if (cantoneseVoiceSetButton == null) {
        break missingId;
      }

      id = R.id.cuteVoiceLayout;
      LinearLayout cuteVoiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (cuteVoiceLayout == null) {
        break missingId;
      }

      id = R.id.cuteVoicePreviewButton;
      Button cuteVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (cuteVoicePreviewButton == null) {
        break missingId;
      }

      id = R.id.cuteVoiceRadio;
      RadioButton cuteVoiceRadio = ViewBindings.findChildViewById(rootView, id);
      if (cuteVoiceRadio == null) {
        break missingId;
      }

      id = R.id.cuteVoiceSetButton;
      Button cuteVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
      if (cuteVoiceSetButton == null) {
        break missingId;
      }

      id = R.id.energeticVoiceLayout;
      LinearLayout energeticVoiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (energeticVoiceLayout == null) {
        break missingId;
      }

      id = R.id.energeticVoicePreviewButton;
      Button energeticVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (energeticVoicePreviewButton == null) {
        break missingId;
      }

      id = R.id.energeticVoiceRadio;
      RadioButton energeticVoiceRadio = ViewBindings.findChildViewById(rootView, id);
      if (energeticVoiceRadio == null) {
        break missingId;
      }

      id = R.id.energeticVoiceSetButton;
      Button energeticVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
      if (energeticVoiceSetButton == null) {
        break missingId;
      }

      id = R.id.gentleVoiceLayout;
      LinearLayout gentleVoiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (gentleVoiceLayout == null) {
        break missingId;
      }

      id = R.id.gentleVoicePreviewButton;
      Button gentleVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (gentleVoicePreviewButton == null) {
        break missingId;
      }

      id = R.id.gentleVoiceRadio;
      RadioButton gentleVoiceRadio = ViewBindings.findChildViewById(rootView, id);
      if (gentleVoiceRadio == null) {
        break missingId;
      }

      id = R.id.gentleVoiceSetButton;
      Button gentleVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
      if (gentleVoiceSetButton == null) {
        break missingId;
      }

      id = R.id.matureVoiceLayout;
      LinearLayout matureVoiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (matureVoiceLayout == null) {
        break missingId;
      }

      id = R.id.matureVoicePreviewButton;
      Button matureVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (matureVoicePreviewButton == null) {
        break missingId;
      }

      id = R.id.matureVoiceRadio;
      RadioButton matureVoiceRadio = ViewBindings.findChildViewById(rootView, id);
      if (matureVoiceRadio == null) {
        break missingId;
      }

      id = R.id.matureVoiceSetButton;
      Button matureVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
      if (matureVoiceSetButton == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // The lookups run in alphabetical order of field name, and this cast sits in its
      // alphabetical slot. It needs no null check because it is the root itself, but a root that
      // is not a ScrollView throws a ClassCastException here.
      ScrollView settingsScrollView = (ScrollView) rootView;

      id = R.id.userInfoCard;
      UserInfoCardComponent userInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (userInfoCard == null) {
        break missingId;
      }

      id = R.id.voiceSettingsCard;
      MaterialCardView voiceSettingsCard = ViewBindings.findChildViewById(rootView, id);
      if (voiceSettingsCard == null) {
        break missingId;
      }

      id = R.id.voiceTypeGroup;
      RadioGroup voiceTypeGroup = ViewBindings.findChildViewById(rootView, id);
      if (voiceTypeGroup == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument, so rootView and settingsScrollView hold
      // the same object.
      return new FragmentSettingsBinding((ScrollView) rootView, batteryWhitelistCard,
          cantoneseVoiceLayout, cantoneseVoicePreviewButton, cantoneseVoiceRadio,
          cantoneseVoiceSetButton, cuteVoiceLayout, cuteVoicePreviewButton, cuteVoiceRadio,
          cuteVoiceSetButton, energeticVoiceLayout, energeticVoicePreviewButton,
          energeticVoiceRadio, energeticVoiceSetButton, gentleVoiceLayout,
          gentleVoicePreviewButton, gentleVoiceRadio, gentleVoiceSetButton, matureVoiceLayout,
          matureVoicePreviewButton, matureVoiceRadio, matureVoiceSetButton, saveButton,
          settingsScrollView, userInfoCard, voiceSettingsCard, voiceTypeGroup);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its readable
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
