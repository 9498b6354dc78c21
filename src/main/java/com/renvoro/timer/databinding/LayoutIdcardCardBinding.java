/*
 * Collects typed references to the views of a card with an icon, a title, a divider, an EditText
 * and a button panel with parse, copy and clear buttons. inflate places the layout's views into a
 * required parent and binds against that parent, so the binding's root is the parent. bind
 * resolves each child by ID and fails with a NullPointerException naming the first view it cannot
 * find.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

/**
 * Instances are immutable and come only from bind, directly or through inflate.
 */
public final class LayoutIdcardCardBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnCopy;

  @NonNull
  public final MaterialButton btnParse;

  @NonNull
  public final ImageView icIdcard;

  @NonNull
  public final LinearLayout idcardButtonPanel;

  @NonNull
  public final EditText idcardContent;

  /**
   * Declared as plain View, so the lookup accepts a view of any class under this ID.
   */
  @NonNull
  public final View idcardDivider;

  @NonNull
  public final TextView tvIdcardTitle;

  /**
   * Private and reached only after bind has found all eight child views.
   */
  private LayoutIdcardCardBinding(@NonNull View rootView, @NonNull MaterialButton btnClear,
      @NonNull MaterialButton btnCopy, @NonNull MaterialButton btnParse,
      @NonNull ImageView icIdcard, @NonNull LinearLayout idcardButtonPanel,
      @NonNull EditText idcardContent, @NonNull View idcardDivider,
      @NonNull TextView tvIdcardTitle) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnCopy = btnCopy;
    this.btnParse = btnParse;
    this.icIdcard = icIdcard;
    this.idcardButtonPanel = idcardButtonPanel;
    this.idcardContent = idcardContent;
    this.idcardDivider = idcardDivider;
    this.tvIdcardTitle = tvIdcardTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutIdcardCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Explicit check because @NonNull is only an annotation; a null parent throws with the message
    // "parent" before inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the inflated views to parent; the return value is not needed because bind receives
    // parent itself.
    inflater.inflate(R.layout.layout_idcard_card, parent);
    // getRoot will return parent, and the lookups cover the parent's whole subtree.
    return bind(parent);
  }

  @NonNull
  public static LayoutIdcardCardBinding bind(@NonNull View rootView) {
    int id;
    // Stores each ID before looking it up, so after a break, id identifies the missing view and
    // the checks after it are skipped.
    missingId: {
      id = R.id.btn_clear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_copy;
      MaterialButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_parse;
      MaterialButton btnParse = ViewBindings.findChildViewById(rootView, id);
      if (btnParse == null) {
        break missingId;
      }

      id = R.id.ic_idcard;
      ImageView icIdcard = ViewBindings.findChildViewById(rootView, id);
      if (icIdcard == null) {
        break missingId;
      }

      id = R.id.idcard_button_panel;
      LinearLayout idcardButtonPanel = ViewBindings.findChildViewById(rootView, id);
      if (idcardButtonPanel == null) {
        break missingId;
      }

      id = R.id.idcard_content;
      EditText idcardContent = ViewBindings.findChildViewById(rootView, id);
      if (idcardContent == null) {
        break missingId;
      }

      id = R.id.idcard_divider;
      View idcardDivider = ViewBindings.findChildViewById(rootView, id);
      if (idcardDivider == null) {
        break missingId;
      }

      id = R.id.tv_idcard_title;
      TextView tvIdcardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvIdcardTitle == null) {
        break missingId;
      }

      return new LayoutIdcardCardBinding(rootView, btnClear, btnCopy, btnParse, icIdcard,
          idcardButtonPanel, idcardContent, idcardDivider, tvIdcardTitle);
    }
    // Runs only after a break; the resource name of the missing ID makes up the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
