/*
 * Holds typed references to the views of the barrage card layout, so callers can reach them
 * without their own id lookups. inflate adds the layout's views into a parent the caller supplies,
 * then hands that same parent to bind, so the parent becomes the binding's root. bind looks up
 * each required view under the root in a fixed order. The first view it cannot find ends the
 * lookup with a NullPointerException naming that view's resource id. Every field is final and is
 * set only by the private constructor, which only bind calls, so a binding never changes once
 * built.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;
import com.renvoro.timer.view.BarragePreviewView;

/**
 * Implements ViewBinding so that code taking any binding can get the root through getRoot. The
 * public fields are the views bind found, fixed for the life of the binding.
 */
public final class LayoutBarrageCardBinding implements ViewBinding {
  /**
   * Declared as a plain View rather than a layout type because it holds whatever view was bound;
   * after inflate, that is the ViewGroup parent the caller passed in.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final BarragePreviewView barragePreview;

  @NonNull
  public final TextView btnBarrageClear;

  @NonNull
  public final MaterialButton btnFullscreenPlay;

  /**
   * directionContent, directionExpandArrow and directionHeader form one of the header, arrow and
   * content sets named direction, other and scheme. The binding only stores them, so any expanding
   * or collapsing is up to the caller.
   */
  @NonNull
  public final LinearLayout directionContent;

  @NonNull
  public final ImageView directionExpandArrow;

  @NonNull
  public final LinearLayout directionHeader;

  @NonNull
  public final EditText etBarrageText;

  @NonNull
  public final LinearLayout otherContent;

  @NonNull
  public final ImageView otherExpandArrow;

  @NonNull
  public final LinearLayout otherHeader;

  @NonNull
  public final FrameLayout previewContainer;

  /**
   * The four rbDir buttons and rgScrollDirection are separate fields, so callers can read the
   * group or each button on its own. The binding does not check that the buttons sit inside that
   * group.
   */
  @NonNull
  public final RadioButton rbDirFixed;

  @NonNull
  public final RadioButton rbDirLeft;

  @NonNull
  public final RadioButton rbDirReciprocal;

  @NonNull
  public final RadioButton rbDirRight;

  /**
   * rbScheme0 through rbScheme8 are each bound by their own id, not by position inside
   * rgColorSchemes. Reordering them in the layout therefore does not change which field gets which
   * button.
   */
  @NonNull
  public final RadioButton rbScheme0;

  @NonNull
  public final RadioButton rbScheme1;

  @NonNull
  public final RadioButton rbScheme2;

  @NonNull
  public final RadioButton rbScheme3;

  @NonNull
  public final RadioButton rbScheme4;

  @NonNull
  public final RadioButton rbScheme5;

  @NonNull
  public final RadioButton rbScheme6;

  @NonNull
  public final RadioButton rbScheme7;

  @NonNull
  public final RadioButton rbScheme8;

  @NonNull
  public final RadioGroup rgColorSchemes;

  @NonNull
  public final RadioGroup rgScrollDirection;

  /**
   * The three SeekBar fields pair by name with tvFontSizeValue, tvLetterSpacingValue and
   * tvSpeedValue. No listener is set here, so keeping each label in step with its bar is the
   * caller's job.
   */
  @NonNull
  public final SeekBar sbFontSize;

  @NonNull
  public final SeekBar sbLetterSpacing;

  @NonNull
  public final SeekBar sbSpeed;

  @NonNull
  public final LinearLayout schemeContent;

  @NonNull
  public final ImageView schemeExpandArrow;

  @NonNull
  public final LinearLayout schemeHeader;

  /**
   * Nothing here links this label to etBarrageText, so the caller must set the count text.
   */
  @NonNull
  public final TextView tvBarrageCharCount;

  @NonNull
  public final TextView tvFontSizeValue;

  @NonNull
  public final TextView tvLetterSpacingValue;

  @NonNull
  public final TextView tvSpeedValue;

  /**
   * Private, so a binding exists only once bind has found every view. Each argument is stored as
   * given.
   */
  private LayoutBarrageCardBinding(@NonNull View rootView, @NonNull BarragePreviewView barragePreview,
      @NonNull TextView btnBarrageClear, @NonNull MaterialButton btnFullscreenPlay,
      @NonNull LinearLayout directionContent, @NonNull ImageView directionExpandArrow,
      @NonNull LinearLayout directionHeader, @NonNull EditText etBarrageText,
      @NonNull LinearLayout otherContent, @NonNull ImageView otherExpandArrow,
      @NonNull LinearLayout otherHeader, @NonNull FrameLayout previewContainer,
      @NonNull RadioButton rbDirFixed, @NonNull RadioButton rbDirLeft,
      @NonNull RadioButton rbDirReciprocal, @NonNull RadioButton rbDirRight,
      @NonNull RadioButton rbScheme0, @NonNull RadioButton rbScheme1,
      @NonNull RadioButton rbScheme2, @NonNull RadioButton rbScheme3,
      @NonNull RadioButton rbScheme4, @NonNull RadioButton rbScheme5,
      @NonNull RadioButton rbScheme6, @NonNull RadioButton rbScheme7,
      @NonNull RadioButton rbScheme8, @NonNull RadioGroup rgColorSchemes,
      @NonNull RadioGroup rgScrollDirection, @NonNull SeekBar sbFontSize,
      @NonNull SeekBar sbLetterSpacing, @NonNull SeekBar sbSpeed,
      @NonNull LinearLayout schemeContent, @NonNull ImageView schemeExpandArrow,
      @NonNull LinearLayout schemeHeader, @NonNull TextView tvBarrageCharCount,
      @NonNull TextView tvFontSizeValue, @NonNull TextView tvLetterSpacingValue,
      @NonNull TextView tvSpeedValue) {
    this.rootView = rootView;
    this.barragePreview = barragePreview;
    this.btnBarrageClear = btnBarrageClear;
    this.btnFullscreenPlay = btnFullscreenPlay;
    this.directionContent = directionContent;
    this.directionExpandArrow = directionExpandArrow;
    this.directionHeader = directionHeader;
    this.etBarrageText = etBarrageText;
    this.otherContent = otherContent;
    this.otherExpandArrow = otherExpandArrow;
    this.otherHeader = otherHeader;
    this.previewContainer = previewContainer;
    this.rbDirFixed = rbDirFixed;
    this.rbDirLeft = rbDirLeft;
    this.rbDirReciprocal = rbDirReciprocal;
    this.rbDirRight = rbDirRight;
    this.rbScheme0 = rbScheme0;
    this.rbScheme1 = rbScheme1;
    this.rbScheme2 = rbScheme2;
    this.rbScheme3 = rbScheme3;
    this.rbScheme4 = rbScheme4;
    this.rbScheme5 = rbScheme5;
    this.rbScheme6 = rbScheme6;
    this.rbScheme7 = rbScheme7;
    this.rbScheme8 = rbScheme8;
    this.rgColorSchemes = rgColorSchemes;
    this.rgScrollDirection = rgScrollDirection;
    this.sbFontSize = sbFontSize;
    this.sbLetterSpacing = sbLetterSpacing;
    this.sbSpeed = sbSpeed;
    this.schemeContent = schemeContent;
    this.schemeExpandArrow = schemeExpandArrow;
    this.schemeHeader = schemeHeader;
    this.tvBarrageCharCount = tvBarrageCharCount;
    this.tvFontSizeValue = tvFontSizeValue;
    this.tvLetterSpacingValue = tvLetterSpacingValue;
    this.tvSpeedValue = tvSpeedValue;
  }

  /**
   * Returns the view passed to bind; after inflate, this is the caller's parent, not a view
   * created from the layout.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates with the parent as root, so the layout's views become children of parent at once, and
   * then binds parent itself. Calling it twice on one parent adds a second set of views.
   */
  @NonNull
  public static LayoutBarrageCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The runtime check backs the annotation: a null parent fails here with the message parent,
    // before anything is inflated, rather than inside the inflater or bind.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The result is ignored; with a non-null parent, this two-argument inflate returns the parent,
    // which bind searches next.
    inflater.inflate(R.layout.layout_barrage_card, parent);
    return bind(parent);
  }

  /**
   * Works on any view, not only one from inflate, as long as each required id exists in one of its
   * child subtrees. The lookups run in field order and stop at the first miss.
   */
  @NonNull
  public static LayoutBarrageCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block to the one shared error path, with id
    // still holding the id that failed. Reaching the return inside the block means every view was
    // found.
    missingId: {
      id = R.id.barragePreview;
      // findChildViewById returns null when no view under rootView has the id. A match of another
      // view type instead fails with a ClassCastException at this typed assignment and is not
      // reported as missing.
      BarragePreviewView barragePreview = ViewBindings.findChildViewById(rootView, id);
      if (barragePreview == null) {
        break missingId;
      }

      id = R.id.btnBarrageClear;
      TextView btnBarrageClear = ViewBindings.findChildViewById(rootView, id);
      if (btnBarrageClear == null) {
        break missingId;
      }

      id = R.id.btnFullscreenPlay;
      // The typed local requires the view with this id to be a MaterialButton or a subclass of it.
      MaterialButton btnFullscreenPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreenPlay == null) {
        break missingId;
      }

      id = R.id.directionContent;
      LinearLayout directionContent = ViewBindings.findChildViewById(rootView, id);
      if (directionContent == null) {
        break missingId;
      }

      id = R.id.directionExpandArrow;
      ImageView directionExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (directionExpandArrow == null) {
        break missingId;
      }

      id = R.id.directionHeader;
      LinearLayout directionHeader = ViewBindings.findChildViewById(rootView, id);
      if (directionHeader == null) {
        break missingId;
      }

      id = R.id.etBarrageText;
      EditText etBarrageText = ViewBindings.findChildViewById(rootView, id);
      if (etBarrageText == null) {
        break missingId;
      }

      id = R.id.otherContent;
      LinearLayout otherContent = ViewBindings.findChildViewById(rootView, id);
      if (otherContent == null) {
        break missingId;
      }

      id = R.id.otherExpandArrow;
      ImageView otherExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (otherExpandArrow == null) {
        break missingId;
      }

      id = R.id.otherHeader;
      LinearLayout otherHeader = ViewBindings.findChildViewById(rootView, id);
      if (otherHeader == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      FrameLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.rbDirFixed;
      RadioButton rbDirFixed = ViewBindings.findChildViewById(rootView, id);
      if (rbDirFixed == null) {
        break missingId;
      }

      id = R.id.rbDirLeft;
      RadioButton rbDirLeft = ViewBindings.findChildViewById(rootView, id);
      if (rbDirLeft == null) {
        break missingId;
      }

      id = R.id.rbDirReciprocal;
      RadioButton rbDirReciprocal = ViewBindings.findChildViewById(rootView, id);
      if (rbDirReciprocal == null) {
        break missingId;
      }

      id = R.id.rbDirRight;
      RadioButton rbDirRight = ViewBindings.findChildViewById(rootView, id);
      if (rbDirRight == null) {
        break missingId;
      }

      id = R.id.rbScheme0;
      RadioButton rbScheme0 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme0 == null) {
        break missingId;
      }

      id = R.id.rbScheme1;
      RadioButton rbScheme1 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme1 == null) {
        break missingId;
      }

      id = R.id.rbScheme2;
      RadioButton rbScheme2 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme2 == null) {
        break missingId;
      }

      id = R.id.rbScheme3;
      RadioButton rbScheme3 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme3 == null) {
        break missingId;
      }

      id = R.id.rbScheme4;
      RadioButton rbScheme4 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme4 == null) {
        break missingId;
      }

      id = R.id.rbScheme5;
      RadioButton rbScheme5 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme5 == null) {
        break missingId;
      }

      id = R.id.rbScheme6;
      RadioButton rbScheme6 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme6 == null) {
        break missingId;
      }

      id = R.id.rbScheme7;
      RadioButton rbScheme7 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme7 == null) {
        break missingId;
      }

      id = R.id.rbScheme8;
      RadioButton rbScheme8 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme8 == null) {
        break missingId;
      }

      id = R.id.rgColorSchemes;
      RadioGroup rgColorSchemes = ViewBindings.findChildViewById(rootView, id);
      if (rgColorSchemes == null) {
        break missingId;
      }

      id = R.id.rgScrollDirection;
      RadioGroup rgScrollDirection = ViewBindings.findChildViewById(rootView, id);
      if (rgScrollDirection == null) {
        break missingId;
      }

      id = R.id.sbFontSize;
      SeekBar sbFontSize = ViewBindings.findChildViewById(rootView, id);
      if (sbFontSize == null) {
        break missingId;
      }

      id = R.id.sbLetterSpacing;
      SeekBar sbLetterSpacing = ViewBindings.findChildViewById(rootView, id);
      if (sbLetterSpacing == null) {
        break missingId;
      }

      id = R.id.sbSpeed;
      SeekBar sbSpeed = ViewBindings.findChildViewById(rootView, id);
      if (sbSpeed == null) {
        break missingId;
      }

      id = R.id.schemeContent;
      LinearLayout schemeContent = ViewBindings.findChildViewById(rootView, id);
      if (schemeContent == null) {
        break missingId;
      }

      id = R.id.schemeExpandArrow;
      ImageView schemeExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (schemeExpandArrow == null) {
        break missingId;
      }

      id = R.id.schemeHeader;
      LinearLayout schemeHeader = ViewBindings.findChildViewById(rootView, id);
      if (schemeHeader == null) {
        break missingId;
      }

      id = R.id.tvBarrageCharCount;
      TextView tvBarrageCharCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBarrageCharCount == null) {
        break missingId;
      }

      id = R.id.tvFontSizeValue;
      TextView tvFontSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeValue == null) {
        break missingId;
      }

      id = R.id.tvLetterSpacingValue;
      TextView tvLetterSpacingValue = ViewBindings.findChildViewById(rootView, id);
      if (tvLetterSpacingValue == null) {
        break missingId;
      }

      id = R.id.tvSpeedValue;
      TextView tvSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedValue == null) {
        break missingId;
      }

      // Reached only after every lookup above returned non-null, so all constructor arguments meet
      // their NonNull annotations.
      return new LayoutBarrageCardBinding(rootView, barragePreview, btnBarrageClear,
          btnFullscreenPlay, directionContent, directionExpandArrow, directionHeader,
          etBarrageText, otherContent, otherExpandArrow, otherHeader, previewContainer, rbDirFixed,
          rbDirLeft, rbDirReciprocal, rbDirRight, rbScheme0, rbScheme1, rbScheme2, rbScheme3,
          rbScheme4, rbScheme5, rbScheme6, rbScheme7, rbScheme8, rgColorSchemes, rgScrollDirection,
          sbFontSize, sbLetterSpacing, sbSpeed, schemeContent, schemeExpandArrow, schemeHeader,
          tvBarrageCharCount, tvFontSizeValue, tvLetterSpacingValue, tvSpeedValue);
    }
    // Runs only after a break. getResourceName turns the failed id into its package:type/entry
    // name; for example, a missing etBarrageText gives a message ending in id/etBarrageText.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers get a NullPointerException, not a resource or layout exception, so catching the
    // missing-view case means catching NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
