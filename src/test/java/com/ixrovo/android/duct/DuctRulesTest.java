/*
 * Checks the duct traverse calculators directly with known numbers. It covers circular and
 * rectangular insertion depths for both methods at each point count, the size and wall limits of
 * DuctSizeValidator including its checking setters, and the unit handling of FlowCalculator.
 * Depths are asserted as the inner size times a coefficient from the tables below, plus the wall,
 * so each case pins both the coefficients and the size at which the point count changes.
 */
package com.ixrovo.android.duct;

import com.ixrovo.android.utils.CircleInsertionDepthCalculator;
import com.ixrovo.android.utils.DuctSizeValidator;
import com.ixrovo.android.utils.FlowCalculator;
import com.ixrovo.android.utils.RectangleInsertionDepthsCalculator;
import com.ixrovo.android.utils.ValidationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the traverse rests on: insertion depths, duct size limits and flow. */
@RunWith(RobolectricTestRunner.class)
public class DuctRulesTest {

    /**
     * Fractions of the inner diameter for the equal-area method at 6, 8 and 10 points, in
     * insertion order.
     */
    private static final double[] EA6 = {0.043, 0.146, 0.296, 0.704, 0.854, 0.957};
    private static final double[] EA8 = {0.032, 0.105, 0.194, 0.323, 0.677, 0.806, 0.895, 0.968};
    private static final double[] EA10 = {0.025, 0.081, 0.146, 0.226, 0.342, 0.658, 0.774, 0.854, 0.918, 0.975};
    /**
     * The same fractions for the log-Tchebycheff method, which the calculators use when their
     * boolean flag is true.
     */
    private static final double[] LT6 = {0.032, 0.135, 0.321, 0.679, 0.865, 0.968};
    private static final double[] LT8 = {0.021, 0.117, 0.184, 0.345, 0.655, 0.816, 0.883, 0.979};
    private static final double[] LT10 = {0.019, 0.077, 0.153, 0.217, 0.361, 0.639, 0.783, 0.847, 0.923, 0.981};
    /**
     * Fractions of a rectangle's inner side for the log-Tchebycheff method at 5, 6 and 7 points.
     */
    private static final double[] RECT_LT5 = {0.074, 0.288, 0.5, 0.712, 0.926};
    private static final double[] RECT_LT6 = {0.061, 0.235, 0.437, 0.563, 0.765, 0.939};
    private static final double[] RECT_LT7 = {0.053, 0.203, 0.366, 0.5, 0.634, 0.797, 0.947};

    @Test
    public void circleDepthsFollowTheInnerDiameterForEachMethodAndPointCount() {
        // {outer diameter, wall}: inner 10 (6 points, bound included), 12 (8 points), 12.1 (10 points).
        double[][] ducts = {{11, 0.5}, {12.5, 0.25}, {12.1, 0}};
        double[][][] coefficients = {{EA6, EA8, EA10}, {LT6, LT8, LT10}};
        // Method 0 uses the EA tables with the flag false; method 1 uses the LT tables with the
        // flag true.
        for (int method = 0; method < 2; method++) {
            for (int size = 0; size < ducts.length; size++) {
                double diameter = ducts[size][0];
                double wall = ducts[size][1];
                List<Double> depths = new CircleInsertionDepthCalculator(diameter, wall, method == 1).getInsertionDepthsInches();
                double[] c = coefficients[method][size];
                assertEquals("points for " + diameter, c.length, depths.size());
                for (int i = 0; i < c.length; i++) {
                    // For example, with an outer diameter of 11 and a 0.5 wall, the first EA6
                    // point is 10 × 0.043 + 0.5 = 0.93 in.
                    assertEquals(diameter + " point " + i, (diameter - 2 * wall) * c[i] + wall, depths.get(i), 1e-5);
                }
            }
        }
    }

    @Test
    public void rectangleDepthsFollowTheInnerSideForEachMethodAndPointCount() {
        // Log-Tchebycheff: 5 points below an inner 30 in, 6 from 30 to 36, 7 above.
        double[] logTSides = {29.9, 30, 36, 36.1};
        double[][] logTCoefficients = {RECT_LT5, RECT_LT6, RECT_LT6, RECT_LT7};
        for (int k = 0; k < logTSides.length; k++) {
            // Width outer = inner + 2 walls of 1 in; the height takes the other table row.
            RectangleInsertionDepthsCalculator calculator = new RectangleInsertionDepthsCalculator(
                    (float) (logTSides[k] + 2), (float) (logTSides[(k + 1) % 4] + 2), 1f, true);
            // The (k + 1) % 4 pairing checks all four sides as both width and height; for k = 0
            // the width inner is 29.9 and gives 5 points, the first at 29.9 × 0.074 + 1 = 3.2126,
            // while the height inner of 30 gives 6 points.
            assertDepths(calculator.getHorizontalInsertionDepths(), logTSides[k], logTCoefficients[k]);
            assertDepths(calculator.getVerticalInsertionDepths(), logTSides[(k + 1) % 4], logTCoefficients[(k + 1) % 4]);
        }

        // Equal area: n points at the centres of n equal strips; each bound is inclusive.
        double[] sides = {4, 4.5, 15, 24, 35, 48, 63, 80, 99, 99.5};
        // Neighbouring sizes pin each step: 4 in still gives 2 points and 4.5 gives 3, while 99
        // gives 9 and 99.5 gives 10.
        int[] counts = {2, 3, 3, 4, 5, 6, 7, 8, 9, 10};
        for (int k = 0; k < sides.length; k++) {
            // The outer width is the inner side plus two 0.5 in walls; the height of 10 only
            // completes the duct, since only horizontal depths are read.
            List<Double> depths = new RectangleInsertionDepthsCalculator((float) (sides[k] + 1), 10f, 0.5f, false)
                    .getHorizontalInsertionDepths();
            assertEquals("points for inner " + sides[k], counts[k], depths.size());
            for (int i = 0; i < counts[k]; i++) {
                // The centre of strip i of n, plus the wall; for example, side 4 with n = 2 gives
                // 1.5 and 3.5.
                assertEquals(sides[k] + " point " + i, sides[k] * (2 * i + 1) / (2 * counts[k]) + 0.5, depths.get(i), 1e-4);
            }
        }
    }

    /**
     * Expects one depth per coefficient, each equal to the inner side times the coefficient plus
     * the 1 in wall used above.
     */
    private static void assertDepths(List<Double> depths, double inner, double[] c) {
        assertEquals("points for inner " + inner, c.length, depths.size());
        for (int i = 0; i < c.length; i++) {
            assertEquals(inner + " point " + i, inner * c[i] + 1, depths.get(i), 1e-4);
        }
    }

    @Test
    public void ductSizeValidatorKeepsSizesInRangeAndTheWallBelowHalfTheSmallerSide() throws Exception {
        // Four arguments are width, height, wall and a millimetres flag; three are diameter, wall
        // and that flag. Sizes run from 25 to 12700 mm or from 0.98 to 500 in, with both ends
        // included.
        assertTrue(new DuctSizeValidator(25, 12700, 0, true).isValidDuct());
        assertFalse(new DuctSizeValidator(24.9, 300, 0, true).isValidDuct());
        assertFalse(new DuctSizeValidator(300, 12700.1, 0, true).isValidDuct());
        assertTrue(new DuctSizeValidator(0.98, 500, 0, false).isValidDuct());
        assertFalse(new DuctSizeValidator(0.97, 10, 0, false).isValidDuct());
        assertFalse(new DuctSizeValidator(500.1, 10, 0, false).isValidDuct());
        // The same number is a valid size in millimetres and not in inches.
        assertTrue(new DuctSizeValidator(600, 0, true).isValidDuct());
        // In inches, 600 is over the 500 upper limit.
        assertFalse(new DuctSizeValidator(600, 0, false).isValidDuct());

        // Wall: below half the smaller side (or the diameter), never negative.
        assertTrue(new DuctSizeValidator(300, 200, 99.9, true).isValidDuct());
        // 100 is exactly half of the smaller side of 200, so it is refused, while 99.9 passes.
        assertFalse(new DuctSizeValidator(300, 200, 100, true).isValidDuct());
        assertTrue(new DuctSizeValidator(10, 4.99, false).isValidDuct());
        assertFalse(new DuctSizeValidator(10, 5, false).isValidDuct());
        assertFalse(new DuctSizeValidator(10, -0.1, false).isValidDuct());

        // The checking setters refuse with their reason and keep the value they had.
        DuctSizeValidator validator = new DuctSizeValidator(300, 200, 0, true);
        assertRefused(validator, "width", DuctSizeValidator.EXCEPTION_SIZE_NOT_VALID);
        assertRefused(validator, "thickness", DuctSizeValidator.EXCEPTION_THICKNESS_NOT_VALID);
        // Both refusals kept the old width of 300 and wall of 0, so the duct is still valid.
        assertTrue(validator.isValidDuct());
        validator.setHeight(40);
        // setThickness(25) does not throw even though 25 is more than half of the new 40 height;
        // only isValidDuct reports the problem.
        validator.setThickness(25);
        assertFalse(validator.isValidDuct());
    }

    private static void assertRefused(DuctSizeValidator validator, String field, String reason) {
        try {
            if (field.equals("width")) {
                // 20 mm is below the 25 mm minimum.
                validator.setWidth(20);
            } else {
                validator.setThickness(-1);
            }
            // fail throws an AssertionError, which the ValidationException catch lets through, so
            // an accepted value fails the test.
            fail(field + " accepted");
        } catch (ValidationException e) {
            assertEquals(reason, e.getMessage());
        }
    }

    @Test
    public void flowIsVelocityTimesInnerAreaInTheChosenUnits() {
        // Imperial: 500 ft/min through 288 sq in (2 sq ft) is 1000 ft3/min.
        assertEquals(1000, new FlowCalculator(1, 15).getFlow(500, 288), 1e-9);
        // No preferred flow unit (0) leaves ft3/min.
        assertEquals(1000, new FlowCalculator(1, 0).getFlow(500, 288), 1e-9);
        // Metric velocity: 2.54 m/s is 500 ft/min (x 196.85), then m3/h, m3/s and l/s.
        double cfm = 2.54 * 196.85 * 2;
        // 2.54 × 196.85 × 2 is about 1000 ft³/min, which makes about 1699 m³/h, 0.472 m³/s and 472
        // l/s.
        assertEquals(cfm * 1.69901, new FlowCalculator(2, 17).getFlow(2.54, 288), 1e-3);
        assertEquals(cfm / 2118.88, new FlowCalculator(2, 16).getFlow(2.54, 288), 1e-6);
        assertEquals(cfm * 0.471947, new FlowCalculator(2, 18).getFlow(2.54, 288), 1e-3);
        // Pins the m³/h result to a fixed figure, apart from the cfm expression above.
        assertEquals(1699.0, new FlowCalculator(2, 17).getFlow(2.54, 288), 0.1);
    }
}
