/*
 * Binds the feedback card's views so callers get typed references to its text input, two hint
 * texts and two AlwaysClickableTextView fields. inflate adds the layout into the given parent and
 * binds that parent, which makes it the root. bind fetches each view by id in order and throws a
 * NullPointerException naming the first id it cannot find.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvoro.timer.R;
import com.renvoro.timer.ui.common.AlwaysClickableTextView;

public final class LayoutFeedbackCardBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final AlwaysClickableTextView clearFeedbackBtn;

    /**
     * feedbackEdit and feedbackInputLayout are looked up separately by id, so the binding does not
     * require the edit text to sit inside that layout.
     */
    @NonNull
    public final TextInputEditText feedbackEdit;

    @NonNull
    public final TextInputLayout feedbackInputLayout;

    @NonNull
    public final TextView hintText;

    @NonNull
    public final AlwaysClickableTextView submitFeedbackBtn;

    @NonNull
    public final TextView unboundEmailHint;

    /**
     * Private and reached only from bind, once all six views are found.
     */
    private LayoutFeedbackCardBinding(@NonNull View rootView,
                                     @NonNull AlwaysClickableTextView clearFeedbackBtn,
                                     @NonNull TextInputEditText feedbackEdit,
                                     @NonNull TextInputLayout feedbackInputLayout,
                                     @NonNull TextView hintText,
                                     @NonNull AlwaysClickableTextView submitFeedbackBtn,
                                     @NonNull TextView unboundEmailHint) {
        this.rootView = rootView;
        this.clearFeedbackBtn = clearFeedbackBtn;
        this.feedbackEdit = feedbackEdit;
        this.feedbackInputLayout = feedbackInputLayout;
        this.hintText = hintText;
        this.submitFeedbackBtn = submitFeedbackBtn;
        this.unboundEmailHint = unboundEmailHint;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutFeedbackCardBinding inflate(@NonNull LayoutInflater inflater,
                                                  @NonNull ViewGroup parent) {
        // Rejects a null parent before inflating, because the parent is both the attach target and
        // the root that bind receives.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // Attaches the layout's views to parent right away; the return value, which is parent
        // itself, is not needed.
        inflater.inflate(R.layout.layout_feedback_card, parent);
        return bind(parent);
    }

    /**
     * Any view can be bound if each id exists in one of its child subtrees; findChildViewById does
     * not search rootView itself.
     */
    @NonNull
    public static LayoutFeedbackCardBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id for the error below.
        int id;
        missingId: {
            id = R.id.clear_feedback_btn;
            // The typed assignment casts the found view, so a view with this id that is not an
            // AlwaysClickableTextView throws a ClassCastException rather than the missing-view
            // error.
            AlwaysClickableTextView clearFeedbackBtn = ViewBindings.findChildViewById(rootView, id);
            if (clearFeedbackBtn == null) {
                break missingId;
            }

            id = R.id.feedback_edit;
            TextInputEditText feedbackEdit = ViewBindings.findChildViewById(rootView, id);
            if (feedbackEdit == null) {
                break missingId;
            }

            id = R.id.feedback_input_layout;
            TextInputLayout feedbackInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (feedbackInputLayout == null) {
                break missingId;
            }

            id = R.id.hint_text;
            TextView hintText = ViewBindings.findChildViewById(rootView, id);
            if (hintText == null) {
                break missingId;
            }

            id = R.id.submit_feedback_btn;
            AlwaysClickableTextView submitFeedbackBtn = ViewBindings.findChildViewById(rootView, id);
            if (submitFeedbackBtn == null) {
                break missingId;
            }

            id = R.id.unbound_email_hint;
            TextView unboundEmailHint = ViewBindings.findChildViewById(rootView, id);
            if (unboundEmailHint == null) {
                break missingId;
            }

            return new LayoutFeedbackCardBinding(rootView, clearFeedbackBtn, feedbackEdit,
                    feedbackInputLayout, hintText, submitFeedbackBtn, unboundEmailHint);
        }
        // For example, if hint_text is absent, the block breaks with id set to R.id.hint_text, and
        // the message ends in id/hint_text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
