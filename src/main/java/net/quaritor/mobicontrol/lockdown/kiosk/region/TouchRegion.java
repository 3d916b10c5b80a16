/*
 * Immutable pixel rectangle used for hit tests.
 */
package net.quaritor.mobicontrol.lockdown.kiosk.region;

/**
 * A rectangle of the screen in pixels: left and top inside, right and bottom outside.
 */
public class TouchRegion {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public TouchRegion(final int left, final int top, final int right, final int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Half-open bounds: for (0, 0, 100, 50), the point (99, 49) is inside but (100, 0) and (0, 50)
     * are not; a region with right <= left or bottom <= top contains nothing.
     */
    public boolean contains(final int x, final int y) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    @Override
    public String toString() {
        return "TouchRegion[" + left + ", " + top + ", " + right + ", " + bottom + "]";
    }
}
