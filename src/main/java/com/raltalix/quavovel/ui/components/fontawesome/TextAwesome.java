/*
 * A TextView that can be inflated from layout XML. With only the two-argument constructor, it
 * cannot be built from a Context alone.
 */
package com.raltalix.quavovel.ui.components.fontawesome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextAwesome extends TextView {
    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
