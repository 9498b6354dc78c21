/*
 * Binds the timer screen layout to final typed fields. The layout is a CoordinatorLayout holding
 * an app bar, a nested scroll view, a battery whitelist card, a usage component and a user info
 * card. Both inflate overloads produce the tree and hand it to bind, which checks the five
 * children by id in declaration order and throws naming the first one absent. The root is also
 * exposed as timerCoordinatorLayout, so it is reachable through that field and through getRoot.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.renvoro.timer.R;
import com.renvoro.timer.ui.common.UsageComponent;
import com.renvoro.timer.ui.common.UserInfoCardComponent;

public final class FragmentTimerBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialCardView batteryWhitelistCard;

  @NonNull
  public final AppBarLayout timerAppBarLayout;

  @NonNull
  public final CoordinatorLayout timerCoordinatorLayout;

  @NonNull
  public final NestedScrollView timerScrollView;

  @NonNull
  public final UsageComponent usageComponent;

  @NonNull
  public final UserInfoCardComponent userInfoCard;

  /**
   * Called only by bind once every lookup has succeeded, so none of the six view fields is null.
   */
  private FragmentTimerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView batteryWhitelistCard, @NonNull AppBarLayout timerAppBarLayout,
      @NonNull CoordinatorLayout timerCoordinatorLayout, @NonNull NestedScrollView timerScrollView,
      @NonNull UsageComponent usageComponent, @NonNull UserInfoCardComponent userInfoCard) {
    this.rootView = rootView;
    this.batteryWhitelistCard = batteryWhitelistCard;
    this.timerAppBarLayout = timerAppBarLayout;
    this.timerCoordinatorLayout = timerCoordinatorLayout;
    this.timerScrollView = timerScrollView;
    this.usageComponent = usageComponent;
    this.userInfoCard = userInfoCard;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The explicit addView handles attachment and throws
    // NullPointerException if attachToParent is true with a null parent.
    View root = inflater.inflate(R.layout.fragment_timer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTimerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order batteryWhitelistCard, timerAppBarLayout, timer_scroll_view,
    // usage_component, userInfoCard. If the app bar and the scroll view are both absent, the
    // message names timerAppBarLayout.
    missingId: {
      id = R.id.batteryWhitelistCard;
      MaterialCardView batteryWhitelistCard = ViewBindings.findChildViewById(rootView, id);
      if (batteryWhitelistCard == null) {
        break missingId;
      }

      id = R.id.timerAppBarLayout;
      AppBarLayout timerAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (timerAppBarLayout == null) {
        break missingId;
      }

      // Taken from the root by a cast rather than a lookup, so it cannot be missing. A root of
      // another type throws ClassCastException, and the same object is passed again as rootView
      // below.
      CoordinatorLayout timerCoordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.timer_scroll_view;
      NestedScrollView timerScrollView = ViewBindings.findChildViewById(rootView, id);
      if (timerScrollView == null) {
        break missingId;
      }

      id = R.id.usage_component;
      UsageComponent usageComponent = ViewBindings.findChildViewById(rootView, id);
      if (usageComponent == null) {
        break missingId;
      }

      id = R.id.userInfoCard;
      UserInfoCardComponent userInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (userInfoCard == null) {
        break missingId;
      }

      return new FragmentTimerBinding((CoordinatorLayout) rootView, batteryWhitelistCard,
          timerAppBarLayout, timerCoordinatorLayout, timerScrollView, usageComponent, userInfoCard);
    }
    // A missing usage_component gives "Missing required view with ID:
    // com.renvoro.timer:id/usage_component".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
