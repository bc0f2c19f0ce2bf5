/*
 * Checks TrigMath's integer angle and length helpers against exact values and against
 * java.lang.Math: normalizeAngle wraps into 0 to 359, angleFromVector turns a (row, column) offset
 * into a heading, and approxMagnitude estimates a vector's length.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrigMathTest {

    @Test
    public void normalizeAngleWrapsIntoZeroTo359() {
        assertEquals(350, TrigMath.normalizeAngle(-10));
        assertEquals(0, TrigMath.normalizeAngle(360));
        assertEquals(5, TrigMath.normalizeAngle(365));
        assertEquals(359, TrigMath.normalizeAngle(359));
        assertEquals(0, TrigMath.normalizeAngle(0));
    }

    // (rows down, columns right) to a heading: 0 north, 90 east, 180 south, 270 west
    @Test
    public void angleFromVectorOnTheAxesAndInEachQuadrant() {
        TrigMath trig = new TrigMath();
        // On the axes and the exact diagonals, the heading must match exactly.
        assertEquals(0, trig.angleFromVector(-300, 0));
        assertEquals(90, trig.angleFromVector(0, 300));
        assertEquals(180, trig.angleFromVector(300, 0));
        assertEquals(270, trig.angleFromVector(0, -300));
        assertEquals(45, trig.angleFromVector(-300, 300));
        assertEquals(135, trig.angleFromVector(300, 300));
        assertEquals(225, trig.angleFromVector(300, -300));
        assertEquals(315, trig.angleFromVector(-300, -300));
        // One off-axis vector per octant, each about 19 degrees from an axis, tests the headings
        // between the exact cases.
        int[][] vectors = {{-2048, 700}, {-700, 2048}, {700, 2048}, {2048, 700}, {2048, -700}, {700, -2048}, {-700, -2048}, {-2048, -700}};
        for (int i = 0; i < vectors.length; i++) {
            // Negating the row gives a north-up y, so atan2(column, -row) is the bearing; for
            // {-2048, 700} that is about 18.9, rounded to 19, with up to 6 degrees allowed.
            double bearing = Math.toDegrees(Math.atan2(vectors[i][1], -vectors[i][0]));
            int expected = (int) Math.round(bearing < 0 ? bearing + 360 : bearing);
            int angle = trig.angleFromVector(vectors[i][0], vectors[i][1]);
            assertTrue(angle + " for " + expected, Math.abs(angle - expected) <= 6);
        }
    }

    @Test
    public void approxMagnitudeIsWithinFivePercent() {
        for (int x = -3000; x <= 3000; x += 250) {
            for (int y = -3000; y <= 3000; y += 250) {
                double length = Math.sqrt((double) x * x + (double) y * y);
                // The extra 1 covers the origin, where the length is 0 and 5% of it allows
                // nothing, across the 625 grid points.
                assertTrue(x + "," + y, Math.abs(TrigMath.approxMagnitude(x, y) - length) <= 0.05 * length + 1);
            }
        }
    }
}
