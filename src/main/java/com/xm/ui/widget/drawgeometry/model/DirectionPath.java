/*
 * Computes a direction arrow for a geofence, placed beside the midpoint of the edge from vertex 0
 * to vertex 1, and turns it into an android.graphics.Path for drawing. createDirection must run
 * first. It stores the direction and offsets the midpoint to both sides of the edge. It then asks
 * the subclass's isPointInGeometry which side is inside and fills one or two four-point arrays
 * (tip, tail, two wings). getDirectionPath reads those arrays and mDirection, so the path always
 * reflects the latest createDirection call.
 */
package com.xm.ui.widget.drawgeometry.model;

import android.graphics.Path;

import com.xm.ui.widget.drawgeometry.utils.GeometryUtils;

/**
 * 地理围栏方向箭头的实现抽象类
 */
public abstract class DirectionPath {

    /**
     * Direction codes accepted by createDirection. NO_DIRECTION, the constructor default, draws
     * nothing, and TWO_WAY draws one arrow on each side of the edge.
     */
    public final static int NO_DIRECTION = 0;
    public final static int DIRECTION_FORWARD = 1;
    public final static int DIRECTION_BACKWARD = 2;
    public final static int TWO_WAY = 3;
    // 这个比例决定方向箭头离线段中点的偏移距离
    protected final static float ARROW_LINE_RATIO = 0.1f;
    // 这个比例决定方向箭头的大小
    protected final static float ARROW_RATIO = 0.05f;
    // 路线的方向
    protected int mDirection;
    // 第一个方向箭头的点
    protected GeometryPoints[] mDirectionPoints1;
    // 另外一个方向箭头的点
    protected GeometryPoints[] mDirectionPoints2;
    // 保存方向箭头的path
    protected Path mDirectionPath;

    public DirectionPath() {
        mDirection = NO_DIRECTION;
    }

    /**
     * Decides whether p lies inside the polygon made by the first geoPointsCount entries.
     * createDirection uses it only to choose the side of the edge where the arrow tip goes.
     */
    protected abstract boolean isPointInGeometry(int geoPointsCount, GeometryPoints[] geometryPoints, GeometryPoints p);

    /**
     * 算出来方向箭头的点
     * @param geoPointsCount 围栏的顶点数目
     * @param geometryPoints 放围栏顶点的数组
     * @param direction      路线的方向
     * @return 是否生成箭头成功
     */
    protected boolean createDirection(int geoPointsCount, GeometryPoints[] geometryPoints, int direction) {
        // mDirection is stored before any check, so even a call that returns false changes which
        // arrows getDirectionPath draws from the points already held.
        mDirection = direction;
        if (mDirection == NO_DIRECTION) {
            // No arrow: the points of an earlier arrow go, so getDirectionPath draws none.
            mDirectionPoints1 = null;
            return false;
        }
        if (geometryPoints == null) {
            return false;
        }
        if (geometryPoints.length <= 1) {
            return false;
        }
        // Only the first two vertices are checked here. The arrow always sits on the edge from
        // vertex 0 to vertex 1, while the inside test reads up to geoPointsCount vertices.
        if (geometryPoints[0] != null && geometryPoints[1] != null) {
            if (mDirectionPoints1 == null) {
                mDirectionPoints1 = new GeometryPoints[4];
                // 0为箭头尖端, 1为箭头另一端, 2和3为箭头两翼的点
                mDirectionPoints1[0] = new GeometryPoints();
                mDirectionPoints1[1] = new GeometryPoints();
                mDirectionPoints1[2] = new GeometryPoints();
                mDirectionPoints1[3] = new GeometryPoints();
            }
            // 算出来0,1形成的线段的中点坐标
            float x1 = (geometryPoints[0].x + geometryPoints[1].x) / 2F;
            // With an edge length of 200, the arrow sits 20 from the midpoint (ARROW_LINE_RATIO)
            // and each wing is 10 long (ARROW_RATIO).
            float y1 = (geometryPoints[0].y + geometryPoints[1].y) / 2F;
            // 算出来0，1形成的线段长度
            float length = (float) Math.hypot(geometryPoints[0].x - geometryPoints[1].x,
                                              geometryPoints[0].y - geometryPoints[1].y);
            // 算出0，1形成的线段的角度
            float angle = (float) GeometryUtils.getAngle((geometryPoints[0].x - geometryPoints[1].x),
                                                         (geometryPoints[0].y - geometryPoints[1].y));
            // 算出中点往线段垂直方向上的往右和左的偏移点
            GeometryPoints pointRight = GeometryUtils.getSameAngleDifferRadius(
                    (angle - 90f + 360f) % 360f, length * ARROW_LINE_RATIO,
                    new GeometryPoints(x1, y1));
            // pointRight is offset along angle-90 and pointLeft along angle+90, both by a tenth of
            // the edge length. Adding 360 before the modulo keeps angles non-negative, so angle 30
            // gives 300 and 120.
            GeometryPoints pointLeft = GeometryUtils.getSameAngleDifferRadius(
                    (angle + 90f) % 360f, length * ARROW_LINE_RATIO,
                    new GeometryPoints(x1, y1));
            // 判断右侧偏移点是否在地理围栏内
            boolean isInGeometry = isPointInGeometry(geoPointsCount, geometryPoints, pointRight);
            // For FORWARD, the tip goes on the side that tested inside the fence and the tail goes
            // on the other side. When the right point is outside, the left point is taken as
            // inside without being tested.
            if (mDirection == DIRECTION_FORWARD) {
                float angle1, angle2;
                if (isInGeometry) {
                    mDirectionPoints1[0] = pointRight;
                    mDirectionPoints1[1] = pointLeft;
                    // Wings at angle+60 and angle+120 spread 30 degrees either side of angle+90,
                    // the direction from tip to tail. With angle 0 the tip lies at 270 from the
                    // midpoint, and its wings at 60 and 120 lean toward the tail at 90.
                    angle1 = (angle + 60f) % 360f;
                    angle2 = (angle + 120f) % 360f;
                } else {
                    mDirectionPoints1[0] = pointLeft;
                    mDirectionPoints1[1] = pointRight;
                    angle1 = (angle - 60f + 360f) % 360f;
                    angle2 = (angle - 120f + 360f) % 360f;
                }
                // 求出方向箭头的两坐标
                mDirectionPoints1[2] = GeometryUtils.getSameAngleDifferRadius(angle1,
                                                                              length * ARROW_RATIO,
                                                                              new GeometryPoints(
                                                                                      mDirectionPoints1[0].x,
                                                                                      mDirectionPoints1[0].y));
                mDirectionPoints1[3] = GeometryUtils.getSameAngleDifferRadius(angle2,
                                                                              length * ARROW_RATIO,
                                                                              new GeometryPoints(
                                                                                      mDirectionPoints1[0].x,
                                                                                      mDirectionPoints1[0].y));
            } else if (mDirection == DIRECTION_BACKWARD) {
                float angle1, angle2;
                // BACKWARD mirrors FORWARD: the tip goes on the side that tested outside, and the
                // wing angles are swapped to match.
                if (isInGeometry) {
                    mDirectionPoints1[0] = pointLeft;
                    mDirectionPoints1[1] = pointRight;

                    angle1 = (angle - 60f + 360f) % 360f;
                    angle2 = (angle - 120f + 360f) % 360f;
                } else {
                    mDirectionPoints1[0] = pointRight;
                    mDirectionPoints1[1] = pointLeft;

                    angle1 = (angle + 60f) % 360f;
                    angle2 = (angle + 120f) % 360f;
                }
                // 求出方向箭头的两坐标
                mDirectionPoints1[2] = GeometryUtils.getSameAngleDifferRadius(angle1,
                                                                              length * ARROW_RATIO,
                                                                              new GeometryPoints(
                                                                                      mDirectionPoints1[0].x,
                                                                                      mDirectionPoints1[0].y));
                mDirectionPoints1[3] = GeometryUtils.getSameAngleDifferRadius(angle2,
                                                                              length * ARROW_RATIO,
                                                                              new GeometryPoints(
                                                                                      mDirectionPoints1[0].x,
                                                                                      mDirectionPoints1[0].y));
            } else if (mDirection == TWO_WAY) {
                // 方向箭头都添加
                if (mDirectionPoints2 == null) {
                    mDirectionPoints2 = new GeometryPoints[4];
                    mDirectionPoints2[0] = new GeometryPoints();
                    mDirectionPoints2[1] = new GeometryPoints();
                    mDirectionPoints2[2] = new GeometryPoints();
                    mDirectionPoints2[3] = new GeometryPoints();
                }
                // TWO_WAY does not consult isInGeometry. Arrow 1 has its tip at pointRight and
                // arrow 2 has its tip at pointLeft. Each arrow uses the other's tip as its tail,
                // with wings turned back toward that tail.
                mDirectionPoints1[0] = pointRight;
                mDirectionPoints1[1] = pointLeft;
                // 求出方向箭头的两坐标
                mDirectionPoints1[2] = GeometryUtils.getSameAngleDifferRadius(
                        (angle + 60f) % 360f, length * ARROW_RATIO,
                        new GeometryPoints(pointRight.x,
                                           mDirectionPoints1[0].y
                                          ));
                mDirectionPoints1[3] = GeometryUtils.getSameAngleDifferRadius(
                        (angle + 120f) % 360f, length * ARROW_RATIO,
                        new GeometryPoints(mDirectionPoints1[0].x,
                                           mDirectionPoints1[0].y
                                          ));
                mDirectionPoints2[0] = pointLeft;
                mDirectionPoints2[1] = pointRight;
                mDirectionPoints2[2] = GeometryUtils.getSameAngleDifferRadius(
                        (angle - 60f + 360f) % 360f, length * ARROW_RATIO,
                        new GeometryPoints(pointLeft.x,
                                           mDirectionPoints2[0].y
                                          ));
                mDirectionPoints2[3] = GeometryUtils.getSameAngleDifferRadius(
                        (angle - 120f + 360f) % 360f, length * ARROW_RATIO,
                        new GeometryPoints(mDirectionPoints2[0].x,
                                           mDirectionPoints2[0].y
                                          ));
            }
            // Any other direction value skips every branch, leaves the points as they were and
            // still returns true.
            return true;
        }
        return false;
    }

    /**
     * 获取方向箭头的path
     * @return 方向箭头的path, 没有箭头点时为null
     */
    public Path getDirectionPath() {
        if (mDirectionPoints1 == null) {
            return null;
        }
        if (mDirectionPath == null) {
            mDirectionPath = new Path();
        }
        // One Path is reused and reset on each call, so a caller holding an earlier result sees it
        // overwritten.
        mDirectionPath.reset();
        // Each stroke restarts at the tip with moveTo, so the path is three separate segments (tip
        // to tail and tip to each wing) rather than one connected outline.
        mDirectionPath.moveTo(mDirectionPoints1[0].x, mDirectionPoints1[0].y);
        mDirectionPath.lineTo(mDirectionPoints1[1].x, mDirectionPoints1[1].y);
        mDirectionPath.moveTo(mDirectionPoints1[0].x, mDirectionPoints1[0].y);
        mDirectionPath.lineTo(mDirectionPoints1[2].x, mDirectionPoints1[2].y);
        mDirectionPath.moveTo(mDirectionPoints1[0].x, mDirectionPoints1[0].y);
        mDirectionPath.lineTo(mDirectionPoints1[3].x, mDirectionPoints1[3].y);
        if (mDirection == TWO_WAY) {
            if (mDirectionPoints2 == null) {
                // This happens when mDirection became TWO_WAY in a call that returned before
                // filling the second arrow. Then no path is returned, not even the first arrow.
                return null;
            }
            mDirectionPath.moveTo(mDirectionPoints2[0].x, mDirectionPoints2[0].y);
            mDirectionPath.lineTo(mDirectionPoints2[1].x, mDirectionPoints2[1].y);
            mDirectionPath.moveTo(mDirectionPoints2[0].x, mDirectionPoints2[0].y);
            mDirectionPath.lineTo(mDirectionPoints2[2].x, mDirectionPoints2[2].y);
            mDirectionPath.moveTo(mDirectionPoints2[0].x, mDirectionPoints2[0].y);
            mDirectionPath.lineTo(mDirectionPoints2[3].x, mDirectionPoints2[3].y);
        }
        return mDirectionPath;
    }

}
