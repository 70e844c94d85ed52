package beldetia.marvin.util;

/**
 * Geometric calculations.
 */
public class GeomCalc {

    /** The distance of two points in space. */
    public static double distance(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
    }
}
