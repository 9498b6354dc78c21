/*
 * Collects typed references to the views of a converter card: an icon, a title, a divider, an
 * input field and a button panel with convert, clear and copy buttons. inflate adds the layout's
 * views into a required parent and then binds against that parent, so getRoot returns the parent,
 * not a view created by the layout. bind looks up each child by ID in a fixed order and throws a
 * NullPointerException naming the first one it cannot find.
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
 * The root is typed as a plain View because bind accepts any view, including the parent passed to
 * inflate.
 */
public final class LayoutBaseConverterCardBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout baseConverterButtonPanel;

  /**
   * Typed as plain View, so a view of any class under this ID passes the lookup.
   */
  @NonNull
  public final View baseConverterDivider;

  @NonNull
  public final EditText baseConverterInput;

  @NonNull
  public final MaterialButton btnConvert;

  @NonNull
  public final MaterialButton btnConverterClear;

  @NonNull
  public final MaterialButton btnConverterCopy;

  @NonNull
  public final ImageView icBaseConverter;

  @NonNull
  public final TextView tvBaseConverterTitle;

  /**
   * Used only by bind, after every lookup has produced a non-null view.
   */
  private LayoutBaseConverterCardBinding(@NonNull View rootView,
      @NonNull LinearLayout baseConverterButtonPanel, @NonNull View baseConverterDivider,
      @NonNull EditText baseConverterInput, @NonNull MaterialButton btnConvert,
      @NonNull MaterialButton btnConverterClear, @NonNull MaterialButton btnConverterCopy,
      @NonNull ImageView icBaseConverter, @NonNull TextView tvBaseConverterTitle) {
    this.rootView = rootView;
    this.baseConverterButtonPanel = baseConverterButtonPanel;
    this.baseConverterDivider = baseConverterDivider;
    this.baseConverterInput = baseConverterInput;
    this.btnConvert = btnConvert;
    this.btnConverterClear = btnConverterClear;
    this.btnConverterCopy = btnConverterCopy;
    this.icBaseConverter = icBaseConverter;
    this.tvBaseConverterTitle = tvBaseConverterTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBaseConverterCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not enforced at run time, so a null parent is rejected here with the message
    // "parent" before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent; its return value is ignored
    // because the binding is built from parent directly.
    inflater.inflate(R.layout.layout_base_converter_card, parent);
    // The lookups search everything under parent, not only the views this call just added.
    return bind(parent);
  }

  @NonNull
  public static LayoutBaseConverterCardBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it holding the ID that was not found; the
    // lookups after that point are skipped.
    missingId: {
      id = R.id.base_converter_button_panel;
      LinearLayout baseConverterButtonPanel = ViewBindings.findChildViewById(rootView, id);
      if (baseConverterButtonPanel == null) {
        break missingId;
      }

      id = R.id.base_converter_divider;
      View baseConverterDivider = ViewBindings.findChildViewById(rootView, id);
      if (baseConverterDivider == null) {
        break missingId;
      }

      id = R.id.base_converter_input;
      EditText baseConverterInput = ViewBindings.findChildViewById(rootView, id);
      if (baseConverterInput == null) {
        break missingId;
      }

      id = R.id.btn_convert;
      MaterialButton btnConvert = ViewBindings.findChildViewById(rootView, id);
      if (btnConvert == null) {
        break missingId;
      }

      id = R.id.btn_converter_clear;
      MaterialButton btnConverterClear = ViewBindings.findChildViewById(rootView, id);
      if (btnConverterClear == null) {
        break missingId;
      }

      id = R.id.btn_converter_copy;
      MaterialButton btnConverterCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnConverterCopy == null) {
        break missingId;
      }

      id = R.id.ic_base_converter;
      ImageView icBaseConverter = ViewBindings.findChildViewById(rootView, id);
      if (icBaseConverter == null) {
        break missingId;
      }

      id = R.id.tv_base_converter_title;
      TextView tvBaseConverterTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBaseConverterTitle == null) {
        break missingId;
      }

      return new LayoutBaseConverterCardBinding(rootView, baseConverterButtonPanel,
          baseConverterDivider, baseConverterInput, btnConvert, btnConverterClear, btnConverterCopy,
          icBaseConverter, tvBaseConverterTitle);
    }
    // Converts the numeric ID to its resource name so the exception message says which view was
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
