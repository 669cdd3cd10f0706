// Stand-in for the XM UI library's com.xm.ui.widget.drawgeometry.utils.GeometryUtils: angle and
// polar-offset helpers used by DirectionPath.
package com.xm.ui.widget.drawgeometry.utils;

import com.xm.ui.widget.drawgeometry.model.GeometryPoints;

public class GeometryUtils {

    /** Direction of the vector (dx, dy) in degrees, in [0, 360). */
    public static double getAngle(float dx, float dy) {
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        return angle < 0 ? angle + 360 : angle;
    }

    /** The point at the given angle (degrees, same convention as getAngle) and radius from center. */
    public static GeometryPoints getSameAngleDifferRadius(float angle, float radius, GeometryPoints center) {
        double rad = Math.toRadians(angle);
        return new GeometryPoints((float) (center.x + radius * Math.cos(rad)),
                                  (float) (center.y + radius * Math.sin(rad)));
    }
}
