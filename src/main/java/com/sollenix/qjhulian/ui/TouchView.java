/*
 * Lets the user tap out a closed shape of up to ten points, drawn as red dots joined by lines.
 * Taps are accepted only after SetMaker(false), and the shape finishes when a tap lands near the
 * first point, at which point the listener is told. Callers can also add points with addPt, read
 * them with getXYList and wipe them with ClearData.
 */
package com.sollenix.qjhulian.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TouchView extends View {

    private Paint ballPaint, linePaint;
    private List<RoundBall> list; // 圆球坐标队列
    /**
     * Starts true, so taps are ignored until SetMaker(false) is called; it becomes true again when
     * the shape closes.
     */
    private boolean mnIsOver = true; // 是否画完
    /**
     * Called with true when the shape is finished, either by a closing tap or by SetMaker(true).
     */
    OnOverListener OverListener = null;

    public interface OnOverListener {
        public void onOverDlg(boolean bOver);
    }

    // 控制某个圆球的圆心坐标
    public class RoundBall {
        private int currentX; // 当前x坐标
        private int currentY; // 当前y坐标

        public int getCurrentX() {
            return currentX;
        }

        public void setCurrentX(int currentX) {
            this.currentX = currentX;
        }

        public int getCurrentY() {
            return currentY;
        }

        public void setCurrentY(int currentY) {
            this.currentY = currentY;
        }
    }

    // 设置是否已画完
    public void SetMaker(boolean isOver) {
        // Setting true fires the listener even if no shape was closed; setting false re-enables
        // taps but keeps the earlier points.
        mnIsOver = isOver;
        if (mnIsOver && OverListener != null) {
            OverListener.onOverDlg(true);
        }

        invalidate();
    }

    public void setOnOverListener(OnOverListener listener) {
        OverListener = listener;
    }

    public TouchView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        list = new ArrayList<>();
        init();
    }

    public TouchView(Context context) {
        this(context, null);
        list = new ArrayList<>();
        init();
    }

    public TouchView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        list = new ArrayList<>();
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (list == null || list.size() <= 0) {
            return;
        }
        // Each point is a radius-10 dot joined to the point before it; the closing point repeats
        // the first one, which draws the last edge back to the start.
        for (int i = 0; i < list.size(); i++) {
            // 绘制每个圆球
            canvas.drawCircle(list.get(i).getCurrentX(), list.get(i).getCurrentY(), 10, ballPaint);
            if (i > 0) {
                // 绘制两个圆球之间的连接
                canvas.drawLine(list.get(i - 1).getCurrentX(), list.get(i - 1).getCurrentY(), list.get(i).getCurrentX(), list.get(i).getCurrentY(), linePaint);
            }
        }
    }

    public void addPt(int nX, int nY) {
        // Skips the ten-point limit, the closing check and the redraw, so call invalidate
        // afterwards to see the point.
        RoundBall rdPt = new RoundBall();
        rdPt.setCurrentX(nX);
        rdPt.setCurrentY(nY);
        list.add(rdPt);
    }

    public void clearData()
    {
        // Unlike ClearData, this does not redraw, so the old points stay on screen until the next
        // invalidate.
        list.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While finished, every touch is consumed and ignored.
        if (mnIsOver) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // 如果是按压事件
                int nX = (int) event.getX();
                int nY = (int) event.getY();

                // Size is checked before adding, so at most ten points are stored, the closing
                // point included; once ten are stored, further taps only redraw.
                if (list.size() < 10 ) // 最多只能画10个点
                {
                    // Closing needs at least three points already stored; a tap within 50 px of
                    // the first point on both axes snaps onto it. For example, a first point at
                    // (100,100) and a tap at (130,140) differ by 30 and 40, so the stored point
                    // becomes (100,100) and taps stop.
                    if (list.size() >= 3)
                    {
                        // 靠近第一个点时闭合图形
                        int nNx = Math.abs(list.get(0).getCurrentX() - nX);
                        int nNY = Math.abs(list.get(0).getCurrentY() - nY);
                        if (nNx < 50 && nNY < 50)
                        {
                            nX = list.get(0).getCurrentX();
                            nY = list.get(0).getCurrentY();
                            mnIsOver = true;
                        }
                    }
                    RoundBall rdPt = new RoundBall();
                    rdPt.setCurrentX(nX);
                    rdPt.setCurrentY(nY);
                    list.add(rdPt);

                    // Fires only on the tap that closed the shape, since earlier taps leave
                    // mnIsOver false.
                    if (mnIsOver && OverListener != null) {
                        OverListener.onOverDlg(true);
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }

        return true; // true消费了，false不消费
    }

    // 初始化工作
    private void init() {
        ballPaint = new Paint(); // 生成画笔
        ballPaint.setColor(Color.RED); // 设置画笔颜色
        ballPaint.setAntiAlias(true); // 抗边缘锯齿
        ballPaint.setStyle(Paint.Style.FILL); // 画笔样式，实心

        linePaint = new Paint(); // 画线的画笔
        linePaint.setColor(Color.RED);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(5);

        list.clear();
    }

    public void ClearData()
    {
        if (list != null) {
            list.clear();
        }
        invalidate();
    }

    public List<RoundBall> getXYList()
    {
        // Returns null rather than an empty list when there are no points; otherwise it returns
        // the view's own list, not a copy, so changes to it show on the next redraw.
        if (list == null || list.size() <= 0) {
            return null;
        }
        return list;
    }



}
