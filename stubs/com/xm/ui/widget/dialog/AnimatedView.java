// Stand-in for the XM UI library's com.xm.ui.widget.dialog.AnimatedView: one spot of SpotsDialog,
// moved across the track by its animated "xFactor" property.
package com.xm.ui.widget.dialog;

import android.content.Context;
import android.view.View;

public class AnimatedView extends View {

    private int target;

    public AnimatedView(Context context) {
        super(context);
    }

    /** Width of the track the spot crosses, in pixels. */
    public void setTarget(int target) {
        this.target = target;
    }

    /**
     * 0 puts the spot just before the left edge of the track, 1 at its right edge; values below 0
     * keep it further out of sight.
     */
    public void setXFactor(float xFactor) {
        int size = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
        setTranslationX((target + size) * xFactor - size);
    }
}
