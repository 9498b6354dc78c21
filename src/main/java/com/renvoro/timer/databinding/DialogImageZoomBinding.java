/*
 * Ties the dialog_image_zoom layout to typed fields: a leaf-layer FrameLayout, a
 * ShapeableImageView and a TextView under a FrameLayout root. inflate builds and optionally
 * attaches the tree, then bind resolves each child by id. bind throws on the first missing child,
 * so a returned binding has no null fields. flZoomRoot is not looked up; it is the root itself, so
 * it and getRoot return the same FrameLayout.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.renvoro.timer.R;

public final class DialogImageZoomBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Looked up under the snake_case id fl_leaf_layer; the layout ids here use underscores, unlike
   * the camelCase fields.
   */
  @NonNull
  public final FrameLayout flLeafLayer;

  @NonNull
  public final FrameLayout flZoomRoot;

  @NonNull
  public final ShapeableImageView ivZoomImage;

  @NonNull
  public final TextView tvAuthorSign;

  /**
   * Private. bind calls it only after fl_leaf_layer, iv_zoom_image and tv_author_sign were all
   * found.
   */
  private DialogImageZoomBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout flLeafLayer,
      @NonNull FrameLayout flZoomRoot, @NonNull ShapeableImageView ivZoomImage,
      @NonNull TextView tvAuthorSign) {
    this.rootView = rootView;
    this.flLeafLayer = flLeafLayer;
    this.flZoomRoot = flZoomRoot;
    this.ivZoomImage = ivZoomImage;
    this.tvAuthorSign = tvAuthorSign;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImageZoomBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attaching, so the root gets no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImageZoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's LayoutParams here. Attaching is done by addView, which fails
    // on a null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_image_zoom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImageZoomBinding bind(@NonNull View rootView) {
    int id;
    // Each id is assigned before its lookup, so a break leaves the failing one in id. For example,
    // a missing tv_author_sign makes the message end in that entry name.
    missingId: {
      id = R.id.fl_leaf_layer;
      FrameLayout flLeafLayer = ViewBindings.findChildViewById(rootView, id);
      if (flLeafLayer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout, but only after
      // fl_leaf_layer was found.
      FrameLayout flZoomRoot = (FrameLayout) rootView;

      id = R.id.iv_zoom_image;
      ShapeableImageView ivZoomImage = ViewBindings.findChildViewById(rootView, id);
      if (ivZoomImage == null) {
        break missingId;
      }

      id = R.id.tv_author_sign;
      TextView tvAuthorSign = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthorSign == null) {
        break missingId;
      }

      return new DialogImageZoomBinding((FrameLayout) rootView, flLeafLayer, flZoomRoot,
          ivZoomImage, tvAuthorSign);
    }
    // The resource name shows the underscore id as declared in the layout, not the camelCase field
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
