/*
 * Holds the four corner points of a quadrilateral, each stored as a Point2 built from x and y. The
 * corners are set independently, so nothing forces them to form an actual rectangle.
 */
package com.weldero.mobile.android.models;

public class RectangleModel {

    private Point2 bottomLeft;
    private Point2 bottomRight;
    private Point2 topLeft;
    private Point2 topRight;

    /**
     * Default constructor.
     */
    public RectangleModel() {

    }

    public Point2 getBottomLeft() {
        return bottomLeft;
    }

    /**
     * The per-coordinate getters dereference the corner, so calling one before its setter throws
     * NullPointerException.
     */
    public int getBottomLeftX() {
        return bottomLeft.getX();
    }

    public int getBottomLeftY() {
        return bottomLeft.getY();
    }

    public Point2 getBottomRight() {
        return bottomRight;
    }

    public int getBottomRightX() {
        return bottomRight.getX();
    }

    public int getBottomRightY() {
        return bottomRight.getY();
    }

    public Point2 getTopLeft() {
        return topLeft;
    }

    public int getTopLeftX() {
        return topLeft.getX();
    }

    public int getTopLeftY() {
        return topLeft.getY();
    }

    public Point2 getTopRight() {
        return topRight;
    }

    public int getTopRightX() {
        return topRight.getX();
    }

    public int getTopRightY() {
        return topRight.getY();
    }

    /**
     * Each setter builds a new point, replacing the previous one rather than changing it.
     */
    public void setBottomLeft(int x, int y) {
        this.bottomLeft = new Point2(x, y);
    }

    public void setBottomRight(int x, int y) {
        this.bottomRight = new Point2(x, y);
    }

    public void setTopLeft(int x, int y) {
        this.topLeft = new Point2(x, y);
    }

    public void setTopRight(int x, int y) {
        this.topRight = new Point2(x, y);
    }
}
