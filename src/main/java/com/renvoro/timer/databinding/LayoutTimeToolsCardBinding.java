/*
 * Binds a card with two tab labels, a tab row, a title, a subtitle and two included panels, and
 * wraps each panel in its own nested binding. inflate attaches the layout to the caller's
 * container and binds that container. bind finds each child by id in a fixed order and passes the
 * two panel views to their own bind methods. It builds the card binding only when all seven
 * lookups succeed.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.timer.R;

public final class LayoutTimeToolsCardBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LayoutToolsCountdownPanelBinding panelCountdown;

  @NonNull
  public final LayoutToolsStopwatchPanelBinding panelStopwatch;

  @NonNull
  public final TextView tabCountdown;

  @NonNull
  public final TextView tabStopwatch;

  @NonNull
  public final LinearLayout toolsTimerTabGroup;

  @NonNull
  public final TextView tvTimerCardTitle;

  @NonNull
  public final TextView tvTimerSubtitle;

  private LayoutTimeToolsCardBinding(@NonNull View rootView,
      @NonNull LayoutToolsCountdownPanelBinding panelCountdown,
      @NonNull LayoutToolsStopwatchPanelBinding panelStopwatch, @NonNull TextView tabCountdown,
      @NonNull TextView tabStopwatch, @NonNull LinearLayout toolsTimerTabGroup,
      @NonNull TextView tvTimerCardTitle, @NonNull TextView tvTimerSubtitle) {
    this.rootView = rootView;
    this.panelCountdown = panelCountdown;
    this.panelStopwatch = panelStopwatch;
    this.tabCountdown = tabCountdown;
    this.tabStopwatch = tabStopwatch;
    this.toolsTimerTabGroup = toolsTimerTabGroup;
    this.tvTimerCardTitle = tvTimerCardTitle;
    this.tvTimerSubtitle = tvTimerSubtitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTimeToolsCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the inflated views to parent, so the following bind searches parent and getRoot
    // later returns parent.
    inflater.inflate(R.layout.layout_time_tools_card, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutTimeToolsCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each null lookup breaks out with id still holding the id just searched for, so the exception
    // after the block names the first missing view in this order.
    missingId: {
      id = R.id.panelCountdown;
      View panelCountdown = ViewBindings.findChildViewById(rootView, id);
      if (panelCountdown == null) {
        break missingId;
      }
      // Runs only after the panel view was found, so a missing panel takes the missing-id path
      // here. Anything the nested bind throws propagates unchanged and skips the remaining
      // lookups.
      LayoutToolsCountdownPanelBinding binding_panelCountdown = LayoutToolsCountdownPanelBinding.bind(panelCountdown);

      id = R.id.panelStopwatch;
      View panelStopwatch = ViewBindings.findChildViewById(rootView, id);
      if (panelStopwatch == null) {
        break missingId;
      }
      LayoutToolsStopwatchPanelBinding binding_panelStopwatch = LayoutToolsStopwatchPanelBinding.bind(panelStopwatch);

      id = R.id.tabCountdown;
      TextView tabCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tabCountdown == null) {
        break missingId;
      }

      id = R.id.tabStopwatch;
      TextView tabStopwatch = ViewBindings.findChildViewById(rootView, id);
      if (tabStopwatch == null) {
        break missingId;
      }

      id = R.id.toolsTimerTabGroup;
      LinearLayout toolsTimerTabGroup = ViewBindings.findChildViewById(rootView, id);
      if (toolsTimerTabGroup == null) {
        break missingId;
      }

      id = R.id.tvTimerCardTitle;
      TextView tvTimerCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTimerCardTitle == null) {
        break missingId;
      }

      id = R.id.tvTimerSubtitle;
      TextView tvTimerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTimerSubtitle == null) {
        break missingId;
      }

      // Both nested bindings were created before the tab and title lookups, so a later miss
      // discards them along with everything else.
      return new LayoutTimeToolsCardBinding(rootView, binding_panelCountdown,
          binding_panelStopwatch, tabCountdown, tabStopwatch, toolsTimerTabGroup,
          tvTimerCardTitle, tvTimerSubtitle);
    }
    // Reached only through a break. getResourceName turns the numeric id of the first missing view
    // into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
