/*
 * Binds the barrage stub layout, whose single view is its own root. bind casts that root to
 * BarrageView and stores it both as rootView and as barrageView, with no ID lookups.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renvoro.timer.R;
import com.renvoro.timer.view.BarrageView;

/**
 * {@link ViewBinding} for {@code stub_barrage_view.xml}.
 *
 * It provides type-safe access to views defined in this layout.
 */
public final class StubBarrageViewBinding implements ViewBinding {
  @NonNull
  private final BarrageView rootView;

  @NonNull
  public final BarrageView barrageView;

  private StubBarrageViewBinding(@NonNull BarrageView rootView, @NonNull BarrageView barrageView) {
    this.rootView = rootView;
    this.barrageView = barrageView;
  }

  @Override
  @NonNull
  public BarrageView getRoot() {
    return rootView;
  }

  @NonNull
  public static StubBarrageViewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so no layout params are derived and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StubBarrageViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only for layout params. Attaching happens below and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.stub_barrage_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StubBarrageViewBinding bind(@NonNull View rootView) {
    // With no child lookups to fail, this explicit check is the only null guard before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a BarrageView. The same reference fills both
    // fields.
    BarrageView barrageView = (BarrageView) rootView;

    return new StubBarrageViewBinding((BarrageView) rootView, barrageView);
  }
}
