/*
 * Holds references to the views of the permission-guide dialog layout. The inflate methods build
 * the tree and pass its root to bind, which looks up ten required views by id in order. bind also
 * takes the root itself as a further field and hands everything to the private constructor. A
 * missing view ends the lookup and raises an exception naming its id, so no instance is ever built
 * with a gap.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class DialogPermissionGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnGuideClose;

  /**
   * Declared as a LinearLayout, so the layout element with this id must be a LinearLayout or a
   * subclass for the unchecked assignment in bind to succeed.
   */
  @NonNull
  public final LinearLayout btnGuideGo;

  @NonNull
  public final FrameLayout guideContentContainer;

  @NonNull
  public final NestedScrollView guideContentScroll;

  /**
   * Refers to the same object as rootView; bind fills it by casting the root instead of searching
   * for it.
   */
  @NonNull
  public final LinearLayout guideDialogRoot;

  @NonNull
  public final LinearLayout guideTitleRow;

  @NonNull
  public final ImageView ivGuideTitleIcon;

  @NonNull
  public final TextView tvGuideActionHint;

  @NonNull
  public final TextView tvGuideGoText;

  @NonNull
  public final TextView tvGuideMessage;

  @NonNull
  public final TextView tvGuideTitle;

  private DialogPermissionGuideBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnGuideClose, @NonNull LinearLayout btnGuideGo,
      @NonNull FrameLayout guideContentContainer, @NonNull NestedScrollView guideContentScroll,
      @NonNull LinearLayout guideDialogRoot, @NonNull LinearLayout guideTitleRow,
      @NonNull ImageView ivGuideTitleIcon, @NonNull TextView tvGuideActionHint,
      @NonNull TextView tvGuideGoText, @NonNull TextView tvGuideMessage,
      @NonNull TextView tvGuideTitle) {
    this.rootView = rootView;
    this.btnGuideClose = btnGuideClose;
    this.btnGuideGo = btnGuideGo;
    this.guideContentContainer = guideContentContainer;
    this.guideContentScroll = guideContentScroll;
    this.guideDialogRoot = guideDialogRoot;
    this.guideTitleRow = guideTitleRow;
    this.ivGuideTitleIcon = ivGuideTitleIcon;
    this.tvGuideActionHint = tvGuideActionHint;
    this.tvGuideGoText = tvGuideGoText;
    this.tvGuideMessage = tvGuideMessage;
    this.tvGuideTitle = tvGuideTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPermissionGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPermissionGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent without attaching, then attaches by hand. With attachToParent
    // true and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_permission_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id is set before each search, so a break out of the labeled block leaves it naming the view
   * that was not found; success returns from inside the block.
   */
  @NonNull
  public static DialogPermissionGuideBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnGuideClose;
      ImageButton btnGuideClose = ViewBindings.findChildViewById(rootView, id);
      if (btnGuideClose == null) {
        break missingId;
      }

      id = R.id.btnGuideGo;
      LinearLayout btnGuideGo = ViewBindings.findChildViewById(rootView, id);
      if (btnGuideGo == null) {
        break missingId;
      }

      id = R.id.guideContentContainer;
      FrameLayout guideContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (guideContentContainer == null) {
        break missingId;
      }

      id = R.id.guideContentScroll;
      NestedScrollView guideContentScroll = ViewBindings.findChildViewById(rootView, id);
      if (guideContentScroll == null) {
        break missingId;
      }

      // The root is taken by cast rather than looked up, because the child search only looks below
      // rootView and would never return the root itself. There is no null check here, and a root
      // that is not a LinearLayout throws ClassCastException.
      LinearLayout guideDialogRoot = (LinearLayout) rootView;

      id = R.id.guideTitleRow;
      LinearLayout guideTitleRow = ViewBindings.findChildViewById(rootView, id);
      if (guideTitleRow == null) {
        break missingId;
      }

      id = R.id.ivGuideTitleIcon;
      ImageView ivGuideTitleIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivGuideTitleIcon == null) {
        break missingId;
      }

      id = R.id.tvGuideActionHint;
      TextView tvGuideActionHint = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideActionHint == null) {
        break missingId;
      }

      id = R.id.tvGuideGoText;
      TextView tvGuideGoText = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideGoText == null) {
        break missingId;
      }

      id = R.id.tvGuideMessage;
      TextView tvGuideMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideMessage == null) {
        break missingId;
      }

      id = R.id.tvGuideTitle;
      TextView tvGuideTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideTitle == null) {
        break missingId;
      }

      // The root reaches the constructor twice, once as rootView and once as guideDialogRoot.
      return new DialogPermissionGuideBinding((LinearLayout) rootView, btnGuideClose, btnGuideGo,
          guideContentContainer, guideContentScroll, guideDialogRoot, guideTitleRow, ivGuideTitleIcon,
          tvGuideActionHint, tvGuideGoText, tvGuideMessage, tvGuideTitle);
    }
    // Reached only after a break, and reports the first missing id as its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
