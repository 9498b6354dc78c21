/*
 * Gives typed access to the delete icon and time text of the item_personalized_time layout.
 * inflate creates the layout and passes its root to bind. bind looks up both children by id and
 * constructs the holder only when both exist; otherwise it throws, naming the missing id.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class ItemPersonalizedTimeBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts its argument to LinearLayout, so any other root type throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final TextView tvTime;

  private ItemPersonalizedTimeBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDelete,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPersonalizedTimeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPersonalizedTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches here. addView does so next, and it needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_personalized_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPersonalizedTimeBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break reports the first absent view. If both are missing,
    // the message names btnDelete rather than tvTime.
    missingId: {
      id = R.id.btnDelete;
      ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      return new ItemPersonalizedTimeBinding((LinearLayout) rootView, btnDelete, tvTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
