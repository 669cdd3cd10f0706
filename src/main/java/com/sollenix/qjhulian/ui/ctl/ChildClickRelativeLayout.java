/*
 * A LinearLayout whose children can be cut off from touch input. While childClickable is false,
 * onInterceptTouchEvent returns true for every event, so touches go to this layout's own handling
 * instead of its children. The flag starts true, so children receive touches until
 * setChildClickable(false) is called.
 */
package com.sollenix.qjhulian.ui.ctl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ChildClickRelativeLayout extends LinearLayout {
    private boolean childClickable = true;
    public ChildClickRelativeLayout(@NonNull Context context) {
        super(context);
    }

    public ChildClickRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildClickRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When children are not clickable, intercept every touch so they never receive it
        if(childClickable){
            return false;
        }
        return true;
    }
    public void setChildClickable(boolean clickable){
        childClickable=clickable;
    }

}
