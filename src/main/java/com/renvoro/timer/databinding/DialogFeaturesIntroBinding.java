/*
 * Binds the R.layout.dialog_features_intro tree so that its close button, two text views and a
 * LinearLayout can be used as typed fields. inflate builds the tree and passes the root to bind.
 * bind finds the four views in a fixed order and throws at the first one that is absent; otherwise
 * it wraps them with the CardView root in a new instance.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class DialogFeaturesIntroBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final TextView dialogContent;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final LinearLayout layoutScenarios;

  /**
   * dialogContent and dialogTitle are both TextView, so swapping them in the call from bind would
   * still compile; the parameter order must stay aligned with that call.
   */
  private DialogFeaturesIntroBinding(@NonNull CardView rootView, @NonNull ImageView btnClose,
      @NonNull TextView dialogContent, @NonNull TextView dialogTitle,
      @NonNull LinearLayout layoutScenarios) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.dialogContent = dialogContent;
    this.dialogTitle = dialogTitle;
    this.layoutScenarios = layoutScenarios;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFeaturesIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFeaturesIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's layout parameters here; the addView call below needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_features_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFeaturesIntroBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, which is then reported.
    int id;
    missingId: {
      // Lookups run in this order, so if both dialog_title and layout_scenarios are absent, only
      // dialog_title is named in the error, and the second is reported only after the first is
      // restored.
      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.dialog_content;
      TextView dialogContent = ViewBindings.findChildViewById(rootView, id);
      if (dialogContent == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.layout_scenarios;
      LinearLayout layoutScenarios = ViewBindings.findChildViewById(rootView, id);
      if (layoutScenarios == null) {
        break missingId;
      }

      // All four lookups passed; a root that is not a CardView still fails at this cast.
      return new DialogFeaturesIntroBinding((CardView) rootView, btnClose, dialogContent,
          dialogTitle, layoutScenarios);
    }
    // The message carries the id in package:id/name form, such as the name for dialog_title,
    // rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
