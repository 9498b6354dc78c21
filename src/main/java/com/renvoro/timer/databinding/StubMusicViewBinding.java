/*
 * Binds the music view stub layout, where the root is the only view. bind casts it to MusicView
 * and exposes it through both getRoot and the musicView field, so no IDs are looked up.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renvoro.timer.R;
import com.renvoro.timer.view.MusicView;

/**
 * {@link ViewBinding} for {@code stub_music_view.xml}.
 *
 * It provides type-safe access to views defined in this layout.
 */
public final class StubMusicViewBinding implements ViewBinding {
  @NonNull
  private final MusicView rootView;

  @NonNull
  public final MusicView musicView;

  private StubMusicViewBinding(@NonNull MusicView rootView, @NonNull MusicView musicView) {
    this.rootView = rootView;
    this.musicView = musicView;
  }

  @Override
  @NonNull
  public MusicView getRoot() {
    return rootView;
  }

  @NonNull
  public static StubMusicViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StubMusicViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false leaves attaching to the addView call below, which requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.stub_music_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StubMusicViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a MusicView fails here with ClassCastException. The same reference is
    // then used for both fields.
    MusicView musicView = (MusicView) rootView;

    return new StubMusicViewBinding((MusicView) rootView, musicView);
  }
}
