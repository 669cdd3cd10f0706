// Stand-in for the XM UI library's com.xm.ui.widget.dialog.HesitateInterpolator: fast at both
// ends, pausing in the middle, so the spots gather in the centre of the track.
package com.xm.ui.widget.dialog;

import android.animation.TimeInterpolator;

public class HesitateInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        // 0.5 * (1 + (2t - 1)^3): 0 at t=0, 1 at t=1, slope 0 at t=0.5
        float d = 2f * input - 1f;
        return 0.5f * (1f + d * d * d);
    }
}
