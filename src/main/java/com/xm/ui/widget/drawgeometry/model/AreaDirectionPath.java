/*
 * Tests whether a point lies inside the fence polygon by counting the edges that cross the
 * vertical line through the point where y is greater than p.y. An odd count means inside.
 */
package com.xm.ui.widget.drawgeometry.model;

public class AreaDirectionPath extends DirectionPath {
    @Override
    protected boolean isPointInGeometry(int geoPointsCount, GeometryPoints[] geometryPoints, GeometryPoints p) {
        double k, e;
        boolean up;
        boolean down;
        //在线上的点算在外面
        int count = 0;
        for (int i = 0, j = 0; i < geoPointsCount; i++) {
            //最后一个点与第一个点相连, 构成封闭的多边形
            j = i + 1 >= geoPointsCount ? 0 : i + 1;
            k = geometryPoints[j].x != geometryPoints[i].x ? (geometryPoints[j].y - geometryPoints[i].y) / (geometryPoints[j].x - geometryPoints[i].x) : 0;
            // Half-open x ranges count a shared vertex only once. Vertical edges match neither
            // range, so their zero slope is never used. Example: for the square
            // (0,0),(10,0),(10,10),(0,10) and p (5,5), only the y=10 edge counts, so count is 1
            // and p is inside.
            up = geometryPoints[i].x <= p.x && p.x < geometryPoints[j].x;
            down = geometryPoints[j].x <= p.x && p.x < geometryPoints[i].x;
            e = k * (p.x - geometryPoints[i].x) + geometryPoints[i].y;
            if ((up || down) && p.y < e) {
                ++count;
            }
        }
        return count % 2 != 0;
    }
}
