// Stand-in for the XM UI library's com.xm.ui.widget.dialog.AnimatorPlayer: plays SpotsDialog's
// animators together, over and over, until stop().
package com.xm.ui.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

public class AnimatorPlayer extends AnimatorListenerAdapter {

    private final Animator[] animators;
    private AnimatorSet current;
    private boolean interrupted = false;

    public AnimatorPlayer(Animator[] animators) {
        this.animators = animators;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A finished round starts the next one; a cancelled round (stop) does not
        if (!interrupted && animation == current) {
            animate();
        }
    }

    public void play() {
        interrupted = false;
        animate();
    }

    public void stop() {
        interrupted = true;
        if (current != null) {
            current.cancel();
        }
    }

    private void animate() {
        current = new AnimatorSet();
        current.playTogether(animators);
        current.addListener(this);
        current.start();
    }
}
