/*
 * Holds fixed references to the views of the compact voice settings card, so callers can reach
 * each view without repeated id lookups. An instance comes from one of the inflate overloads,
 * which inflate R.layout.voice_settings_card_compact and pass the result to bind, or from calling
 * bind directly on a view that is already inflated. bind looks up each required child by id in a
 * fixed order. It throws a NullPointerException naming the first id it cannot find, and otherwise
 * passes every view it found to the private constructor. The root must be a MaterialCardView,
 * which getRoot returns and which is also stored as voiceSettingsCard.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.renvoro.timer.R;

/**
 * View binding for the compact voice settings card layout.
 */
public final class VoiceSettingsCardCompactBinding implements ViewBinding {
    /**
     * Root of the layout, reachable only through getRoot. When the binding is built by bind, this
     * is the same object as voiceSettingsCard.
     */
    @NonNull
    private final MaterialCardView rootView;

    /**
     * Each voice entry has three fields: a LinearLayout row, a preview Button and a set Button.
     * The same triple repeats for cantonese, cute, energetic, gentle, lib2Voice10, lib2Voice11,
     * lib2Voice6 through lib2Voice9, mature and tts, which makes twelve rows in all.
     */
    @NonNull
    public final LinearLayout cantoneseVoiceLayout;

    @NonNull
    public final Button cantoneseVoicePreviewButton;

    @NonNull
    public final Button cantoneseVoiceSetButton;

    @NonNull
    public final LinearLayout cuteVoiceLayout;

    @NonNull
    public final Button cuteVoicePreviewButton;

    @NonNull
    public final Button cuteVoiceSetButton;

    @NonNull
    public final LinearLayout energeticVoiceLayout;

    @NonNull
    public final Button energeticVoicePreviewButton;

    @NonNull
    public final Button energeticVoiceSetButton;

    @NonNull
    public final LinearLayout gentleVoiceLayout;

    @NonNull
    public final Button gentleVoicePreviewButton;

    @NonNull
    public final Button gentleVoiceSetButton;

    /**
     * Fields follow plain name order, so 10 and 11 sort before 6. bind checks ids in this same
     * sequence, and that sequence decides which id is reported when several are missing.
     */
    @NonNull
    public final LinearLayout lib2Voice10Layout;

    @NonNull
    public final Button lib2Voice10PreviewButton;

    @NonNull
    public final Button lib2Voice10SetButton;

    @NonNull
    public final LinearLayout lib2Voice11Layout;

    @NonNull
    public final Button lib2Voice11PreviewButton;

    @NonNull
    public final Button lib2Voice11SetButton;

    @NonNull
    public final LinearLayout lib2Voice6Layout;

    @NonNull
    public final Button lib2Voice6PreviewButton;

    @NonNull
    public final Button lib2Voice6SetButton;

    @NonNull
    public final LinearLayout lib2Voice7Layout;

    @NonNull
    public final Button lib2Voice7PreviewButton;

    @NonNull
    public final Button lib2Voice7SetButton;

    @NonNull
    public final LinearLayout lib2Voice8Layout;

    @NonNull
    public final Button lib2Voice8PreviewButton;

    @NonNull
    public final Button lib2Voice8SetButton;

    @NonNull
    public final LinearLayout lib2Voice9Layout;

    @NonNull
    public final Button lib2Voice9PreviewButton;

    @NonNull
    public final Button lib2Voice9SetButton;

    @NonNull
    public final LinearLayout matureVoiceLayout;

    @NonNull
    public final Button matureVoicePreviewButton;

    @NonNull
    public final Button matureVoiceSetButton;

    /**
     * Both radio buttons are required ids. A layout that lacks either one makes bind throw instead
     * of returning a binding with a null field.
     */
    @NonNull
    public final RadioButton rbVoiceLibrary1;

    @NonNull
    public final RadioButton rbVoiceLibrary2;

    @NonNull
    public final LinearLayout ttsVoiceLayout;

    /**
     * This is the only TextView in the binding, and the tts row is the only row with a view beyond
     * its two buttons. It is required like every other id here.
     */
    @NonNull
    public final TextView ttsVoiceNewBadge;

    @NonNull
    public final Button ttsVoicePreviewButton;

    @NonNull
    public final Button ttsVoiceSetButton;

    /**
     * Both container layouts are looked up by id in bind and must be present in the layout.
     */
    @NonNull
    public final LinearLayout voiceLib1Container;

    @NonNull
    public final LinearLayout voiceLib2Container;

    @NonNull
    public final RadioGroup voiceLibraryRadioGroup;

    /**
     * bind never looks this view up. It casts the root to MaterialCardView and passes that, so
     * this field and getRoot() return the same card.
     */
    @NonNull
    public final MaterialCardView voiceSettingsCard;

    /**
     * The constructor is private, so bind is the only way to create a binding, and bind passes
     * only views it has already null-checked. Many parameters share the type Button, so swapping
     * two arguments in the call from bind would still compile but would wire the wrong button to a
     * field.
     */
    private VoiceSettingsCardCompactBinding(@NonNull MaterialCardView rootView,
            @NonNull LinearLayout cantoneseVoiceLayout,
            @NonNull Button cantoneseVoicePreviewButton, @NonNull Button cantoneseVoiceSetButton,
            @NonNull LinearLayout cuteVoiceLayout, @NonNull Button cuteVoicePreviewButton,
            @NonNull Button cuteVoiceSetButton, @NonNull LinearLayout energeticVoiceLayout,
            @NonNull Button energeticVoicePreviewButton, @NonNull Button energeticVoiceSetButton,
            @NonNull LinearLayout gentleVoiceLayout, @NonNull Button gentleVoicePreviewButton,
            @NonNull Button gentleVoiceSetButton, @NonNull LinearLayout lib2Voice10Layout,
            @NonNull Button lib2Voice10PreviewButton, @NonNull Button lib2Voice10SetButton,
            @NonNull LinearLayout lib2Voice11Layout, @NonNull Button lib2Voice11PreviewButton,
            @NonNull Button lib2Voice11SetButton, @NonNull LinearLayout lib2Voice6Layout,
            @NonNull Button lib2Voice6PreviewButton, @NonNull Button lib2Voice6SetButton,
            @NonNull LinearLayout lib2Voice7Layout, @NonNull Button lib2Voice7PreviewButton,
            @NonNull Button lib2Voice7SetButton, @NonNull LinearLayout lib2Voice8Layout,
            @NonNull Button lib2Voice8PreviewButton, @NonNull Button lib2Voice8SetButton,
            @NonNull LinearLayout lib2Voice9Layout, @NonNull Button lib2Voice9PreviewButton,
            @NonNull Button lib2Voice9SetButton, @NonNull LinearLayout matureVoiceLayout,
            @NonNull Button matureVoicePreviewButton, @NonNull Button matureVoiceSetButton,
            @NonNull RadioButton rbVoiceLibrary1, @NonNull RadioButton rbVoiceLibrary2,
            @NonNull LinearLayout ttsVoiceLayout, @NonNull TextView ttsVoiceNewBadge,
            @NonNull Button ttsVoicePreviewButton, @NonNull Button ttsVoiceSetButton,
            @NonNull LinearLayout voiceLib1Container, @NonNull LinearLayout voiceLib2Container,
            @NonNull RadioGroup voiceLibraryRadioGroup, @NonNull MaterialCardView voiceSettingsCard) {
        this.rootView = rootView;
        this.cantoneseVoiceLayout = cantoneseVoiceLayout;
        this.cantoneseVoicePreviewButton = cantoneseVoicePreviewButton;
        this.cantoneseVoiceSetButton = cantoneseVoiceSetButton;
        this.cuteVoiceLayout = cuteVoiceLayout;
        this.cuteVoicePreviewButton = cuteVoicePreviewButton;
        this.cuteVoiceSetButton = cuteVoiceSetButton;
        this.energeticVoiceLayout = energeticVoiceLayout;
        this.energeticVoicePreviewButton = energeticVoicePreviewButton;
        this.energeticVoiceSetButton = energeticVoiceSetButton;
        this.gentleVoiceLayout = gentleVoiceLayout;
        this.gentleVoicePreviewButton = gentleVoicePreviewButton;
        this.gentleVoiceSetButton = gentleVoiceSetButton;
        this.lib2Voice10Layout = lib2Voice10Layout;
        this.lib2Voice10PreviewButton = lib2Voice10PreviewButton;
        this.lib2Voice10SetButton = lib2Voice10SetButton;
        this.lib2Voice11Layout = lib2Voice11Layout;
        this.lib2Voice11PreviewButton = lib2Voice11PreviewButton;
        this.lib2Voice11SetButton = lib2Voice11SetButton;
        this.lib2Voice6Layout = lib2Voice6Layout;
        this.lib2Voice6PreviewButton = lib2Voice6PreviewButton;
        this.lib2Voice6SetButton = lib2Voice6SetButton;
        this.lib2Voice7Layout = lib2Voice7Layout;
        this.lib2Voice7PreviewButton = lib2Voice7PreviewButton;
        this.lib2Voice7SetButton = lib2Voice7SetButton;
        this.lib2Voice8Layout = lib2Voice8Layout;
        this.lib2Voice8PreviewButton = lib2Voice8PreviewButton;
        this.lib2Voice8SetButton = lib2Voice8SetButton;
        this.lib2Voice9Layout = lib2Voice9Layout;
        this.lib2Voice9PreviewButton = lib2Voice9PreviewButton;
        this.lib2Voice9SetButton = lib2Voice9SetButton;
        this.matureVoiceLayout = matureVoiceLayout;
        this.matureVoicePreviewButton = matureVoicePreviewButton;
        this.matureVoiceSetButton = matureVoiceSetButton;
        this.rbVoiceLibrary1 = rbVoiceLibrary1;
        this.rbVoiceLibrary2 = rbVoiceLibrary2;
        this.ttsVoiceLayout = ttsVoiceLayout;
        this.ttsVoiceNewBadge = ttsVoiceNewBadge;
        this.ttsVoicePreviewButton = ttsVoicePreviewButton;
        this.ttsVoiceSetButton = ttsVoiceSetButton;
        this.voiceLib1Container = voiceLib1Container;
        this.voiceLib2Container = voiceLib2Container;
        this.voiceLibraryRadioGroup = voiceLibraryRadioGroup;
        this.voiceSettingsCard = voiceSettingsCard;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static VoiceSettingsCardCompactBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static VoiceSettingsCardCompactBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false here makes inflate return the inflated card itself rather than the parent.
        // That way bind always receives the card root. Attaching is done separately in the next
        // lines.
        View root = inflater.inflate(R.layout.voice_settings_card_compact, parent, false);
        // The root is added only after inflation is complete, so addView attaches the card with
        // the layout params already created from parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // Inflation and binding share the same validation path. A layout missing any required id
        // fails here with the NullPointerException from bind.
        return bind(root);
    }

    @NonNull
    public static VoiceSettingsCardCompactBinding bind(@NonNull View rootView) {
        // On the first missing view, breaks out with its id for the error message.
        int id;
        // The block label and the String declared after the block share a name but do not clash,
        // because Java keeps labels and variables in separate namespaces. Every break targets this
        // label, so control leaves the block only by returning or by falling through to the throw
        // below.
        missingId: {
            // The id is assigned before each lookup so that, if the lookup fails, id still holds
            // the value that the error message after the block reads.
            id = R.id.cantoneseVoiceLayout;
            // findChildViewById searches beneath rootView and returns null when no view has the
            // id. Its result is cast to the declared local type. A view that has the right id but
            // the wrong class would therefore fail with a ClassCastException here, not with the
            // missing-view exception.
            LinearLayout cantoneseVoiceLayout = ViewBindings.findChildViewById(rootView, id);
            if (cantoneseVoiceLayout == null) {
                break missingId;
            }

            id = R.id.cantoneseVoicePreviewButton;
            Button cantoneseVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (cantoneseVoicePreviewButton == null) {
                break missingId;
            }

            id = R.id.cantoneseVoiceSetButton;
            Button cantoneseVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
            if (cantoneseVoiceSetButton == null) {
                break missingId;
            }

            // Checks run strictly in sequence. If cuteVoiceLayout and ttsVoiceLayout were both
            // absent, only cuteVoiceLayout would be reported, because the break happens here
            // before the tts lookup is reached.
            id = R.id.cuteVoiceLayout;
            LinearLayout cuteVoiceLayout = ViewBindings.findChildViewById(rootView, id);
            if (cuteVoiceLayout == null) {
                break missingId;
            }

            id = R.id.cuteVoicePreviewButton;
            Button cuteVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (cuteVoicePreviewButton == null) {
                break missingId;
            }

            id = R.id.cuteVoiceSetButton;
            Button cuteVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
            if (cuteVoiceSetButton == null) {
                break missingId;
            }

            id = R.id.energeticVoiceLayout;
            LinearLayout energeticVoiceLayout = ViewBindings.findChildViewById(rootView, id);
            if (energeticVoiceLayout == null) {
                break missingId;
            }

            id = R.id.energeticVoicePreviewButton;
            Button energeticVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (energeticVoicePreviewButton == null) {
                break missingId;
            }

            id = R.id.energeticVoiceSetButton;
            Button energeticVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
            if (energeticVoiceSetButton == null) {
                break missingId;
            }

            id = R.id.gentleVoiceLayout;
            LinearLayout gentleVoiceLayout = ViewBindings.findChildViewById(rootView, id);
            if (gentleVoiceLayout == null) {
                break missingId;
            }

            id = R.id.gentleVoicePreviewButton;
            Button gentleVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (gentleVoicePreviewButton == null) {
                break missingId;
            }

            id = R.id.gentleVoiceSetButton;
            Button gentleVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
            if (gentleVoiceSetButton == null) {
                break missingId;
            }

            // The library 2 rows are checked in the same 10, 11, 6, 7, 8, 9 order as the fields.
            // If lib2Voice6Layout and lib2Voice10Layout were both missing, the message would name
            // lib2Voice10Layout.
            id = R.id.lib2Voice10Layout;
            LinearLayout lib2Voice10Layout = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice10Layout == null) {
                break missingId;
            }

            id = R.id.lib2Voice10PreviewButton;
            Button lib2Voice10PreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice10PreviewButton == null) {
                break missingId;
            }

            id = R.id.lib2Voice10SetButton;
            Button lib2Voice10SetButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice10SetButton == null) {
                break missingId;
            }

            id = R.id.lib2Voice11Layout;
            LinearLayout lib2Voice11Layout = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice11Layout == null) {
                break missingId;
            }

            id = R.id.lib2Voice11PreviewButton;
            Button lib2Voice11PreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice11PreviewButton == null) {
                break missingId;
            }

            id = R.id.lib2Voice11SetButton;
            Button lib2Voice11SetButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice11SetButton == null) {
                break missingId;
            }

            id = R.id.lib2Voice6Layout;
            LinearLayout lib2Voice6Layout = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice6Layout == null) {
                break missingId;
            }

            id = R.id.lib2Voice6PreviewButton;
            Button lib2Voice6PreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice6PreviewButton == null) {
                break missingId;
            }

            id = R.id.lib2Voice6SetButton;
            Button lib2Voice6SetButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice6SetButton == null) {
                break missingId;
            }

            id = R.id.lib2Voice7Layout;
            LinearLayout lib2Voice7Layout = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice7Layout == null) {
                break missingId;
            }

            id = R.id.lib2Voice7PreviewButton;
            Button lib2Voice7PreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice7PreviewButton == null) {
                break missingId;
            }

            id = R.id.lib2Voice7SetButton;
            Button lib2Voice7SetButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice7SetButton == null) {
                break missingId;
            }

            id = R.id.lib2Voice8Layout;
            LinearLayout lib2Voice8Layout = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice8Layout == null) {
                break missingId;
            }

            id = R.id.lib2Voice8PreviewButton;
            Button lib2Voice8PreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice8PreviewButton == null) {
                break missingId;
            }

            id = R.id.lib2Voice8SetButton;
            Button lib2Voice8SetButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice8SetButton == null) {
                break missingId;
            }

            id = R.id.lib2Voice9Layout;
            LinearLayout lib2Voice9Layout = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice9Layout == null) {
                break missingId;
            }

            id = R.id.lib2Voice9PreviewButton;
            Button lib2Voice9PreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice9PreviewButton == null) {
                break missingId;
            }

            id = R.id.lib2Voice9SetButton;
            Button lib2Voice9SetButton = ViewBindings.findChildViewById(rootView, id);
            if (lib2Voice9SetButton == null) {
                break missingId;
            }

            id = R.id.matureVoiceLayout;
            LinearLayout matureVoiceLayout = ViewBindings.findChildViewById(rootView, id);
            if (matureVoiceLayout == null) {
                break missingId;
            }

            id = R.id.matureVoicePreviewButton;
            Button matureVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (matureVoicePreviewButton == null) {
                break missingId;
            }

            id = R.id.matureVoiceSetButton;
            Button matureVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
            if (matureVoiceSetButton == null) {
                break missingId;
            }

            // The radio buttons are checked after all the rows and before the radio group. Their
            // position in this sequence matters only for which missing id gets reported.
            id = R.id.rbVoiceLibrary1;
            RadioButton rbVoiceLibrary1 = ViewBindings.findChildViewById(rootView, id);
            if (rbVoiceLibrary1 == null) {
                break missingId;
            }

            id = R.id.rbVoiceLibrary2;
            RadioButton rbVoiceLibrary2 = ViewBindings.findChildViewById(rootView, id);
            if (rbVoiceLibrary2 == null) {
                break missingId;
            }

            id = R.id.ttsVoiceLayout;
            LinearLayout ttsVoiceLayout = ViewBindings.findChildViewById(rootView, id);
            if (ttsVoiceLayout == null) {
                break missingId;
            }

            // The badge must exist even when a caller never shows it. A layout variant that drops
            // the badge would fail bind at this point.
            id = R.id.ttsVoiceNewBadge;
            TextView ttsVoiceNewBadge = ViewBindings.findChildViewById(rootView, id);
            if (ttsVoiceNewBadge == null) {
                break missingId;
            }

            id = R.id.ttsVoicePreviewButton;
            Button ttsVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
            if (ttsVoicePreviewButton == null) {
                break missingId;
            }

            id = R.id.ttsVoiceSetButton;
            Button ttsVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
            if (ttsVoiceSetButton == null) {
                break missingId;
            }

            id = R.id.voiceLib1Container;
            LinearLayout voiceLib1Container = ViewBindings.findChildViewById(rootView, id);
            if (voiceLib1Container == null) {
                break missingId;
            }

            id = R.id.voiceLib2Container;
            LinearLayout voiceLib2Container = ViewBindings.findChildViewById(rootView, id);
            if (voiceLib2Container == null) {
                break missingId;
            }

            // This is the last lookup. Once it succeeds, every child field has a non-null value
            // and the block can only end with the return below.
            id = R.id.voiceLibraryRadioGroup;
            RadioGroup voiceLibraryRadioGroup = ViewBindings.findChildViewById(rootView, id);
            if (voiceLibraryRadioGroup == null) {
                break missingId;
            }

            // The root itself is used rather than looked up. A root of any other view class throws
            // ClassCastException here, after all the child lookups have already succeeded.
            MaterialCardView voiceSettingsCard = (MaterialCardView) rootView;

            // rootView is cast a second time here to satisfy the constructor's first parameter, so
            // the card reaches the constructor both as rootView and as voiceSettingsCard.
            return new VoiceSettingsCardCompactBinding((MaterialCardView) rootView, cantoneseVoiceLayout,
                    cantoneseVoicePreviewButton, cantoneseVoiceSetButton, cuteVoiceLayout,
                    cuteVoicePreviewButton, cuteVoiceSetButton, energeticVoiceLayout,
                    energeticVoicePreviewButton, energeticVoiceSetButton, gentleVoiceLayout,
                    gentleVoicePreviewButton, gentleVoiceSetButton, lib2Voice10Layout,
                    lib2Voice10PreviewButton, lib2Voice10SetButton, lib2Voice11Layout,
                    lib2Voice11PreviewButton, lib2Voice11SetButton, lib2Voice6Layout,
                    lib2Voice6PreviewButton, lib2Voice6SetButton, lib2Voice7Layout,
                    lib2Voice7PreviewButton, lib2Voice7SetButton, lib2Voice8Layout,
                    lib2Voice8PreviewButton, lib2Voice8SetButton, lib2Voice9Layout,
                    lib2Voice9PreviewButton, lib2Voice9SetButton, matureVoiceLayout,
                    matureVoicePreviewButton, matureVoiceSetButton, rbVoiceLibrary1, rbVoiceLibrary2,
                    ttsVoiceLayout, ttsVoiceNewBadge, ttsVoicePreviewButton, ttsVoiceSetButton,
                    voiceLib1Container, voiceLib2Container, voiceLibraryRadioGroup, voiceSettingsCard);
        }
        // Here id holds the first id that was not found, because each failed lookup breaks out
        // right after assigning it. The name comes back as "package:type/entry", for example
        // "com.renvoro.timer:id/cuteVoiceLayout".
        String missingId = rootView.getResources().getResourceName(id);
        // The exception reaches whoever called bind or inflate, and no partly filled binding is
        // ever returned. For example, a layout that lacks ttsVoiceSetButton produces a message
        // ending in "id/ttsVoiceSetButton".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
