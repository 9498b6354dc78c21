/*
 * Holds typed references to the views of the tts_announcement_card layout, so callers read them as
 * fields instead of looking each one up by id. Either inflate method builds the view tree from
 * that layout, adds it to a parent if asked, and hands the root to bind. bind resolves every child
 * id and builds the instance through the private constructor; it can also wrap a tree that was
 * inflated elsewhere. The instance only keeps references to the tree's views, so changes made
 * through a field show on screen and the other way round. Binding fails with a
 * NullPointerException naming the first absent id, so a layout edit that drops or renames one of
 * these views shows up at bind time.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.renvoro.timer.R;

public final class TtsAnnouncementCardBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot to satisfy ViewBinding; it is the same object as
   * ttsAnnouncementCard.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Each public field is final and set once in the constructor. bind never constructs with a null
   * argument, so each field holds a non-null view for the life of the binding.
   */
  @NonNull
  public final RadioButton rbTtsRecordMode;

  @NonNull
  public final RadioButton rbTtsTextMode;

  @NonNull
  public final Button ttsAddButton;

  @NonNull
  public final TextView ttsAnnounceDescText;

  @NonNull
  public final RadioGroup ttsAnnounceModeGroup;

  /**
   * Unlike the other fields, this one is not found by id: it is the root view cast to
   * MaterialCardView, so it and getRoot return the same card.
   */
  @NonNull
  public final MaterialCardView ttsAnnouncementCard;

  @NonNull
  public final TextView ttsEmptyHint;

  @NonNull
  public final ImageView ttsInfoIcon;

  @NonNull
  public final LinearLayout ttsListContainer;

  @NonNull
  public final ImageButton ttsRecordButton;

  @NonNull
  public final ImageButton ttsRecordClearButton;

  @NonNull
  public final TextView ttsRecordDurationInBubbleText;

  @NonNull
  public final TextView ttsRecordDurationText;

  @NonNull
  public final TextView ttsRecordHint;

  @NonNull
  public final LinearLayout ttsRecordModeContainer;

  @NonNull
  public final ImageButton ttsRecordPreviewButton;

  @NonNull
  public final LinearLayout ttsRecordVoiceBubble;

  @NonNull
  public final TextView ttsRepeatCountText;

  @NonNull
  public final ImageButton ttsRepeatMinus;

  @NonNull
  public final TextView ttsRepeatMinusLabel;

  @NonNull
  public final ImageButton ttsRepeatPlus;

  @NonNull
  public final TextView ttsRepeatPlusLabel;

  @NonNull
  public final TextView ttsSettingsIcon;

  @NonNull
  public final EditText ttsTextInput;

  @NonNull
  public final LinearLayout ttsTextModeContainer;

  @NonNull
  public final TimePicker ttsTimePicker;

  /**
   * Private so that instances come only from bind, which has already checked every argument.
   * Arguments are positional and several share a type, so swapping two TextViews here or in the
   * call in bind still compiles but assigns the wrong views.
   */
  private TtsAnnouncementCardBinding(@NonNull MaterialCardView rootView,
      @NonNull RadioButton rbTtsRecordMode, @NonNull RadioButton rbTtsTextMode,
      @NonNull Button ttsAddButton, @NonNull TextView ttsAnnounceDescText,
      @NonNull RadioGroup ttsAnnounceModeGroup, @NonNull MaterialCardView ttsAnnouncementCard,
      @NonNull TextView ttsEmptyHint, @NonNull ImageView ttsInfoIcon,
      @NonNull LinearLayout ttsListContainer, @NonNull ImageButton ttsRecordButton,
      @NonNull ImageButton ttsRecordClearButton, @NonNull TextView ttsRecordDurationInBubbleText,
      @NonNull TextView ttsRecordDurationText, @NonNull TextView ttsRecordHint,
      @NonNull LinearLayout ttsRecordModeContainer, @NonNull ImageButton ttsRecordPreviewButton,
      @NonNull LinearLayout ttsRecordVoiceBubble, @NonNull TextView ttsRepeatCountText,
      @NonNull ImageButton ttsRepeatMinus, @NonNull TextView ttsRepeatMinusLabel,
      @NonNull ImageButton ttsRepeatPlus, @NonNull TextView ttsRepeatPlusLabel,
      @NonNull TextView ttsSettingsIcon, @NonNull EditText ttsTextInput,
      @NonNull LinearLayout ttsTextModeContainer, @NonNull TimePicker ttsTimePicker) {
    this.rootView = rootView;
    this.rbTtsRecordMode = rbTtsRecordMode;
    this.rbTtsTextMode = rbTtsTextMode;
    this.ttsAddButton = ttsAddButton;
    this.ttsAnnounceDescText = ttsAnnounceDescText;
    this.ttsAnnounceModeGroup = ttsAnnounceModeGroup;
    this.ttsAnnouncementCard = ttsAnnouncementCard;
    this.ttsEmptyHint = ttsEmptyHint;
    this.ttsInfoIcon = ttsInfoIcon;
    this.ttsListContainer = ttsListContainer;
    this.ttsRecordButton = ttsRecordButton;
    this.ttsRecordClearButton = ttsRecordClearButton;
    this.ttsRecordDurationInBubbleText = ttsRecordDurationInBubbleText;
    this.ttsRecordDurationText = ttsRecordDurationText;
    this.ttsRecordHint = ttsRecordHint;
    this.ttsRecordModeContainer = ttsRecordModeContainer;
    this.ttsRecordPreviewButton = ttsRecordPreviewButton;
    this.ttsRecordVoiceBubble = ttsRecordVoiceBubble;
    this.ttsRepeatCountText = ttsRepeatCountText;
    this.ttsRepeatMinus = ttsRepeatMinus;
    this.ttsRepeatMinusLabel = ttsRepeatMinusLabel;
    this.ttsRepeatPlus = ttsRepeatPlus;
    this.ttsRepeatPlusLabel = ttsRepeatPlusLabel;
    this.ttsSettingsIcon = ttsSettingsIcon;
    this.ttsTextInput = ttsTextInput;
    this.ttsTextModeContainer = ttsTextModeContainer;
    this.ttsTimePicker = ttsTimePicker;
  }

  /**
   * Callers use this to place the bound tree in a container when inflate was called without
   * attaching.
   */
  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params built by a container, and the
   * caller must add getRoot() to a container itself.
   */
  @NonNull
  public static TtsAnnouncementCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only to build the root's layout params. Attaching is a
   * separate addView, so the tree joins the parent only when attachToParent is true. A null parent
   * with attachToParent true ends in addView on null.
   */
  @NonNull
  public static TtsAnnouncementCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than the parent, which
    // bind needs so it can cast that root to the card type.
    View root = inflater.inflate(R.layout.tts_announcement_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves each required child id under rootView in a fixed order and builds the binding. It
   * works on any tree whose root is a MaterialCardView holding these ids.
   */
  @NonNull
  public static TtsAnnouncementCardBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // id is reassigned before every lookup, so after a break it holds the id that was not found.
    // For example, if rbTtsTextMode is absent, id is R.id.rbTtsTextMode and the first lookup's
    // result is discarded.
    missingId: {
      // Lookups follow the constructor's parameter order and only the first missing id is
      // reported, so restoring it may reveal another missing one on the next run.
      id = R.id.rbTtsRecordMode;
      RadioButton rbTtsRecordMode = ViewBindings.findChildViewById(rootView, id);
      if (rbTtsRecordMode == null) {
        break missingId;
      }

      id = R.id.rbTtsTextMode;
      RadioButton rbTtsTextMode = ViewBindings.findChildViewById(rootView, id);
      if (rbTtsTextMode == null) {
        break missingId;
      }

      id = R.id.ttsAddButton;
      Button ttsAddButton = ViewBindings.findChildViewById(rootView, id);
      if (ttsAddButton == null) {
        break missingId;
      }

      id = R.id.ttsAnnounceDescText;
      TextView ttsAnnounceDescText = ViewBindings.findChildViewById(rootView, id);
      if (ttsAnnounceDescText == null) {
        break missingId;
      }

      id = R.id.ttsAnnounceModeGroup;
      RadioGroup ttsAnnounceModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (ttsAnnounceModeGroup == null) {
        break missingId;
      }

      // No lookup and no null check here: the root itself is used. A root that is not a
      // MaterialCardView throws ClassCastException instead of the missing-view error.
      MaterialCardView ttsAnnouncementCard = (MaterialCardView) rootView;

      id = R.id.ttsEmptyHint;
      TextView ttsEmptyHint = ViewBindings.findChildViewById(rootView, id);
      if (ttsEmptyHint == null) {
        break missingId;
      }

      id = R.id.ttsInfoIcon;
      ImageView ttsInfoIcon = ViewBindings.findChildViewById(rootView, id);
      if (ttsInfoIcon == null) {
        break missingId;
      }

      id = R.id.ttsListContainer;
      LinearLayout ttsListContainer = ViewBindings.findChildViewById(rootView, id);
      if (ttsListContainer == null) {
        break missingId;
      }

      // The record-mode views from here through ttsRecordVoiceBubble are as required as the
      // text-mode ones, so a layout that omits either mode's views cannot be bound.
      id = R.id.ttsRecordButton;
      ImageButton ttsRecordButton = ViewBindings.findChildViewById(rootView, id);
      if (ttsRecordButton == null) {
        break missingId;
      }

      id = R.id.ttsRecordClearButton;
      ImageButton ttsRecordClearButton = ViewBindings.findChildViewById(rootView, id);
      if (ttsRecordClearButton == null) {
        break missingId;
      }

      id = R.id.ttsRecordDurationInBubbleText;
      TextView ttsRecordDurationInBubbleText = ViewBindings.findChildViewById(rootView, id);
      if (ttsRecordDurationInBubbleText == null) {
        break missingId;
      }

      id = R.id.ttsRecordDurationText;
      TextView ttsRecordDurationText = ViewBindings.findChildViewById(rootView, id);
      if (ttsRecordDurationText == null) {
        break missingId;
      }

      id = R.id.ttsRecordHint;
      TextView ttsRecordHint = ViewBindings.findChildViewById(rootView, id);
      if (ttsRecordHint == null) {
        break missingId;
      }

      id = R.id.ttsRecordModeContainer;
      LinearLayout ttsRecordModeContainer = ViewBindings.findChildViewById(rootView, id);
      if (ttsRecordModeContainer == null) {
        break missingId;
      }

      id = R.id.ttsRecordPreviewButton;
      ImageButton ttsRecordPreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (ttsRecordPreviewButton == null) {
        break missingId;
      }

      id = R.id.ttsRecordVoiceBubble;
      LinearLayout ttsRecordVoiceBubble = ViewBindings.findChildViewById(rootView, id);
      if (ttsRecordVoiceBubble == null) {
        break missingId;
      }

      id = R.id.ttsRepeatCountText;
      TextView ttsRepeatCountText = ViewBindings.findChildViewById(rootView, id);
      if (ttsRepeatCountText == null) {
        break missingId;
      }

      id = R.id.ttsRepeatMinus;
      ImageButton ttsRepeatMinus = ViewBindings.findChildViewById(rootView, id);
      if (ttsRepeatMinus == null) {
        break missingId;
      }

      id = R.id.ttsRepeatMinusLabel;
      TextView ttsRepeatMinusLabel = ViewBindings.findChildViewById(rootView, id);
      if (ttsRepeatMinusLabel == null) {
        break missingId;
      }

      id = R.id.ttsRepeatPlus;
      ImageButton ttsRepeatPlus = ViewBindings.findChildViewById(rootView, id);
      if (ttsRepeatPlus == null) {
        break missingId;
      }

      id = R.id.ttsRepeatPlusLabel;
      TextView ttsRepeatPlusLabel = ViewBindings.findChildViewById(rootView, id);
      if (ttsRepeatPlusLabel == null) {
        break missingId;
      }

      // The result is assigned to a TextView, so the element with this id must be a TextView or a
      // subclass. A mismatched type throws ClassCastException at this assignment rather than
      // producing null.
      id = R.id.ttsSettingsIcon;
      TextView ttsSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (ttsSettingsIcon == null) {
        break missingId;
      }

      id = R.id.ttsTextInput;
      EditText ttsTextInput = ViewBindings.findChildViewById(rootView, id);
      if (ttsTextInput == null) {
        break missingId;
      }

      id = R.id.ttsTextModeContainer;
      LinearLayout ttsTextModeContainer = ViewBindings.findChildViewById(rootView, id);
      if (ttsTextModeContainer == null) {
        break missingId;
      }

      // This is the last of the 25 lookups; getting past this check means every field can be
      // filled.
      id = R.id.ttsTimePicker;
      TimePicker ttsTimePicker = ViewBindings.findChildViewById(rootView, id);
      if (ttsTimePicker == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. rootView is cast a second time for the private
      // root field, giving the same object as ttsAnnouncementCard.
      return new TtsAnnouncementCardBinding((MaterialCardView) rootView, rbTtsRecordMode,
          rbTtsTextMode, ttsAddButton, ttsAnnounceDescText, ttsAnnounceModeGroup,
          ttsAnnouncementCard, ttsEmptyHint, ttsInfoIcon, ttsListContainer, ttsRecordButton,
          ttsRecordClearButton, ttsRecordDurationInBubbleText, ttsRecordDurationText, ttsRecordHint,
          ttsRecordModeContainer, ttsRecordPreviewButton, ttsRecordVoiceBubble, ttsRepeatCountText,
          ttsRepeatMinus, ttsRepeatMinusLabel, ttsRepeatPlus, ttsRepeatPlusLabel, ttsSettingsIcon,
          ttsTextInput, ttsTextModeContainer, ttsTimePicker);
    }
    // getResourceName turns the numeric id into its full resource name, so the message identifies
    // the view by a name ending in id/ttsTimePicker rather than by a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null keeps bind's @NonNull contract: callers get either a
    // fully populated binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
