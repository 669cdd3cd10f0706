// Stand-in for the XM UI library's com.xm.ui.widget.dialog.ProgressLayout: the track that
// SpotsDialog fills with its moving spots (five, the library's default).
package com.xm.ui.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProgressLayout extends FrameLayout {

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getSpotsCount() {
        return 5;
    }
}
