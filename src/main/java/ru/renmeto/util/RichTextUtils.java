/*
 * Rebuilds styled text with every span of one type swapped for the span a caller-supplied
 * SpanConverter makes from it.
 */
package ru.renmeto.util;

import android.text.SpannableString;
import android.text.Spanned;

/**
 * Helpers for styled text.
 */
public class RichTextUtils {

    /**
     * Returns a copy of original in which every span of sourceType is replaced by the converter's
     * result, set over the same start and end with the same flags. original is not changed.
     */
    public static <A, B> CharSequence replaceAll(Spanned original, Class<A> sourceType,
            SpanConverter<A, B> converter) {
        SpannableString result = new SpannableString(original);
        // All matching spans are collected up front, so removing and setting spans inside the loop
        // does not disturb the iteration.
        A[] spans = result.getSpans(0, result.length(), sourceType);
        for (A span : spans) {
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            int flags = result.getSpanFlags(span);
            // Start, end and flags are read before removeSpan, because a removed span no longer
            // has a position to read.
            result.removeSpan(span);
            result.setSpan(converter.convert(span), start, end, flags);
        }
        return result;
    }

    public interface SpanConverter<A, B> {
        B convert(A input);
    }
}
