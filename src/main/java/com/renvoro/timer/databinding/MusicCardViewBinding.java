/*
 * Binds the music card layout, which is inflated into an existing container rather than built as
 * its own tree. inflate adds the layout's views to parent and then binds parent, so getRoot
 * returns that container. bind resolves nine children by ID in a fixed order, covering buttons,
 * the list, the empty-state container and text, and the ringtone source radio group with its two
 * options. It stops at the first missing child with a NullPointerException carrying that child's
 * resource name.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

/**
 * {@link ViewBinding} for {@code music_card_view.xml}.
 *
 * It provides type-safe access to views defined in this layout.
 */
public final class MusicCardViewBinding implements ViewBinding {
  /**
   * A plain View because the root is the caller's container, not a type fixed by this layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton addMusicButton;

  @NonNull
  public final ImageButton editButton;

  @NonNull
  public final RecyclerView musicList;

  @NonNull
  public final LinearLayout noMusicContainer;

  @NonNull
  public final TextView noMusicText;

  @NonNull
  public final RadioButton rbLocalRingtone;

  @NonNull
  public final RadioButton rbSystemRingtone;

  @NonNull
  public final ImageButton refreshButton;

  @NonNull
  public final RadioGroup rgRingtoneSource;

  /**
   * Only bind reaches this, with every argument already checked for null.
   */
  private MusicCardViewBinding(@NonNull View rootView, @NonNull ImageButton addMusicButton,
      @NonNull ImageButton editButton, @NonNull RecyclerView musicList,
      @NonNull LinearLayout noMusicContainer, @NonNull TextView noMusicText,
      @NonNull RadioButton rbLocalRingtone, @NonNull RadioButton rbSystemRingtone,
      @NonNull ImageButton refreshButton, @NonNull RadioGroup rgRingtoneSource) {
    this.rootView = rootView;
    this.addMusicButton = addMusicButton;
    this.editButton = editButton;
    this.musicList = musicList;
    this.noMusicContainer = noMusicContainer;
    this.noMusicText = noMusicText;
    this.rbLocalRingtone = rbLocalRingtone;
    this.rbSystemRingtone = rbSystemRingtone;
    this.refreshButton = refreshButton;
    this.rgRingtoneSource = rgRingtoneSource;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Requires a parent because the views are added to it and it becomes the binding root.
   */
  @NonNull
  public static MusicCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects null with the parameter name before any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This inflate overload attaches the result to parent, which is why parent, not the returned
    // view, is bound next.
    inflater.inflate(R.layout.music_card_view, parent);
    return bind(parent);
  }

  @NonNull
  public static MusicCardViewBinding bind(@NonNull View rootView) {
    int id;
    // A break from any failed lookup leaves id set to that view's ID, and the views after it are
    // never searched.
    missingId: {
      id = R.id.addMusicButton;
      ImageButton addMusicButton = ViewBindings.findChildViewById(rootView, id);
      if (addMusicButton == null) {
        break missingId;
      }

      id = R.id.editButton;
      ImageButton editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.musicList;
      // The generic lookup result is cast to the assigned type. A view with this ID that is not a
      // RecyclerView throws ClassCastException instead of yielding null.
      RecyclerView musicList = ViewBindings.findChildViewById(rootView, id);
      if (musicList == null) {
        break missingId;
      }

      id = R.id.noMusicContainer;
      LinearLayout noMusicContainer = ViewBindings.findChildViewById(rootView, id);
      if (noMusicContainer == null) {
        break missingId;
      }

      id = R.id.noMusicText;
      TextView noMusicText = ViewBindings.findChildViewById(rootView, id);
      if (noMusicText == null) {
        break missingId;
      }

      id = R.id.rbLocalRingtone;
      RadioButton rbLocalRingtone = ViewBindings.findChildViewById(rootView, id);
      if (rbLocalRingtone == null) {
        break missingId;
      }

      id = R.id.rbSystemRingtone;
      RadioButton rbSystemRingtone = ViewBindings.findChildViewById(rootView, id);
      if (rbSystemRingtone == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.rgRingtoneSource;
      RadioGroup rgRingtoneSource = ViewBindings.findChildViewById(rootView, id);
      if (rgRingtoneSource == null) {
        break missingId;
      }

      // rootView passes through uncast, so it can be any container whose descendants hold all nine
      // IDs.
      return new MusicCardViewBinding(rootView, addMusicButton, editButton, musicList,
          noMusicContainer, noMusicText, rbLocalRingtone, rbSystemRingtone, refreshButton,
          rgRingtoneSource);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
