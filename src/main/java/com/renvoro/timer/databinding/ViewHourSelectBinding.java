/*
 * Gives typed access to the views of the view_hour_select layout: a LinearLayout root with twelve
 * children, namely a CheckBox and two GridLayouts for each of the prefixes am, dawn, night and pm.
 * inflate builds the tree and passes its root to bind, which resolves all twelve children by id
 * and constructs the instance. The binding shares the views with the tree rather than copying
 * them. A missing id aborts binding with a NullPointerException that names it.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class ViewHourSelectBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it has no public field because the root needs no
   * lookup.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Fields, constructor parameters and lookups in bind follow the same order, so all three must
   * change together when a view is added.
   */
  @NonNull
  public final CheckBox amAll;

  @NonNull
  public final GridLayout amGridBottom;

  @NonNull
  public final GridLayout amGridTop;

  @NonNull
  public final CheckBox dawnAll;

  @NonNull
  public final GridLayout dawnGridBottom;

  @NonNull
  public final GridLayout dawnGridTop;

  @NonNull
  public final CheckBox nightAll;

  @NonNull
  public final GridLayout nightGridBottom;

  @NonNull
  public final GridLayout nightGridTop;

  @NonNull
  public final CheckBox pmAll;

  @NonNull
  public final GridLayout pmGridBottom;

  @NonNull
  public final GridLayout pmGridTop;

  /**
   * Private; only bind calls it, after every argument has been checked non-null.
   */
  private ViewHourSelectBinding(@NonNull LinearLayout rootView, @NonNull CheckBox amAll,
      @NonNull GridLayout amGridBottom, @NonNull GridLayout amGridTop, @NonNull CheckBox dawnAll,
      @NonNull GridLayout dawnGridBottom, @NonNull GridLayout dawnGridTop,
      @NonNull CheckBox nightAll, @NonNull GridLayout nightGridBottom,
      @NonNull GridLayout nightGridTop, @NonNull CheckBox pmAll, @NonNull GridLayout pmGridBottom,
      @NonNull GridLayout pmGridTop) {
    this.rootView = rootView;
    this.amAll = amAll;
    this.amGridBottom = amGridBottom;
    this.amGridTop = amGridTop;
    this.dawnAll = dawnAll;
    this.dawnGridBottom = dawnGridBottom;
    this.dawnGridTop = dawnGridTop;
    this.nightAll = nightAll;
    this.nightGridBottom = nightGridBottom;
    this.nightGridTop = nightGridTop;
    this.pmAll = pmAll;
    this.pmGridBottom = pmGridBottom;
    this.pmGridTop = pmGridTop;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHourSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params are not built by a container, and the caller must
    // add getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHourSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root rather than the parent, so bind can cast it to
    // LinearLayout. The parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_hour_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works for any tree rooted at a LinearLayout that holds these ids.
   */
  @NonNull
  public static ViewHourSelectBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // id keeps the value of the lookup that failed, so the first missing view in field order is
      // the one reported.
      id = R.id.amAll;
      CheckBox amAll = ViewBindings.findChildViewById(rootView, id);
      if (amAll == null) {
        break missingId;
      }

      id = R.id.amGridBottom;
      GridLayout amGridBottom = ViewBindings.findChildViewById(rootView, id);
      if (amGridBottom == null) {
        break missingId;
      }

      id = R.id.amGridTop;
      GridLayout amGridTop = ViewBindings.findChildViewById(rootView, id);
      if (amGridTop == null) {
        break missingId;
      }

      id = R.id.dawnAll;
      CheckBox dawnAll = ViewBindings.findChildViewById(rootView, id);
      if (dawnAll == null) {
        break missingId;
      }

      id = R.id.dawnGridBottom;
      GridLayout dawnGridBottom = ViewBindings.findChildViewById(rootView, id);
      if (dawnGridBottom == null) {
        break missingId;
      }

      id = R.id.dawnGridTop;
      GridLayout dawnGridTop = ViewBindings.findChildViewById(rootView, id);
      if (dawnGridTop == null) {
        break missingId;
      }

      id = R.id.nightAll;
      CheckBox nightAll = ViewBindings.findChildViewById(rootView, id);
      if (nightAll == null) {
        break missingId;
      }

      id = R.id.nightGridBottom;
      GridLayout nightGridBottom = ViewBindings.findChildViewById(rootView, id);
      if (nightGridBottom == null) {
        break missingId;
      }

      id = R.id.nightGridTop;
      GridLayout nightGridTop = ViewBindings.findChildViewById(rootView, id);
      if (nightGridTop == null) {
        break missingId;
      }

      id = R.id.pmAll;
      CheckBox pmAll = ViewBindings.findChildViewById(rootView, id);
      if (pmAll == null) {
        break missingId;
      }

      id = R.id.pmGridBottom;
      GridLayout pmGridBottom = ViewBindings.findChildViewById(rootView, id);
      if (pmGridBottom == null) {
        break missingId;
      }

      // This is the last of the twelve lookups; passing it means every field can be filled.
      id = R.id.pmGridTop;
      GridLayout pmGridTop = ViewBindings.findChildViewById(rootView, id);
      if (pmGridTop == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a LinearLayout throws ClassCastException
      // after all lookups have passed.
      return new ViewHourSelectBinding((LinearLayout) rootView, amAll, amGridBottom, amGridTop,
          dawnAll, dawnGridBottom, dawnGridTop, nightAll, nightGridBottom, nightGridTop, pmAll,
          pmGridBottom, pmGridTop);
    }
    // Converts the numeric id into its resource name, for example one ending in id/pmGridTop if
    // that grid were absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
