/*
 * Builds a ScrollView around a multi-line TextView with 20-pixel padding and 19sp text, so long
 * text can be scrolled; the resource variant only resolves the string first.
 */
package com.fennevio.util;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

public class TextScrollFactory {

    public static ScrollView createScrollViewFromResId(final Context context, int resourceId) {
        return createScrollView(context, context.getResources().getString(resourceId));
    }

    public static ScrollView createScrollView(final Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(20, 20, 20, 20);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        textView.setSingleLine(false);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(textView);

        return scrollView;
    }
}
