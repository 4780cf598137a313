/*
 * A Button created only from layout attributes, adding no behaviour of its own.
 */
package com.pritevia.clashwarmanager.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonPlus extends Button {

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
