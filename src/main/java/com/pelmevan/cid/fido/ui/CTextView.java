/*
 * Turns every plain CharSequence it is given into styled text by parsing it as HTML, while text
 * that is already Spanned passes through unchanged.
 */
package com.pelmevan.cid.fido.ui;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that renders the HTML markup of the plain text it is given.
 */
public class CTextView extends TextView {

    public CTextView(Context context) {
        super(context);
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setText(CharSequence text, BufferType type) {
        // Skipping Spanned input keeps parsed text from being parsed a second time, which would
        // drop its spans when toString() flattens it; null goes straight to the superclass.
        if (text != null && !(text instanceof Spanned)) {
            text = Html.fromHtml(text.toString());
        }
        super.setText(text, type);
    }
}
