/*
 * Shows a modal progress dialog with a title over a row of spots that move in a staggered wave.
 * onCreate inflates the layout, sets the default title and adds one spot view for each count the
 * progress layout reports. onStart then builds one animator per spot and passes them to a fresh
 * AnimatorPlayer, and onStop stops it. createAnimators reads the spots array, so onCreate must run
 * before onStart, and the dialog lifecycle keeps that order.
 */
package com.xm.ui.widget.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import demo.xm.com.libxmfunsdk.R;

public class SpotsDialog extends AlertDialog {

    private AnimatedView[] spots;
    private int spotsCount;
    private AnimatorPlayer animatorPlayer;
    private TextView titleView;

    public SpotsDialog(Context context) {
        this(context, R.style.SpotsDialogDefault);
    }

    /**
     * Unlike the single-argument constructor, this one does not apply the SpotsDialogDefault
     * theme.
     */
    public SpotsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public SpotsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private Animator[] createAnimators() {
        Animator[] animators = new Animator[spotsCount];
        for (int i = 0; i < spots.length; i++) {
            // Each spot's xFactor goes from 0 to 1 over 1500 ms through its setXFactor setter. The
            // start delay grows by 150 ms per index, so spot 2 starts 300 ms after spot 0, which
            // makes the wave.
            Animator animator = ObjectAnimator.ofFloat(spots[i], "xFactor", 0, 1);
            animator.setDuration(1500);
            animator.setInterpolator(new HesitateInterpolator());
            animator.setStartDelay(i * 150);
            animators[i] = animator;
        }
        return animators;
    }

    private void initSpots() {
        ProgressLayout progressLayout = findViewById(R.id.progress);
        spotsCount = progressLayout.getSpotsCount();
        spots = new AnimatedView[spotsCount];
        int spotSize = getContext().getResources().getDimensionPixelSize(R.dimen.spot_size);
        final int progressWidth = getContext().getResources().getDimensionPixelSize(R.dimen.progress_width);
        for (int i = 0; i < spots.length; i++) {
            AnimatedView spot = new AnimatedView(getContext());
            spot.setBackgroundResource(R.drawable.spot);
            spot.setTarget(progressWidth);
            // -1 lies outside the 0 to 1 range the animators use, and the spot keeps that value
            // until its animator starts.
            spot.setXFactor(-1);
            progressLayout.addView(spot, spotSize, spotSize);
            spots[i] = spot;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.funsdk_spots_dialog);
        titleView = findViewById(R.id.title);
        titleView.setText(R.string.libfunsdk_dlg_title_text);
        setCanceledOnTouchOutside(false);
        initSpots();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new player is built from fresh animators on every start, so a dialog that is shown
        // again restarts the wave.
        animatorPlayer = new AnimatorPlayer(createAnimators());
        animatorPlayer.play();
    }

    @Override
    protected void onStop() {
        super.onStop();
        animatorPlayer.stop();
    }

    public void show(String title) {
        Log.e("wwww", "title-->" + (titleView == null));
        // A null, empty or whitespace-only title keeps the current text. The text changes only
        // once onCreate has set titleView.
        if (title != null && title.length() > 0 && !title.trim().equals("")) {
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        this.show();
    }
}
