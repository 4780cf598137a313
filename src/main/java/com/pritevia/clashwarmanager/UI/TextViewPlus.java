/*
 * A TextView with only the inflation constructor, so layouts create it.
 */
package com.pritevia.clashwarmanager.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewPlus extends TextView {

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
