/*
 * Binds the home screen layout to final typed fields. The layout is a CoordinatorLayout with an
 * app bar, a nested scroll view and a set of cards: calendar, timer, date reminder, holiday
 * countdown, music player, barrage, user info and time tools. inflate builds the tree from the
 * layout resource and calls bind. bind looks up each required child by id in a fixed order and
 * throws on the first one missing, so a returned holder never has a null field. The root doubles
 * as homeCoordinatorLayout, and the two ViewStub fields point at placeholders whose content is
 * inflated only on demand.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.haibin.calendarview.CalendarView;
import com.renvoro.timer.R;
import com.renvoro.timer.ui.common.TimeToolsCardComponent;
import com.renvoro.timer.ui.common.UserInfoCardComponent;
import com.renvoro.timer.view.DateReminderView;
import com.renvoro.timer.view.HolidayCountdownView;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialCardView barrageCard;

  @NonNull
  public final MaterialCardView calendarCard;

  @NonNull
  public final LinearLayout calendarHeaderLeft;

  @NonNull
  public final TextView calendarTitle;

  @NonNull
  public final TextView calendarTitlePrefix;

  @NonNull
  public final CalendarView calendarView;

  @NonNull
  public final MaterialCardView dateReminderCard;

  @NonNull
  public final DateReminderView dateReminderView;

  @NonNull
  public final FrameLayout flToday;

  @NonNull
  public final MaterialCardView holidayCountdownCard;

  @NonNull
  public final HolidayCountdownView holidayCountdownView;

  @NonNull
  public final AppBarLayout homeAppBarLayout;

  /**
   * Refers to the same object as rootView, because bind fills it from the root itself rather than
   * from a child lookup.
   */
  @NonNull
  public final CoordinatorLayout homeCoordinatorLayout;

  @NonNull
  public final NestedScrollView homeScrollView;

  @NonNull
  public final MaterialCardView musicPlayerCard;

  /**
   * A ViewStub removes itself from the hierarchy when inflated. After that, this field still
   * refers to the detached stub and not to the view that replaced it.
   */
  @NonNull
  public final ViewStub stubBarrageView;

  @NonNull
  public final ViewStub stubMusicView;

  @NonNull
  public final TimeToolsCardComponent timeToolsCard;

  @NonNull
  public final MaterialCardView timerCard;

  @NonNull
  public final TextView tvDaysInfo;

  @NonNull
  public final UserInfoCardComponent userInfoCard;

  /**
   * Only bind calls this, and only after every view has been found, so all fields are non-null.
   */
  private FragmentHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView barrageCard, @NonNull MaterialCardView calendarCard,
      @NonNull LinearLayout calendarHeaderLeft, @NonNull TextView calendarTitle,
      @NonNull TextView calendarTitlePrefix, @NonNull CalendarView calendarView,
      @NonNull MaterialCardView dateReminderCard, @NonNull DateReminderView dateReminderView,
      @NonNull FrameLayout flToday, @NonNull MaterialCardView holidayCountdownCard,
      @NonNull HolidayCountdownView holidayCountdownView, @NonNull AppBarLayout homeAppBarLayout,
      @NonNull CoordinatorLayout homeCoordinatorLayout, @NonNull NestedScrollView homeScrollView,
      @NonNull MaterialCardView musicPlayerCard, @NonNull ViewStub stubBarrageView,
      @NonNull ViewStub stubMusicView, @NonNull TimeToolsCardComponent timeToolsCard,
      @NonNull MaterialCardView timerCard, @NonNull TextView tvDaysInfo,
      @NonNull UserInfoCardComponent userInfoCard) {
    this.rootView = rootView;
    this.barrageCard = barrageCard;
    this.calendarCard = calendarCard;
    this.calendarHeaderLeft = calendarHeaderLeft;
    this.calendarTitle = calendarTitle;
    this.calendarTitlePrefix = calendarTitlePrefix;
    this.calendarView = calendarView;
    this.dateReminderCard = dateReminderCard;
    this.dateReminderView = dateReminderView;
    this.flToday = flToday;
    this.holidayCountdownCard = holidayCountdownCard;
    this.holidayCountdownView = holidayCountdownView;
    this.homeAppBarLayout = homeAppBarLayout;
    this.homeCoordinatorLayout = homeCoordinatorLayout;
    this.homeScrollView = homeScrollView;
    this.musicPlayerCard = musicPlayerCard;
    this.stubBarrageView = stubBarrageView;
    this.stubMusicView = stubMusicView;
    this.timeToolsCard = timeToolsCard;
    this.timerCard = timerCard;
    this.tvDaysInfo = tvDaysInfo;
    this.userInfoCard = userInfoCard;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the root's layout attributes get no params from a container, and the tree
   * is returned unattached.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; the root is added by addView instead, so the
    // binding is built the same way in both modes. A null parent with attachToParent true throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id in id before searching, and any failure breaks out of this block.
    // The code after the block runs only on a failure and turns that id into the exception. The
    // order of lookups decides which id is reported when several are missing: with both
    // calendarCard and timerCard absent, the message names calendarCard.
    missingId: {
      id = R.id.barrageCard;
      MaterialCardView barrageCard = ViewBindings.findChildViewById(rootView, id);
      if (barrageCard == null) {
        break missingId;
      }

      id = R.id.calendarCard;
      MaterialCardView calendarCard = ViewBindings.findChildViewById(rootView, id);
      if (calendarCard == null) {
        break missingId;
      }

      id = R.id.calendarHeaderLeft;
      LinearLayout calendarHeaderLeft = ViewBindings.findChildViewById(rootView, id);
      if (calendarHeaderLeft == null) {
        break missingId;
      }

      id = R.id.calendarTitle;
      TextView calendarTitle = ViewBindings.findChildViewById(rootView, id);
      if (calendarTitle == null) {
        break missingId;
      }

      id = R.id.calendarTitlePrefix;
      TextView calendarTitlePrefix = ViewBindings.findChildViewById(rootView, id);
      if (calendarTitlePrefix == null) {
        break missingId;
      }

      id = R.id.calendarView;
      CalendarView calendarView = ViewBindings.findChildViewById(rootView, id);
      if (calendarView == null) {
        break missingId;
      }

      id = R.id.dateReminderCard;
      MaterialCardView dateReminderCard = ViewBindings.findChildViewById(rootView, id);
      if (dateReminderCard == null) {
        break missingId;
      }

      id = R.id.dateReminderView;
      DateReminderView dateReminderView = ViewBindings.findChildViewById(rootView, id);
      if (dateReminderView == null) {
        break missingId;
      }

      id = R.id.fl_today;
      FrameLayout flToday = ViewBindings.findChildViewById(rootView, id);
      if (flToday == null) {
        break missingId;
      }

      id = R.id.holidayCountdownCard;
      MaterialCardView holidayCountdownCard = ViewBindings.findChildViewById(rootView, id);
      if (holidayCountdownCard == null) {
        break missingId;
      }

      id = R.id.holidayCountdownView;
      HolidayCountdownView holidayCountdownView = ViewBindings.findChildViewById(rootView, id);
      if (holidayCountdownView == null) {
        break missingId;
      }

      id = R.id.homeAppBarLayout;
      AppBarLayout homeAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (homeAppBarLayout == null) {
        break missingId;
      }

      // The root is taken directly as the coordinator layout instead of being looked up, so it
      // needs no null check. A root of any other type throws ClassCastException here.
      CoordinatorLayout homeCoordinatorLayout = (CoordinatorLayout) rootView;

      // The scroll view's resource id is home_scroll_view, not the field name. A layout change
      // that renames it must be matched here, or bind throws for every inflation.
      id = R.id.home_scroll_view;
      NestedScrollView homeScrollView = ViewBindings.findChildViewById(rootView, id);
      if (homeScrollView == null) {
        break missingId;
      }

      id = R.id.musicPlayerCard;
      MaterialCardView musicPlayerCard = ViewBindings.findChildViewById(rootView, id);
      if (musicPlayerCard == null) {
        break missingId;
      }

      // The stubs must still be in the tree when bind runs. Binding a tree in which a stub has
      // already been inflated makes this lookup fail, since the stub is no longer in the
      // hierarchy, and the whole bind throws.
      id = R.id.stubBarrageView;
      ViewStub stubBarrageView = ViewBindings.findChildViewById(rootView, id);
      if (stubBarrageView == null) {
        break missingId;
      }

      id = R.id.stubMusicView;
      ViewStub stubMusicView = ViewBindings.findChildViewById(rootView, id);
      if (stubMusicView == null) {
        break missingId;
      }

      id = R.id.timeToolsCard;
      TimeToolsCardComponent timeToolsCard = ViewBindings.findChildViewById(rootView, id);
      if (timeToolsCard == null) {
        break missingId;
      }

      id = R.id.timerCard;
      MaterialCardView timerCard = ViewBindings.findChildViewById(rootView, id);
      if (timerCard == null) {
        break missingId;
      }

      id = R.id.tvDaysInfo;
      TextView tvDaysInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysInfo == null) {
        break missingId;
      }

      id = R.id.userInfoCard;
      UserInfoCardComponent userInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (userInfoCard == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order: the root, then the twenty looked-up
      // views with the cast coordinator layout in its place among them.
      return new FragmentHomeBinding((CoordinatorLayout) rootView, barrageCard, calendarCard,
          calendarHeaderLeft, calendarTitle, calendarTitlePrefix, calendarView, dateReminderCard,
          dateReminderView, flToday, holidayCountdownCard, holidayCountdownView, homeAppBarLayout,
          homeCoordinatorLayout, homeScrollView, musicPlayerCard, stubBarrageView, stubMusicView,
          timeToolsCard, timerCard, tvDaysInfo, userInfoCard);
    }
    // getResourceName gives package:type/name. A missing fl_today produces "Missing required view
    // with ID: com.renvoro.timer:id/fl_today".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
