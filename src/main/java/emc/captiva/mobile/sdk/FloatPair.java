/*
 * A mutable pair of public floats x and y, set by the constructor.
 */
package emc.captiva.mobile.sdk;

/**
 * Class for float pairs
 *
 */
@SuppressWarnings("ALL")
class FloatPair {

    public float x = 0;
    public float y = 0;

    public FloatPair(float x, float y) {
        this.x=x;
        this.y=y;
    }
}
