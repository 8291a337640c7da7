// Stand-in for Google Maps SDK (not served): plain objects in place of a map renderer; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private final int fillColor;
    private final float strokeWidth;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
    }
}
