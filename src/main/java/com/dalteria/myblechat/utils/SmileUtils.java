/*
 * Turns emoji codes in text into images. Each match of CODE is looked up as a drawable of the same
 * name and, when one exists, drawn over the code's characters with an ImageSpan.
 */
package com.dalteria.myblechat.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji in chat text: "[f_static_012]" stands for the drawable of that name.
 */
public class SmileUtils {
    /**
     * group(1) is the name without brackets, e.g. "f_static_012".
     */
    private static final Pattern CODE = Pattern.compile("\\[(f_static_\\d+)\\]");

    public static Spannable getSmiledText(Context context, CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = CODE.matcher(text);
        while (matcher.find()) {
            int id = context.getResources().getIdentifier(matcher.group(1), "drawable", context.getPackageName());
            // A code with no such drawable stays as plain text.
            if (id != 0) {
                spannable.setSpan(new ImageSpan(context, id), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
