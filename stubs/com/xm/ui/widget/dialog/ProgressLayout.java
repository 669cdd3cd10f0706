// Stand-in for the XM UI library's com.xm.ui.widget.dialog.ProgressLayout: the track that
// SpotsDialog fills with its moving spots.
package com.xm.ui.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProgressLayout extends FrameLayout {

    private static final int DEFAULT_SPOTS_COUNT = 5;

    private final int spotsCount;

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Optional plain attribute spots_count="n" on the layout tag
        int count = attrs == null ? DEFAULT_SPOTS_COUNT
                : attrs.getAttributeIntValue(null, "spots_count", DEFAULT_SPOTS_COUNT);
        spotsCount = count > 0 ? count : DEFAULT_SPOTS_COUNT;
    }

    public int getSpotsCount() {
        return spotsCount;
    }
}
