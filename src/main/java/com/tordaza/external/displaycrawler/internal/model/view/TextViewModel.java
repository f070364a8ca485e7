/*
 * Copies a TextView's text and sets two masking flags from its input type. Any input type other
 * than TYPE_NULL marks the view as secured. Password variations also mark it as auto-secured.
 * shouldMask is called after both flags are set.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;

public class TextViewModel extends ViewModel {
    public interface Metadata {
        String TEXT = "text";
    }

    @SerializedName(Metadata.TEXT)
    @Expose
    String mText;

    private static boolean isEditorType(@NonNull TextView view) {
        // TYPE_NULL is 0, so any non-zero input type qualifies; for example, TYPE_CLASS_TEXT alone
        // marks the view as an editor.
        return isAnyPasswordInputType(view) || view.getInputType() != InputType.TYPE_NULL;
    }

    private static boolean isAnyPasswordInputType(@NonNull TextView view) {
        int inputType = view.getInputType();
        return (isPasswordInputType(inputType) || isVisiblePasswordInputType(inputType));
    }

    private static boolean isPasswordInputType(int inputType) {
        // Keeps only the class and variation bits and drops flags, so TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_MULTI_LINE still matches.
        final int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    private static boolean isVisiblePasswordInputType(int inputType) {
        final int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }

    public String getText() {
        return mText;
    }

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            mText = textView.getText().toString();
            mIsSecured = isEditorType(textView);
            mIsAutoSecured = isAnyPasswordInputType(textView);
        }
        // Runs for every view, including one that is not a TextView, in which case the flags keep
        // their earlier values.
        shouldMask();
    }
}
