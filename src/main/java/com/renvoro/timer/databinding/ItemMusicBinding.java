/*
 * Gives typed access to the views of the item_music layout: play and like buttons, an icon, two
 * LinearLayout containers, and duration, name and badge text. inflate builds the layout and passes
 * its root to bind. bind resolves each of the eight children by id before calling the private
 * constructor. As a result, an instance exists only when every lookup has succeeded, and no field
 * is ever null. A missing child stops the bind with an exception that names the first absent id.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;
import com.renvoro.timer.view.AlwaysMarqueeTextView;

public final class ItemMusicBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts the given view to ConstraintLayout, so a root of another type
   * throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton ibLikeMusic;

  @NonNull
  public final ImageButton ibPlayMusic;

  @NonNull
  public final ImageView ivMusicIcon;

  @NonNull
  public final LinearLayout musicNameContainer;

  @NonNull
  public final LinearLayout nameBadgeGroup;

  @NonNull
  public final TextView tvMusicDuration;

  @NonNull
  public final AlwaysMarqueeTextView tvMusicName;

  @NonNull
  public final TextView tvNewBadge;

  private ItemMusicBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton ibLikeMusic,
      @NonNull ImageButton ibPlayMusic, @NonNull ImageView ivMusicIcon,
      @NonNull LinearLayout musicNameContainer, @NonNull LinearLayout nameBadgeGroup,
      @NonNull TextView tvMusicDuration, @NonNull AlwaysMarqueeTextView tvMusicName,
      @NonNull TextView tvNewBadge) {
    this.rootView = rootView;
    this.ibLikeMusic = ibLikeMusic;
    this.ibPlayMusic = ibPlayMusic;
    this.ivMusicIcon = ivMusicIcon;
    this.musicNameContainer = musicNameContainer;
    this.nameBadgeGroup = nameBadgeGroup;
    this.tvMusicDuration = tvMusicDuration;
    this.tvMusicName = tvMusicName;
    this.tvNewBadge = tvNewBadge;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMusicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach. parent only supplies layout params, and attachment is
    // done separately by addView, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_music, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicBinding bind(@NonNull View rootView) {
    int id;
    // The eight lookups run in field order, and id keeps the last id tried, so a break reports the
    // earliest missing view. For example, if both tvMusicDuration and tvNewBadge are absent, the
    // first five lookups pass and the message names tvMusicDuration.
    missingId: {
      id = R.id.ibLikeMusic;
      ImageButton ibLikeMusic = ViewBindings.findChildViewById(rootView, id);
      if (ibLikeMusic == null) {
        break missingId;
      }

      id = R.id.ibPlayMusic;
      ImageButton ibPlayMusic = ViewBindings.findChildViewById(rootView, id);
      if (ibPlayMusic == null) {
        break missingId;
      }

      id = R.id.ivMusicIcon;
      ImageView ivMusicIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMusicIcon == null) {
        break missingId;
      }

      id = R.id.musicNameContainer;
      LinearLayout musicNameContainer = ViewBindings.findChildViewById(rootView, id);
      if (musicNameContainer == null) {
        break missingId;
      }

      id = R.id.nameBadgeGroup;
      LinearLayout nameBadgeGroup = ViewBindings.findChildViewById(rootView, id);
      if (nameBadgeGroup == null) {
        break missingId;
      }

      id = R.id.tvMusicDuration;
      TextView tvMusicDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicDuration == null) {
        break missingId;
      }

      id = R.id.tvMusicName;
      // The generic lookup is cast to AlwaysMarqueeTextView on assignment, so a view with this id
      // but of another class throws ClassCastException rather than breaking out of the block.
      AlwaysMarqueeTextView tvMusicName = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicName == null) {
        break missingId;
      }

      id = R.id.tvNewBadge;
      TextView tvNewBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvNewBadge == null) {
        break missingId;
      }

      return new ItemMusicBinding((ConstraintLayout) rootView, ibLikeMusic, ibPlayMusic, ivMusicIcon,
          musicNameContainer, nameBadgeGroup, tvMusicDuration, tvMusicName, tvNewBadge);
    }
    // Reached only through a break. getResourceName converts id into its package:id/entry form for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
