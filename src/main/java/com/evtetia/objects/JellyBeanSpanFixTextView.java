/*
 * Measures as a plain TextView, but when that first measure throws IndexOutOfBoundsException the
 * text is swapped for its plain String copy and measuring runs once more.
 */
package com.evtetia.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose measuring falls back to the plain text when Jelly Bean's span layout throws
 * IndexOutOfBoundsException.
 */
public class JellyBeanSpanFixTextView extends TextView {

    public JellyBeanSpanFixTextView(Context context) {
        super(context);
    }

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            // toString keeps the characters and drops every span, so the second measure lays out
            // unstyled text; if it throws again, the exception leaves onMeasure.
            setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
