/*
 * Draws one filled pie wedge over its square centre area, its angle set from outside through
 * setSweepAngle, which also triggers a redraw.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 发射按钮的冷却遮罩：从 12 点方向顺时针画出 sweepAngle 度的半透明扇形。
 */
public class CoolDownSweepView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float sweepAngle = 0f;

    public CoolDownSweepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(150, 0, 0, 0));
    }

    /**
     * Values are stored as given: 0 leaves the wedge empty and 360 covers the whole circle.
     */
    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is the largest centred square, so the wedge stays round: a 200x100 view gives
        // size 100, left 50, top 0.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        // useCenter true joins both arc ends to the centre, giving a pie slice rather than a thin
        // arc.
        canvas.drawArc(oval, -90f, sweepAngle, true, paint);
    }
}
