// Stand-in for the XM UI library's com.xm.ui.widget.drawgeometry.model.GeometryPoints: a point of
// a drawn geofence.
package com.xm.ui.widget.drawgeometry.model;

public class GeometryPoints {

    public float x;
    public float y;

    public GeometryPoints() {
    }

    public GeometryPoints(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
