// Stand-in for the XM UI library's com.xm.ui.widget.ListSelectItem, a clickable list row. Here a
// clickable horizontal LinearLayout; its label is a child view given in the layout.
package com.xm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ListSelectItem extends LinearLayout {
    public ListSelectItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
