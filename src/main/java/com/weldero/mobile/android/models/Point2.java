/*
 * Holds an integer x and y, set in the constructor, with no setters.
 */
package com.weldero.mobile.android.models;

public class Point2 {

    private int x;
    private int y;

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
