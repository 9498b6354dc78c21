/*
 * Builds typed references to the views of the battery whitelist card layout and looks them up
 * once, so callers never search the view tree again. A caller gets an instance from one of the two
 * inflate methods, which inflate the layout and pass its root to bind. A caller can also call bind
 * directly on a view tree it already has. bind looks up all 104 child ids in a fixed order and
 * stops at the first one that is absent, naming it in a NullPointerException. Otherwise it passes
 * every view to the private constructor, which only stores them, and no field changes after that.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

/**
 * 电池白名单卡片内容布局的ViewBinding
 * <p>
 * 此文件为自动生成的 ViewBinding 类
 * 基于 {@code res/layout/include_battery_whitelist_card_content.xml} 布局文件生成，
 * 提供对XML布局中所有视图的类型安全访问
 * <p>
 * 视图按品牌分组：OPPO / 华为 / 小米 / vivo / 其他品牌，
 * 每组包含标题栏、展开箭头、说明、提示、状态按钮和手动设置按钮
 */
public final class IncludeBatteryWhitelistCardContentBinding implements ViewBinding {
  /**
   * Root of the layout; it is private, so callers reach it only through getRoot. bind casts it to
   * LinearLayout, so the layout's top element must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The button, message and title of the card's own heading. Only these three fields and one
   * standalone container further down lie outside the brand groups.
   */
  @NonNull
  public final MaterialButton batteryWhitelistCardButton;

  /**
   * Message and title are both TextView and sit next to each other in every argument list, so
   * swapping them would still compile while binding the wrong view.
   */
  @NonNull
  public final TextView batteryWhitelistCardMessage;

  @NonNull
  public final TextView batteryWhitelistCardTitle;

  /**
   * First brand group, which has a single section. Each section is nine views sharing one prefix,
   * with the suffixes Content, Description, ExpandArrow, Header, HeartGif, Hint, ManualButton,
   * PermissionGroup and StatusText, declared in that order.
   */
  @NonNull
  public final LinearLayout huaweiBatteryContent;

  @NonNull
  public final TextView huaweiBatteryDescription;

  /**
   * ExpandArrow and HeartGif are plain ImageViews, so the binding fixes only their type. What they
   * display is decided by the layout or by the code that uses them.
   */
  @NonNull
  public final ImageView huaweiBatteryExpandArrow;

  @NonNull
  public final LinearLayout huaweiBatteryHeader;

  @NonNull
  public final ImageView huaweiBatteryHeartGif;

  @NonNull
  public final TextView huaweiBatteryHint;

  /**
   * ManualButton and StatusText are both MaterialButton, whatever the second name suggests. Code
   * that shows a status therefore writes to a button and can also attach click listeners to it.
   */
  @NonNull
  public final MaterialButton huaweiBatteryManualButton;

  @NonNull
  public final LinearLayout huaweiBatteryPermissionGroup;

  @NonNull
  public final MaterialButton huaweiBatteryStatusText;

  /**
   * ContentLayout and HideHint appear once per brand rather than once per section. A brand
   * therefore contributes nine views per section plus these two: 9 + 2 = 11 for this group.
   */
  @NonNull
  public final LinearLayout huaweiContentLayout;

  @NonNull
  public final TextView huaweiHideHint;

  /**
   * Single container that belongs to no brand group and no section. bind looks it up like every
   * other view, so removing it from the layout makes bind throw.
   */
  @NonNull
  public final LinearLayout nonVivoContentLayout;

  /**
   * Second brand group, with two sections, BackRun and then Battery. With its ContentLayout and
   * HideHint it holds 9 + 9 + 2 = 20 fields.
   */
  @NonNull
  public final LinearLayout oppoBackRunContent;

  @NonNull
  public final TextView oppoBackRunDescription;

  @NonNull
  public final ImageView oppoBackRunExpandArrow;

  @NonNull
  public final LinearLayout oppoBackRunHeader;

  /**
   * Every section has its own Header, ExpandArrow and HeartGif, so the ten sections in the class
   * give ten of each.
   */
  @NonNull
  public final ImageView oppoBackRunHeartGif;

  @NonNull
  public final TextView oppoBackRunHint;

  @NonNull
  public final MaterialButton oppoBackRunManualButton;

  @NonNull
  public final LinearLayout oppoBackRunPermissionGroup;

  @NonNull
  public final MaterialButton oppoBackRunStatusText;

  /**
   * The nine Battery fields line up one to one with the nine BackRun fields above. Code written
   * for one section applies to the other once the prefix is swapped.
   */
  @NonNull
  public final LinearLayout oppoBatteryContent;

  @NonNull
  public final TextView oppoBatteryDescription;

  @NonNull
  public final ImageView oppoBatteryExpandArrow;

  @NonNull
  public final LinearLayout oppoBatteryHeader;

  @NonNull
  public final ImageView oppoBatteryHeartGif;

  @NonNull
  public final TextView oppoBatteryHint;

  @NonNull
  public final MaterialButton oppoBatteryManualButton;

  @NonNull
  public final LinearLayout oppoBatteryPermissionGroup;

  @NonNull
  public final MaterialButton oppoBatteryStatusText;

  /**
   * Group-level views of the second brand. They are sorted after both sections because fields are
   * declared in name order.
   */
  @NonNull
  public final LinearLayout oppoContentLayout;

  @NonNull
  public final TextView oppoHideHint;

  /**
   * The otherBrand group has the same shape as the one before: a BackRun and a Battery section
   * plus its ContentLayout and HideHint, 20 fields in all.
   */
  @NonNull
  public final LinearLayout otherBrandBackRunContent;

  @NonNull
  public final TextView otherBrandBackRunDescription;

  @NonNull
  public final ImageView otherBrandBackRunExpandArrow;

  @NonNull
  public final LinearLayout otherBrandBackRunHeader;

  @NonNull
  public final ImageView otherBrandBackRunHeartGif;

  @NonNull
  public final TextView otherBrandBackRunHint;

  @NonNull
  public final MaterialButton otherBrandBackRunManualButton;

  @NonNull
  public final LinearLayout otherBrandBackRunPermissionGroup;

  @NonNull
  public final MaterialButton otherBrandBackRunStatusText;

  /**
   * Battery section of the otherBrand group, with the same nine suffixes in the same order.
   */
  @NonNull
  public final LinearLayout otherBrandBatteryContent;

  @NonNull
  public final TextView otherBrandBatteryDescription;

  @NonNull
  public final ImageView otherBrandBatteryExpandArrow;

  @NonNull
  public final LinearLayout otherBrandBatteryHeader;

  @NonNull
  public final ImageView otherBrandBatteryHeartGif;

  @NonNull
  public final TextView otherBrandBatteryHint;

  @NonNull
  public final MaterialButton otherBrandBatteryManualButton;

  @NonNull
  public final LinearLayout otherBrandBatteryPermissionGroup;

  @NonNull
  public final MaterialButton otherBrandBatteryStatusText;

  /**
   * Group-level views for otherBrand, declared after its sections for the same name-order reason.
   */
  @NonNull
  public final LinearLayout otherBrandContentLayout;

  @NonNull
  public final TextView otherBrandHideHint;

  /**
   * The only group with three sections: BackRun, Battery and SleepMode. It contributes 9 × 3 + 2 =
   * 29 fields.
   */
  @NonNull
  public final LinearLayout vivoBackRunContent;

  @NonNull
  public final TextView vivoBackRunDescription;

  @NonNull
  public final ImageView vivoBackRunExpandArrow;

  @NonNull
  public final LinearLayout vivoBackRunHeader;

  @NonNull
  public final ImageView vivoBackRunHeartGif;

  @NonNull
  public final TextView vivoBackRunHint;

  @NonNull
  public final MaterialButton vivoBackRunManualButton;

  @NonNull
  public final LinearLayout vivoBackRunPermissionGroup;

  @NonNull
  public final MaterialButton vivoBackRunStatusText;

  /**
   * Battery section of the three-section group.
   */
  @NonNull
  public final LinearLayout vivoBatteryContent;

  @NonNull
  public final TextView vivoBatteryDescription;

  @NonNull
  public final ImageView vivoBatteryExpandArrow;

  @NonNull
  public final LinearLayout vivoBatteryHeader;

  @NonNull
  public final ImageView vivoBatteryHeartGif;

  @NonNull
  public final TextView vivoBatteryHint;

  @NonNull
  public final MaterialButton vivoBatteryManualButton;

  @NonNull
  public final LinearLayout vivoBatteryPermissionGroup;

  @NonNull
  public final MaterialButton vivoBatteryStatusText;

  /**
   * Name order puts this group's ContentLayout and HideHint between its second and third sections,
   * because C and H sort before S. They do not come at the end of the group.
   */
  @NonNull
  public final LinearLayout vivoContentLayout;

  @NonNull
  public final TextView vivoHideHint;

  /**
   * Third section of the group. With it the class has 3 card fields, 1 standalone container and
   * 100 brand fields: 11 + 20 + 20 + 29 + 20 = 100, giving 104 public views in all.
   */
  @NonNull
  public final LinearLayout vivoSleepModeContent;

  @NonNull
  public final TextView vivoSleepModeDescription;

  @NonNull
  public final ImageView vivoSleepModeExpandArrow;

  @NonNull
  public final LinearLayout vivoSleepModeHeader;

  @NonNull
  public final ImageView vivoSleepModeHeartGif;

  @NonNull
  public final TextView vivoSleepModeHint;

  @NonNull
  public final MaterialButton vivoSleepModeManualButton;

  @NonNull
  public final LinearLayout vivoSleepModePermissionGroup;

  @NonNull
  public final MaterialButton vivoSleepModeStatusText;

  /**
   * Last brand group, again with a BackRun and a Battery section plus ContentLayout and HideHint,
   * 20 fields.
   */
  @NonNull
  public final LinearLayout xiaomiBackRunContent;

  @NonNull
  public final TextView xiaomiBackRunDescription;

  @NonNull
  public final ImageView xiaomiBackRunExpandArrow;

  @NonNull
  public final LinearLayout xiaomiBackRunHeader;

  @NonNull
  public final ImageView xiaomiBackRunHeartGif;

  @NonNull
  public final TextView xiaomiBackRunHint;

  @NonNull
  public final MaterialButton xiaomiBackRunManualButton;

  @NonNull
  public final LinearLayout xiaomiBackRunPermissionGroup;

  @NonNull
  public final MaterialButton xiaomiBackRunStatusText;

  /**
   * Battery section of the last group.
   */
  @NonNull
  public final LinearLayout xiaomiBatteryContent;

  @NonNull
  public final TextView xiaomiBatteryDescription;

  @NonNull
  public final ImageView xiaomiBatteryExpandArrow;

  @NonNull
  public final LinearLayout xiaomiBatteryHeader;

  @NonNull
  public final ImageView xiaomiBatteryHeartGif;

  @NonNull
  public final TextView xiaomiBatteryHint;

  @NonNull
  public final MaterialButton xiaomiBatteryManualButton;

  @NonNull
  public final LinearLayout xiaomiBatteryPermissionGroup;

  @NonNull
  public final MaterialButton xiaomiBatteryStatusText;

  /**
   * Final group-level views. After these two the class holds no further state.
   */
  @NonNull
  public final LinearLayout xiaomiContentLayout;

  @NonNull
  public final TextView xiaomiHideHint;

  /**
   * Private, so bind is the only way to build an instance, and bind calls it only after every
   * lookup returned a non-null view. The 105 parameters follow field order, and many neighbours
   * share a type. A swapped pair would compile and bind the wrong view, so the argument list in
   * bind must change in step with this signature.
   */
  private IncludeBatteryWhitelistCardContentBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton batteryWhitelistCardButton,
      @NonNull TextView batteryWhitelistCardMessage, @NonNull TextView batteryWhitelistCardTitle,
      @NonNull LinearLayout huaweiBatteryContent, @NonNull TextView huaweiBatteryDescription,
      @NonNull ImageView huaweiBatteryExpandArrow, @NonNull LinearLayout huaweiBatteryHeader,
      @NonNull ImageView huaweiBatteryHeartGif, @NonNull TextView huaweiBatteryHint,
      @NonNull MaterialButton huaweiBatteryManualButton,
      @NonNull LinearLayout huaweiBatteryPermissionGroup,
      @NonNull MaterialButton huaweiBatteryStatusText, @NonNull LinearLayout huaweiContentLayout,
      @NonNull TextView huaweiHideHint, @NonNull LinearLayout nonVivoContentLayout,
      @NonNull LinearLayout oppoBackRunContent, @NonNull TextView oppoBackRunDescription,
      @NonNull ImageView oppoBackRunExpandArrow, @NonNull LinearLayout oppoBackRunHeader,
      @NonNull ImageView oppoBackRunHeartGif, @NonNull TextView oppoBackRunHint,
      @NonNull MaterialButton oppoBackRunManualButton,
      @NonNull LinearLayout oppoBackRunPermissionGroup,
      @NonNull MaterialButton oppoBackRunStatusText, @NonNull LinearLayout oppoBatteryContent,
      @NonNull TextView oppoBatteryDescription, @NonNull ImageView oppoBatteryExpandArrow,
      @NonNull LinearLayout oppoBatteryHeader, @NonNull ImageView oppoBatteryHeartGif,
      @NonNull TextView oppoBatteryHint, @NonNull MaterialButton oppoBatteryManualButton,
      @NonNull LinearLayout oppoBatteryPermissionGroup,
      @NonNull MaterialButton oppoBatteryStatusText, @NonNull LinearLayout oppoContentLayout,
      @NonNull TextView oppoHideHint, @NonNull LinearLayout otherBrandBackRunContent,
      @NonNull TextView otherBrandBackRunDescription,
      @NonNull ImageView otherBrandBackRunExpandArrow,
      @NonNull LinearLayout otherBrandBackRunHeader,
      @NonNull ImageView otherBrandBackRunHeartGif, @NonNull TextView otherBrandBackRunHint,
      @NonNull MaterialButton otherBrandBackRunManualButton,
      @NonNull LinearLayout otherBrandBackRunPermissionGroup,
      @NonNull MaterialButton otherBrandBackRunStatusText,
      @NonNull LinearLayout otherBrandBatteryContent,
      @NonNull TextView otherBrandBatteryDescription,
      @NonNull ImageView otherBrandBatteryExpandArrow,
      @NonNull LinearLayout otherBrandBatteryHeader,
      @NonNull ImageView otherBrandBatteryHeartGif, @NonNull TextView otherBrandBatteryHint,
      @NonNull MaterialButton otherBrandBatteryManualButton,
      @NonNull LinearLayout otherBrandBatteryPermissionGroup,
      @NonNull MaterialButton otherBrandBatteryStatusText,
      @NonNull LinearLayout otherBrandContentLayout, @NonNull TextView otherBrandHideHint,
      @NonNull LinearLayout vivoBackRunContent, @NonNull TextView vivoBackRunDescription,
      @NonNull ImageView vivoBackRunExpandArrow, @NonNull LinearLayout vivoBackRunHeader,
      @NonNull ImageView vivoBackRunHeartGif, @NonNull TextView vivoBackRunHint,
      @NonNull MaterialButton vivoBackRunManualButton,
      @NonNull LinearLayout vivoBackRunPermissionGroup,
      @NonNull MaterialButton vivoBackRunStatusText, @NonNull LinearLayout vivoBatteryContent,
      @NonNull TextView vivoBatteryDescription, @NonNull ImageView vivoBatteryExpandArrow,
      @NonNull LinearLayout vivoBatteryHeader, @NonNull ImageView vivoBatteryHeartGif,
      @NonNull TextView vivoBatteryHint, @NonNull MaterialButton vivoBatteryManualButton,
      @NonNull LinearLayout vivoBatteryPermissionGroup,
      @NonNull MaterialButton vivoBatteryStatusText, @NonNull LinearLayout vivoContentLayout,
      @NonNull TextView vivoHideHint, @NonNull LinearLayout vivoSleepModeContent,
      @NonNull TextView vivoSleepModeDescription, @NonNull ImageView vivoSleepModeExpandArrow,
      @NonNull LinearLayout vivoSleepModeHeader, @NonNull ImageView vivoSleepModeHeartGif,
      @NonNull TextView vivoSleepModeHint, @NonNull MaterialButton vivoSleepModeManualButton,
      @NonNull LinearLayout vivoSleepModePermissionGroup,
      @NonNull MaterialButton vivoSleepModeStatusText, @NonNull LinearLayout xiaomiBackRunContent,
      @NonNull TextView xiaomiBackRunDescription, @NonNull ImageView xiaomiBackRunExpandArrow,
      @NonNull LinearLayout xiaomiBackRunHeader, @NonNull ImageView xiaomiBackRunHeartGif,
      @NonNull TextView xiaomiBackRunHint, @NonNull MaterialButton xiaomiBackRunManualButton,
      @NonNull LinearLayout xiaomiBackRunPermissionGroup,
      @NonNull MaterialButton xiaomiBackRunStatusText, @NonNull LinearLayout xiaomiBatteryContent,
      @NonNull TextView xiaomiBatteryDescription, @NonNull ImageView xiaomiBatteryExpandArrow,
      @NonNull LinearLayout xiaomiBatteryHeader, @NonNull ImageView xiaomiBatteryHeartGif,
      @NonNull TextView xiaomiBatteryHint, @NonNull MaterialButton xiaomiBatteryManualButton,
      @NonNull LinearLayout xiaomiBatteryPermissionGroup,
      @NonNull MaterialButton xiaomiBatteryStatusText, @NonNull LinearLayout xiaomiContentLayout,
      @NonNull TextView xiaomiHideHint) {
    // Plain assignments with no checks. @NonNull is not enforced at run time, so the non-null
    // guarantee for every field rests entirely on bind.
    this.rootView = rootView;
    this.batteryWhitelistCardButton = batteryWhitelistCardButton;
    this.batteryWhitelistCardMessage = batteryWhitelistCardMessage;
    this.batteryWhitelistCardTitle = batteryWhitelistCardTitle;
    this.huaweiBatteryContent = huaweiBatteryContent;
    this.huaweiBatteryDescription = huaweiBatteryDescription;
    this.huaweiBatteryExpandArrow = huaweiBatteryExpandArrow;
    this.huaweiBatteryHeader = huaweiBatteryHeader;
    this.huaweiBatteryHeartGif = huaweiBatteryHeartGif;
    this.huaweiBatteryHint = huaweiBatteryHint;
    this.huaweiBatteryManualButton = huaweiBatteryManualButton;
    this.huaweiBatteryPermissionGroup = huaweiBatteryPermissionGroup;
    this.huaweiBatteryStatusText = huaweiBatteryStatusText;
    this.huaweiContentLayout = huaweiContentLayout;
    this.huaweiHideHint = huaweiHideHint;
    this.nonVivoContentLayout = nonVivoContentLayout;
    this.oppoBackRunContent = oppoBackRunContent;
    this.oppoBackRunDescription = oppoBackRunDescription;
    this.oppoBackRunExpandArrow = oppoBackRunExpandArrow;
    this.oppoBackRunHeader = oppoBackRunHeader;
    this.oppoBackRunHeartGif = oppoBackRunHeartGif;
    this.oppoBackRunHint = oppoBackRunHint;
    this.oppoBackRunManualButton = oppoBackRunManualButton;
    this.oppoBackRunPermissionGroup = oppoBackRunPermissionGroup;
    this.oppoBackRunStatusText = oppoBackRunStatusText;
    this.oppoBatteryContent = oppoBatteryContent;
    this.oppoBatteryDescription = oppoBatteryDescription;
    this.oppoBatteryExpandArrow = oppoBatteryExpandArrow;
    this.oppoBatteryHeader = oppoBatteryHeader;
    this.oppoBatteryHeartGif = oppoBatteryHeartGif;
    this.oppoBatteryHint = oppoBatteryHint;
    this.oppoBatteryManualButton = oppoBatteryManualButton;
    this.oppoBatteryPermissionGroup = oppoBatteryPermissionGroup;
    this.oppoBatteryStatusText = oppoBatteryStatusText;
    this.oppoContentLayout = oppoContentLayout;
    this.oppoHideHint = oppoHideHint;
    this.otherBrandBackRunContent = otherBrandBackRunContent;
    this.otherBrandBackRunDescription = otherBrandBackRunDescription;
    this.otherBrandBackRunExpandArrow = otherBrandBackRunExpandArrow;
    this.otherBrandBackRunHeader = otherBrandBackRunHeader;
    this.otherBrandBackRunHeartGif = otherBrandBackRunHeartGif;
    this.otherBrandBackRunHint = otherBrandBackRunHint;
    this.otherBrandBackRunManualButton = otherBrandBackRunManualButton;
    this.otherBrandBackRunPermissionGroup = otherBrandBackRunPermissionGroup;
    this.otherBrandBackRunStatusText = otherBrandBackRunStatusText;
    this.otherBrandBatteryContent = otherBrandBatteryContent;
    this.otherBrandBatteryDescription = otherBrandBatteryDescription;
    this.otherBrandBatteryExpandArrow = otherBrandBatteryExpandArrow;
    this.otherBrandBatteryHeader = otherBrandBatteryHeader;
    this.otherBrandBatteryHeartGif = otherBrandBatteryHeartGif;
    this.otherBrandBatteryHint = otherBrandBatteryHint;
    this.otherBrandBatteryManualButton = otherBrandBatteryManualButton;
    this.otherBrandBatteryPermissionGroup = otherBrandBatteryPermissionGroup;
    this.otherBrandBatteryStatusText = otherBrandBatteryStatusText;
    this.otherBrandContentLayout = otherBrandContentLayout;
    this.otherBrandHideHint = otherBrandHideHint;
    this.vivoBackRunContent = vivoBackRunContent;
    this.vivoBackRunDescription = vivoBackRunDescription;
    this.vivoBackRunExpandArrow = vivoBackRunExpandArrow;
    this.vivoBackRunHeader = vivoBackRunHeader;
    this.vivoBackRunHeartGif = vivoBackRunHeartGif;
    this.vivoBackRunHint = vivoBackRunHint;
    this.vivoBackRunManualButton = vivoBackRunManualButton;
    this.vivoBackRunPermissionGroup = vivoBackRunPermissionGroup;
    this.vivoBackRunStatusText = vivoBackRunStatusText;
    this.vivoBatteryContent = vivoBatteryContent;
    this.vivoBatteryDescription = vivoBatteryDescription;
    this.vivoBatteryExpandArrow = vivoBatteryExpandArrow;
    this.vivoBatteryHeader = vivoBatteryHeader;
    this.vivoBatteryHeartGif = vivoBatteryHeartGif;
    this.vivoBatteryHint = vivoBatteryHint;
    this.vivoBatteryManualButton = vivoBatteryManualButton;
    this.vivoBatteryPermissionGroup = vivoBatteryPermissionGroup;
    this.vivoBatteryStatusText = vivoBatteryStatusText;
    this.vivoContentLayout = vivoContentLayout;
    this.vivoHideHint = vivoHideHint;
    this.vivoSleepModeContent = vivoSleepModeContent;
    this.vivoSleepModeDescription = vivoSleepModeDescription;
    this.vivoSleepModeExpandArrow = vivoSleepModeExpandArrow;
    this.vivoSleepModeHeader = vivoSleepModeHeader;
    this.vivoSleepModeHeartGif = vivoSleepModeHeartGif;
    this.vivoSleepModeHint = vivoSleepModeHint;
    this.vivoSleepModeManualButton = vivoSleepModeManualButton;
    this.vivoSleepModePermissionGroup = vivoSleepModePermissionGroup;
    this.vivoSleepModeStatusText = vivoSleepModeStatusText;
    this.xiaomiBackRunContent = xiaomiBackRunContent;
    this.xiaomiBackRunDescription = xiaomiBackRunDescription;
    this.xiaomiBackRunExpandArrow = xiaomiBackRunExpandArrow;
    this.xiaomiBackRunHeader = xiaomiBackRunHeader;
    this.xiaomiBackRunHeartGif = xiaomiBackRunHeartGif;
    this.xiaomiBackRunHint = xiaomiBackRunHint;
    this.xiaomiBackRunManualButton = xiaomiBackRunManualButton;
    this.xiaomiBackRunPermissionGroup = xiaomiBackRunPermissionGroup;
    this.xiaomiBackRunStatusText = xiaomiBackRunStatusText;
    this.xiaomiBatteryContent = xiaomiBatteryContent;
    this.xiaomiBatteryDescription = xiaomiBatteryDescription;
    this.xiaomiBatteryExpandArrow = xiaomiBatteryExpandArrow;
    this.xiaomiBatteryHeader = xiaomiBatteryHeader;
    this.xiaomiBatteryHeartGif = xiaomiBatteryHeartGif;
    this.xiaomiBatteryHint = xiaomiBatteryHint;
    this.xiaomiBatteryManualButton = xiaomiBatteryManualButton;
    this.xiaomiBatteryPermissionGroup = xiaomiBatteryPermissionGroup;
    this.xiaomiBatteryStatusText = xiaomiBatteryStatusText;
    this.xiaomiContentLayout = xiaomiContentLayout;
    this.xiaomiHideHint = xiaomiHideHint;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to LinearLayout, matching the cast in
   * bind. Callers can therefore use LinearLayout methods on the root without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Form with no parent: the inflater gets a null root, so layout_ attributes on the layout's top
   * element produce no LayoutParams. That lasts until the caller adds the view to a parent.
   */
  @NonNull
  public static IncludeBatteryWhitelistCardContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it. When attachToParent is true, parent must not be null,
   * because it is dereferenced for addView.
   */
  @NonNull
  public static IncludeBatteryWhitelistCardContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the call returns the layout's own root rather
    // than parent. Passing parent still lets the inflater build LayoutParams of the parent's type
    // from the root's layout_ attributes.
    View root = inflater.inflate(R.layout.include_battery_whitelist_card_content, parent, false);
    // Attaching by hand after inflation keeps root, not parent, as the view handed to bind.
    // addView with no index places it as the parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    // Going through bind rather than the constructor means an inflated layout that lacks any id
    // fails here, with that id's name in the message.
    return bind(root);
  }

  /**
   * Accepts any view tree whose root is a LinearLayout with all 104 ids somewhere below it,
   * whether just inflated or already on screen. Lookups use ViewBindings.findChildViewById, which
   * searches the root's descendants but not the root itself. An id placed on the root element
   * would therefore count as missing.
   */
  @NonNull
  public static IncludeBatteryWhitelistCardContentBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that after a break it still holds the id of the
    // lookup that failed, and the code below the block can name it.
    int id;
    // Each failed lookup breaks out of this labelled block, skipping the constructor call and
    // falling through to the throw. The String below reuses the label's name; Java allows this
    // because labels and variables live in separate namespaces.
    missingId: {
      // Lookups run in field order and stop at the first null, so only the first missing view is
      // reported. If both batteryWhitelistCardTitle and otherBrandHideHint are absent, the message
      // names only the title. A view with the right id but the wrong class fails differently: a
      // ClassCastException at the assignment, because the generic result is cast to the local's
      // type there.
      id = R.id.batteryWhitelistCardButton;
      MaterialButton batteryWhitelistCardButton = ViewBindings.findChildViewById(rootView, id);
      if (batteryWhitelistCardButton == null) {
        break missingId;
      }

      // Second lookup; it runs only because the first view was found, and each later block
      // likewise depends on every earlier one succeeding.
      id = R.id.batteryWhitelistCardMessage;
      TextView batteryWhitelistCardMessage = ViewBindings.findChildViewById(rootView, id);
      if (batteryWhitelistCardMessage == null) {
        break missingId;
      }

      id = R.id.batteryWhitelistCardTitle;
      TextView batteryWhitelistCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (batteryWhitelistCardTitle == null) {
        break missingId;
      }

      // First brand section. From here on every block repeats the same steps for one id: set id,
      // find, check for null, break.
      id = R.id.huaweiBatteryContent;
      LinearLayout huaweiBatteryContent = ViewBindings.findChildViewById(rootView, id);
      if (huaweiBatteryContent == null) {
        break missingId;
      }

      id = R.id.huaweiBatteryDescription;
      TextView huaweiBatteryDescription = ViewBindings.findChildViewById(rootView, id);
      if (huaweiBatteryDescription == null) {
        break missingId;
      }

      id = R.id.huaweiBatteryExpandArrow;
      ImageView huaweiBatteryExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (huaweiBatteryExpandArrow == null) {
        break missingId;
      }

      // A Header missing from the layout is reported here by name, even though the Description and
      // ExpandArrow before it bound fine; views already found are simply discarded.
      id = R.id.huaweiBatteryHeader;
      LinearLayout huaweiBatteryHeader = ViewBindings.findChildViewById(rootView, id);
      if (huaweiBatteryHeader == null) {
        break missingId;
      }

      id = R.id.huaweiBatteryHeartGif;
      ImageView huaweiBatteryHeartGif = ViewBindings.findChildViewById(rootView, id);
      if (huaweiBatteryHeartGif == null) {
        break missingId;
      }

      id = R.id.huaweiBatteryHint;
      TextView huaweiBatteryHint = ViewBindings.findChildViewById(rootView, id);
      if (huaweiBatteryHint == null) {
        break missingId;
      }

      id = R.id.huaweiBatteryManualButton;
      MaterialButton huaweiBatteryManualButton = ViewBindings.findChildViewById(rootView, id);
      if (huaweiBatteryManualButton == null) {
        break missingId;
      }

      id = R.id.huaweiBatteryPermissionGroup;
      LinearLayout huaweiBatteryPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (huaweiBatteryPermissionGroup == null) {
        break missingId;
      }

      id = R.id.huaweiBatteryStatusText;
      MaterialButton huaweiBatteryStatusText = ViewBindings.findChildViewById(rootView, id);
      if (huaweiBatteryStatusText == null) {
        break missingId;
      }

      // The brand's ContentLayout and HideHint follow its section here because lookups, like
      // fields, run in name order.
      id = R.id.huaweiContentLayout;
      LinearLayout huaweiContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (huaweiContentLayout == null) {
        break missingId;
      }

      id = R.id.huaweiHideHint;
      TextView huaweiHideHint = ViewBindings.findChildViewById(rootView, id);
      if (huaweiHideHint == null) {
        break missingId;
      }

      // The standalone container is required as strictly as any brand view. Without it bind
      // throws, even if every brand view is present.
      id = R.id.nonVivoContentLayout;
      LinearLayout nonVivoContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (nonVivoContentLayout == null) {
        break missingId;
      }

      // The 20 lookups of the second brand group begin here, BackRun section first.
      id = R.id.oppoBackRunContent;
      LinearLayout oppoBackRunContent = ViewBindings.findChildViewById(rootView, id);
      if (oppoBackRunContent == null) {
        break missingId;
      }

      id = R.id.oppoBackRunDescription;
      TextView oppoBackRunDescription = ViewBindings.findChildViewById(rootView, id);
      if (oppoBackRunDescription == null) {
        break missingId;
      }

      id = R.id.oppoBackRunExpandArrow;
      ImageView oppoBackRunExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (oppoBackRunExpandArrow == null) {
        break missingId;
      }

      id = R.id.oppoBackRunHeader;
      LinearLayout oppoBackRunHeader = ViewBindings.findChildViewById(rootView, id);
      if (oppoBackRunHeader == null) {
        break missingId;
      }

      id = R.id.oppoBackRunHeartGif;
      ImageView oppoBackRunHeartGif = ViewBindings.findChildViewById(rootView, id);
      if (oppoBackRunHeartGif == null) {
        break missingId;
      }

      id = R.id.oppoBackRunHint;
      TextView oppoBackRunHint = ViewBindings.findChildViewById(rootView, id);
      if (oppoBackRunHint == null) {
        break missingId;
      }

      id = R.id.oppoBackRunManualButton;
      MaterialButton oppoBackRunManualButton = ViewBindings.findChildViewById(rootView, id);
      if (oppoBackRunManualButton == null) {
        break missingId;
      }

      id = R.id.oppoBackRunPermissionGroup;
      LinearLayout oppoBackRunPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (oppoBackRunPermissionGroup == null) {
        break missingId;
      }

      id = R.id.oppoBackRunStatusText;
      MaterialButton oppoBackRunStatusText = ViewBindings.findChildViewById(rootView, id);
      if (oppoBackRunStatusText == null) {
        break missingId;
      }

      // Battery section of the same group; this is the 25th lookup, since (687 − 543) / 6 + 1 = 25
      // with one six-line block per id. A missing view here means the 24 before it all resolved.
      id = R.id.oppoBatteryContent;
      LinearLayout oppoBatteryContent = ViewBindings.findChildViewById(rootView, id);
      if (oppoBatteryContent == null) {
        break missingId;
      }

      id = R.id.oppoBatteryDescription;
      TextView oppoBatteryDescription = ViewBindings.findChildViewById(rootView, id);
      if (oppoBatteryDescription == null) {
        break missingId;
      }

      id = R.id.oppoBatteryExpandArrow;
      ImageView oppoBatteryExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (oppoBatteryExpandArrow == null) {
        break missingId;
      }

      id = R.id.oppoBatteryHeader;
      LinearLayout oppoBatteryHeader = ViewBindings.findChildViewById(rootView, id);
      if (oppoBatteryHeader == null) {
        break missingId;
      }

      id = R.id.oppoBatteryHeartGif;
      ImageView oppoBatteryHeartGif = ViewBindings.findChildViewById(rootView, id);
      if (oppoBatteryHeartGif == null) {
        break missingId;
      }

      id = R.id.oppoBatteryHint;
      TextView oppoBatteryHint = ViewBindings.findChildViewById(rootView, id);
      if (oppoBatteryHint == null) {
        break missingId;
      }

      id = R.id.oppoBatteryManualButton;
      MaterialButton oppoBatteryManualButton = ViewBindings.findChildViewById(rootView, id);
      if (oppoBatteryManualButton == null) {
        break missingId;
      }

      id = R.id.oppoBatteryPermissionGroup;
      LinearLayout oppoBatteryPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (oppoBatteryPermissionGroup == null) {
        break missingId;
      }

      id = R.id.oppoBatteryStatusText;
      MaterialButton oppoBatteryStatusText = ViewBindings.findChildViewById(rootView, id);
      if (oppoBatteryStatusText == null) {
        break missingId;
      }

      // Group-level lookups of the second brand, after both of its sections.
      id = R.id.oppoContentLayout;
      LinearLayout oppoContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (oppoContentLayout == null) {
        break missingId;
      }

      id = R.id.oppoHideHint;
      TextView oppoHideHint = ViewBindings.findChildViewById(rootView, id);
      if (oppoHideHint == null) {
        break missingId;
      }

      // otherBrand lookups, in the same order as the group before: BackRun, Battery,
      // ContentLayout, HideHint.
      id = R.id.otherBrandBackRunContent;
      LinearLayout otherBrandBackRunContent = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBackRunContent == null) {
        break missingId;
      }

      id = R.id.otherBrandBackRunDescription;
      TextView otherBrandBackRunDescription = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBackRunDescription == null) {
        break missingId;
      }

      id = R.id.otherBrandBackRunExpandArrow;
      ImageView otherBrandBackRunExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBackRunExpandArrow == null) {
        break missingId;
      }

      id = R.id.otherBrandBackRunHeader;
      LinearLayout otherBrandBackRunHeader = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBackRunHeader == null) {
        break missingId;
      }

      id = R.id.otherBrandBackRunHeartGif;
      ImageView otherBrandBackRunHeartGif = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBackRunHeartGif == null) {
        break missingId;
      }

      id = R.id.otherBrandBackRunHint;
      TextView otherBrandBackRunHint = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBackRunHint == null) {
        break missingId;
      }

      id = R.id.otherBrandBackRunManualButton;
      MaterialButton otherBrandBackRunManualButton = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBackRunManualButton == null) {
        break missingId;
      }

      id = R.id.otherBrandBackRunPermissionGroup;
      LinearLayout otherBrandBackRunPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBackRunPermissionGroup == null) {
        break missingId;
      }

      id = R.id.otherBrandBackRunStatusText;
      MaterialButton otherBrandBackRunStatusText = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBackRunStatusText == null) {
        break missingId;
      }

      // Battery section of the otherBrand group.
      id = R.id.otherBrandBatteryContent;
      LinearLayout otherBrandBatteryContent = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBatteryContent == null) {
        break missingId;
      }

      id = R.id.otherBrandBatteryDescription;
      TextView otherBrandBatteryDescription = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBatteryDescription == null) {
        break missingId;
      }

      id = R.id.otherBrandBatteryExpandArrow;
      ImageView otherBrandBatteryExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBatteryExpandArrow == null) {
        break missingId;
      }

      id = R.id.otherBrandBatteryHeader;
      LinearLayout otherBrandBatteryHeader = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBatteryHeader == null) {
        break missingId;
      }

      id = R.id.otherBrandBatteryHeartGif;
      ImageView otherBrandBatteryHeartGif = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBatteryHeartGif == null) {
        break missingId;
      }

      id = R.id.otherBrandBatteryHint;
      TextView otherBrandBatteryHint = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBatteryHint == null) {
        break missingId;
      }

      id = R.id.otherBrandBatteryManualButton;
      MaterialButton otherBrandBatteryManualButton = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBatteryManualButton == null) {
        break missingId;
      }

      id = R.id.otherBrandBatteryPermissionGroup;
      LinearLayout otherBrandBatteryPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBatteryPermissionGroup == null) {
        break missingId;
      }

      id = R.id.otherBrandBatteryStatusText;
      MaterialButton otherBrandBatteryStatusText = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandBatteryStatusText == null) {
        break missingId;
      }

      // Group-level lookups for otherBrand.
      id = R.id.otherBrandContentLayout;
      LinearLayout otherBrandContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandContentLayout == null) {
        break missingId;
      }

      id = R.id.otherBrandHideHint;
      TextView otherBrandHideHint = ViewBindings.findChildViewById(rootView, id);
      if (otherBrandHideHint == null) {
        break missingId;
      }

      // The three-section group starts here. Its lookups run BackRun, Battery, ContentLayout,
      // HideHint and only then SleepMode, following name order rather than section order.
      id = R.id.vivoBackRunContent;
      LinearLayout vivoBackRunContent = ViewBindings.findChildViewById(rootView, id);
      if (vivoBackRunContent == null) {
        break missingId;
      }

      id = R.id.vivoBackRunDescription;
      TextView vivoBackRunDescription = ViewBindings.findChildViewById(rootView, id);
      if (vivoBackRunDescription == null) {
        break missingId;
      }

      id = R.id.vivoBackRunExpandArrow;
      ImageView vivoBackRunExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (vivoBackRunExpandArrow == null) {
        break missingId;
      }

      id = R.id.vivoBackRunHeader;
      LinearLayout vivoBackRunHeader = ViewBindings.findChildViewById(rootView, id);
      if (vivoBackRunHeader == null) {
        break missingId;
      }

      id = R.id.vivoBackRunHeartGif;
      ImageView vivoBackRunHeartGif = ViewBindings.findChildViewById(rootView, id);
      if (vivoBackRunHeartGif == null) {
        break missingId;
      }

      id = R.id.vivoBackRunHint;
      TextView vivoBackRunHint = ViewBindings.findChildViewById(rootView, id);
      if (vivoBackRunHint == null) {
        break missingId;
      }

      id = R.id.vivoBackRunManualButton;
      MaterialButton vivoBackRunManualButton = ViewBindings.findChildViewById(rootView, id);
      if (vivoBackRunManualButton == null) {
        break missingId;
      }

      id = R.id.vivoBackRunPermissionGroup;
      LinearLayout vivoBackRunPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (vivoBackRunPermissionGroup == null) {
        break missingId;
      }

      id = R.id.vivoBackRunStatusText;
      MaterialButton vivoBackRunStatusText = ViewBindings.findChildViewById(rootView, id);
      if (vivoBackRunStatusText == null) {
        break missingId;
      }

      // Battery section of the three-section group.
      id = R.id.vivoBatteryContent;
      LinearLayout vivoBatteryContent = ViewBindings.findChildViewById(rootView, id);
      if (vivoBatteryContent == null) {
        break missingId;
      }

      id = R.id.vivoBatteryDescription;
      TextView vivoBatteryDescription = ViewBindings.findChildViewById(rootView, id);
      if (vivoBatteryDescription == null) {
        break missingId;
      }

      id = R.id.vivoBatteryExpandArrow;
      ImageView vivoBatteryExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (vivoBatteryExpandArrow == null) {
        break missingId;
      }

      id = R.id.vivoBatteryHeader;
      LinearLayout vivoBatteryHeader = ViewBindings.findChildViewById(rootView, id);
      if (vivoBatteryHeader == null) {
        break missingId;
      }

      id = R.id.vivoBatteryHeartGif;
      ImageView vivoBatteryHeartGif = ViewBindings.findChildViewById(rootView, id);
      if (vivoBatteryHeartGif == null) {
        break missingId;
      }

      id = R.id.vivoBatteryHint;
      TextView vivoBatteryHint = ViewBindings.findChildViewById(rootView, id);
      if (vivoBatteryHint == null) {
        break missingId;
      }

      id = R.id.vivoBatteryManualButton;
      MaterialButton vivoBatteryManualButton = ViewBindings.findChildViewById(rootView, id);
      if (vivoBatteryManualButton == null) {
        break missingId;
      }

      id = R.id.vivoBatteryPermissionGroup;
      LinearLayout vivoBatteryPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (vivoBatteryPermissionGroup == null) {
        break missingId;
      }

      id = R.id.vivoBatteryStatusText;
      MaterialButton vivoBatteryStatusText = ViewBindings.findChildViewById(rootView, id);
      if (vivoBatteryStatusText == null) {
        break missingId;
      }

      // This group's ContentLayout and HideHint are checked before its SleepMode views. A layout
      // missing both HideHint and a SleepMode view reports HideHint.
      id = R.id.vivoContentLayout;
      LinearLayout vivoContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (vivoContentLayout == null) {
        break missingId;
      }

      id = R.id.vivoHideHint;
      TextView vivoHideHint = ViewBindings.findChildViewById(rootView, id);
      if (vivoHideHint == null) {
        break missingId;
      }

      // SleepMode section; this is the 76th lookup, and these views are bound only if all 75
      // earlier ones succeeded.
      id = R.id.vivoSleepModeContent;
      LinearLayout vivoSleepModeContent = ViewBindings.findChildViewById(rootView, id);
      if (vivoSleepModeContent == null) {
        break missingId;
      }

      id = R.id.vivoSleepModeDescription;
      TextView vivoSleepModeDescription = ViewBindings.findChildViewById(rootView, id);
      if (vivoSleepModeDescription == null) {
        break missingId;
      }

      id = R.id.vivoSleepModeExpandArrow;
      ImageView vivoSleepModeExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (vivoSleepModeExpandArrow == null) {
        break missingId;
      }

      id = R.id.vivoSleepModeHeader;
      LinearLayout vivoSleepModeHeader = ViewBindings.findChildViewById(rootView, id);
      if (vivoSleepModeHeader == null) {
        break missingId;
      }

      id = R.id.vivoSleepModeHeartGif;
      ImageView vivoSleepModeHeartGif = ViewBindings.findChildViewById(rootView, id);
      if (vivoSleepModeHeartGif == null) {
        break missingId;
      }

      id = R.id.vivoSleepModeHint;
      TextView vivoSleepModeHint = ViewBindings.findChildViewById(rootView, id);
      if (vivoSleepModeHint == null) {
        break missingId;
      }

      id = R.id.vivoSleepModeManualButton;
      MaterialButton vivoSleepModeManualButton = ViewBindings.findChildViewById(rootView, id);
      if (vivoSleepModeManualButton == null) {
        break missingId;
      }

      id = R.id.vivoSleepModePermissionGroup;
      LinearLayout vivoSleepModePermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (vivoSleepModePermissionGroup == null) {
        break missingId;
      }

      id = R.id.vivoSleepModeStatusText;
      MaterialButton vivoSleepModeStatusText = ViewBindings.findChildViewById(rootView, id);
      if (vivoSleepModeStatusText == null) {
        break missingId;
      }

      // Last brand group, covering lookups 85 through 104: BackRun, Battery, then the two
      // group-level views.
      id = R.id.xiaomiBackRunContent;
      LinearLayout xiaomiBackRunContent = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBackRunContent == null) {
        break missingId;
      }

      id = R.id.xiaomiBackRunDescription;
      TextView xiaomiBackRunDescription = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBackRunDescription == null) {
        break missingId;
      }

      id = R.id.xiaomiBackRunExpandArrow;
      ImageView xiaomiBackRunExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBackRunExpandArrow == null) {
        break missingId;
      }

      id = R.id.xiaomiBackRunHeader;
      LinearLayout xiaomiBackRunHeader = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBackRunHeader == null) {
        break missingId;
      }

      id = R.id.xiaomiBackRunHeartGif;
      ImageView xiaomiBackRunHeartGif = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBackRunHeartGif == null) {
        break missingId;
      }

      id = R.id.xiaomiBackRunHint;
      TextView xiaomiBackRunHint = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBackRunHint == null) {
        break missingId;
      }

      id = R.id.xiaomiBackRunManualButton;
      MaterialButton xiaomiBackRunManualButton = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBackRunManualButton == null) {
        break missingId;
      }

      id = R.id.xiaomiBackRunPermissionGroup;
      LinearLayout xiaomiBackRunPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBackRunPermissionGroup == null) {
        break missingId;
      }

      id = R.id.xiaomiBackRunStatusText;
      MaterialButton xiaomiBackRunStatusText = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBackRunStatusText == null) {
        break missingId;
      }

      // Battery section of the last group.
      id = R.id.xiaomiBatteryContent;
      LinearLayout xiaomiBatteryContent = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBatteryContent == null) {
        break missingId;
      }

      id = R.id.xiaomiBatteryDescription;
      TextView xiaomiBatteryDescription = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBatteryDescription == null) {
        break missingId;
      }

      id = R.id.xiaomiBatteryExpandArrow;
      ImageView xiaomiBatteryExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBatteryExpandArrow == null) {
        break missingId;
      }

      id = R.id.xiaomiBatteryHeader;
      LinearLayout xiaomiBatteryHeader = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBatteryHeader == null) {
        break missingId;
      }

      id = R.id.xiaomiBatteryHeartGif;
      ImageView xiaomiBatteryHeartGif = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBatteryHeartGif == null) {
        break missingId;
      }

      id = R.id.xiaomiBatteryHint;
      TextView xiaomiBatteryHint = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBatteryHint == null) {
        break missingId;
      }

      id = R.id.xiaomiBatteryManualButton;
      MaterialButton xiaomiBatteryManualButton = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBatteryManualButton == null) {
        break missingId;
      }

      id = R.id.xiaomiBatteryPermissionGroup;
      LinearLayout xiaomiBatteryPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBatteryPermissionGroup == null) {
        break missingId;
      }

      id = R.id.xiaomiBatteryStatusText;
      MaterialButton xiaomiBatteryStatusText = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiBatteryStatusText == null) {
        break missingId;
      }

      // Group-level lookups of the last brand.
      id = R.id.xiaomiContentLayout;
      LinearLayout xiaomiContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiContentLayout == null) {
        break missingId;
      }

      // The 104th and last lookup. Passing its check means every id resolved and the return below
      // runs.
      id = R.id.xiaomiHideHint;
      TextView xiaomiHideHint = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiHideHint == null) {
        break missingId;
      }

      // The casts to the found views' types have already happened, but this cast throws
      // ClassCastException if the root itself is not a LinearLayout. It runs only after all
      // lookups pass, so a wrongly typed root that also lacks a child still reports the missing
      // child first.
      return new IncludeBatteryWhitelistCardContentBinding((LinearLayout) rootView,
          batteryWhitelistCardButton, batteryWhitelistCardMessage, batteryWhitelistCardTitle,
          huaweiBatteryContent, huaweiBatteryDescription, huaweiBatteryExpandArrow,
          huaweiBatteryHeader, huaweiBatteryHeartGif, huaweiBatteryHint, huaweiBatteryManualButton,
          huaweiBatteryPermissionGroup, huaweiBatteryStatusText, huaweiContentLayout,
          huaweiHideHint, nonVivoContentLayout, oppoBackRunContent, oppoBackRunDescription,
          oppoBackRunExpandArrow, oppoBackRunHeader, oppoBackRunHeartGif, oppoBackRunHint,
          oppoBackRunManualButton, oppoBackRunPermissionGroup, oppoBackRunStatusText,
          oppoBatteryContent, oppoBatteryDescription, oppoBatteryExpandArrow, oppoBatteryHeader,
          oppoBatteryHeartGif, oppoBatteryHint, oppoBatteryManualButton,
          oppoBatteryPermissionGroup, oppoBatteryStatusText, oppoContentLayout, oppoHideHint,
          otherBrandBackRunContent, otherBrandBackRunDescription, otherBrandBackRunExpandArrow,
          otherBrandBackRunHeader, otherBrandBackRunHeartGif, otherBrandBackRunHint,
          otherBrandBackRunManualButton, otherBrandBackRunPermissionGroup,
          otherBrandBackRunStatusText, otherBrandBatteryContent, otherBrandBatteryDescription,
          otherBrandBatteryExpandArrow, otherBrandBatteryHeader, otherBrandBatteryHeartGif,
          otherBrandBatteryHint, otherBrandBatteryManualButton,
          otherBrandBatteryPermissionGroup, otherBrandBatteryStatusText, otherBrandContentLayout,
          otherBrandHideHint, vivoBackRunContent, vivoBackRunDescription, vivoBackRunExpandArrow,
          vivoBackRunHeader, vivoBackRunHeartGif, vivoBackRunHint, vivoBackRunManualButton,
          vivoBackRunPermissionGroup, vivoBackRunStatusText, vivoBatteryContent,
          vivoBatteryDescription, vivoBatteryExpandArrow, vivoBatteryHeader, vivoBatteryHeartGif,
          vivoBatteryHint, vivoBatteryManualButton, vivoBatteryPermissionGroup,
          vivoBatteryStatusText, vivoContentLayout, vivoHideHint, vivoSleepModeContent,
          vivoSleepModeDescription, vivoSleepModeExpandArrow, vivoSleepModeHeader,
          vivoSleepModeHeartGif, vivoSleepModeHint, vivoSleepModeManualButton,
          vivoSleepModePermissionGroup, vivoSleepModeStatusText, xiaomiBackRunContent,
          xiaomiBackRunDescription, xiaomiBackRunExpandArrow, xiaomiBackRunHeader,
          xiaomiBackRunHeartGif, xiaomiBackRunHint, xiaomiBackRunManualButton,
          xiaomiBackRunPermissionGroup, xiaomiBackRunStatusText, xiaomiBatteryContent,
          xiaomiBatteryDescription, xiaomiBatteryExpandArrow, xiaomiBatteryHeader,
          xiaomiBatteryHeartGif, xiaomiBatteryHint, xiaomiBatteryManualButton,
          xiaomiBatteryPermissionGroup, xiaomiBatteryStatusText, xiaomiContentLayout, xiaomiHideHint);
    }
    // Reached only through a break. getResourceName turns the numeric id into the
    // package:type/entry form, so a missing batteryWhitelistCardButton gives a name ending in
    // :id/batteryWhitelistCardButton.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view surfaces as this one exception type, and only the message tells which id
    // failed. Because concat joins the fixed prefix and the name directly, the space inside the
    // prefix is the only separator.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
