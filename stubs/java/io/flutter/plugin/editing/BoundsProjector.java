// Stand-in for the Flutter engine's cursor-rect helper, used so the app's code can run.
package io.flutter.plugin.editing;

public class BoundsProjector {
    private final boolean isAffine;
    /** A column-major 4x4 matrix. */
    private final double[] matrix;
    /** minX, maxX, minY, maxY, widened by each point. */
    private final double[] minMax;

    public BoundsProjector(boolean isAffine, double[] matrix, double[] minMax) {
        this.isAffine = isAffine;
        this.matrix = matrix;
        this.minMax = minMax;
    }

    /** Projects (x, y) through the matrix and widens the min/max bounds to hold it. */
    public void widen(double x, double y) {
        double[] m = matrix;
        double px = m[0] * x + m[4] * y + m[12];
        double py = m[1] * x + m[5] * y + m[13];
        if (!isAffine) {
            double w = m[3] * x + m[7] * y + m[15];
            px /= w;
            py /= w;
        }
        minMax[0] = Math.min(minMax[0], px);
        minMax[1] = Math.max(minMax[1], px);
        minMax[2] = Math.min(minMax[2], py);
        minMax[3] = Math.max(minMax[3], py);
    }
}
