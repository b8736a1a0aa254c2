/*
 * A URL span that, when clicked, shows a short toast telling links under one shouts prefix apart
 * from other links, then opens the URL through URLSpan's normal click handling.
 */
package ru.renmeto.util;

import android.content.Context;
import android.text.ParcelableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

public class RenmetoSpan extends URLSpan implements ParcelableSpan {
    public RenmetoSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        // Both branches end in the same super.onClick, so only the toast text differs.
        if (getURL().startsWith("http://renmeto/shouts/")) {
            Toast.makeText(context, "Kadabra Link", Toast.LENGTH_SHORT).show();
            super.onClick(widget);
        } else {
            Toast.makeText(context, "External Link", Toast.LENGTH_SHORT).show();
            super.onClick(widget);
        }
    }
}
