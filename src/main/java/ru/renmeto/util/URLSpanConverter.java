package ru.renmeto.util;

import android.text.style.URLSpan;

/**
 * Rebuilds each URLSpan as an RenmetoSpan with the same URL.
 */
public class URLSpanConverter implements RichTextUtils.SpanConverter<URLSpan, RenmetoSpan> {
    @Override
    public RenmetoSpan convert(URLSpan input) {
        return new RenmetoSpan(input.getURL());
    }
}
