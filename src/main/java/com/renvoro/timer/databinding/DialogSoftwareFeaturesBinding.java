/*
 * Binds the software-features dialog to typed fields: a CardView root with a close image, a title
 * and an end note. inflate builds it from R.layout.dialog_software_features, and bind finds the
 * three children in order, throwing with the first id it cannot find.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class DialogSoftwareFeaturesBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * This is an ImageView, so bind attaches no click handling, and callers must add their own
   * listener.
   */
  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final TextView tvEndNote;

  private DialogSoftwareFeaturesBinding(@NonNull CardView rootView, @NonNull ImageView btnClose,
      @NonNull TextView dialogTitle, @NonNull TextView tvEndNote) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.dialogTitle = dialogTitle;
    this.tvEndNote = tvEndNote;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSoftwareFeaturesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSoftwareFeaturesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_software_features, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSoftwareFeaturesBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it below.
    int id;
    missingId: {
      // This layout uses R.id.btn_close, while the price dialog uses R.id.btnClose. The field name
      // need not match the id.
      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.tv_end_note;
      TextView tvEndNote = ViewBindings.findChildViewById(rootView, id);
      if (tvEndNote == null) {
        break missingId;
      }

      // The cast and construction run only when all three lookups succeed. A root of another type
      // throws ClassCastException at this point.
      return new DialogSoftwareFeaturesBinding((CardView) rootView, btnClose, dialogTitle,
          tvEndNote);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
