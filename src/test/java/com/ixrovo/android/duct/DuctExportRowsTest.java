/*
 * Writes duct traverse export files with DuctXmlBuilder for a one-probe test and reads them back
 * as rows of cell texts, to check headers, units, converted lengths and the results block. build
 * fills the builder with a fixed probe, samples and duct settings and writes the file. rows pulls
 * the cell texts out with regular expressions, indexOf finds a row by any cell's text, and
 * assertNumbers compares numeric cells. One test covers a rectangular duct in metric units; the
 * other covers a partial circular one in imperial units.
 */
package com.ixrovo.android.duct;

import com.ixrovo.android.AppTestBase;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.utils.xml.DuctData;
import com.ixrovo.android.utils.xml.DuctXmlBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * DuctXmlBuilder's rows for a finished traverse, fed the way the data files export feeds it: X is the
 * horizontal depth (or the diameter index), Y the vertical (or diameter) depth, all in inches.
 */
public class DuctExportRowsTest extends AppTestBase {

    /**
     * Start time of the test; each sample's timestamp is this value plus 2000 ms times its index.
     */
    private static final long STAMP = 1760000000000L;

    @Test
    public void rectangularTraverseInMetricWritesMillimetresAndSquareMetres() throws Exception {
        // Velocity in m/s, flow in m3/h: lengths in mm (0 dp), area in m2 (5 dp).
        List<List<String>> rows = build(1, 17, false, new double[][]{{2, 1.5, 3.1}, {6, 1.5, 3.3}});

        int header = indexOf(rows, "X coordinate");
        assertEquals(Arrays.asList("X coordinate", "Y coordinate", "Thickness", "Velocity", "Flow"),
                rows.get(header).subList(2, 7));
        assertEquals(Arrays.asList("mm", "mm", "mm", "m/s", "m³/h"), rows.get(header + 1).subList(2, 7));
        // Date and time cells, then 2 in, 1.5 in and the 0.5 in wall in mm, then the values.
        assertNumbers(rows.get(header + 2), 50.8, 38.1, 12.7, 3.1);
        assertNumbers(rows.get(header + 3), 152.4, 38.1, 12.7, 3.3);
        // 288 sq in = 2 sq ft = 0.185806 m2.
        assertEquals("Results:", rows.get(indexOf(rows, "Duct area")).get(0));
        // 288 / 144 = 2 sq ft, and 2 × 0.092903 = 0.185806 m².
        assertEquals(0.185806, Double.parseDouble(rows.get(indexOf(rows, "Duct area")).get(2)), 1e-5);
        assertEquals("m²", rows.get(indexOf(rows, "Duct area")).get(3));
        // The averages are written exactly as given to the builder, not recomputed from the
        // samples.
        assertEquals(Arrays.asList("Avg velocity", "3.2", "m/s"), rows.get(indexOf(rows, "Avg velocity")).subList(1, 4));
        assertEquals(Arrays.asList("Avg flow", "2140.75", "m³/h"), rows.get(indexOf(rows, "Avg flow")).subList(1, 4));
        assertEquals(Arrays.asList("Duct traverse data set", "Completed"), rows.get(indexOf(rows, "Duct traverse data set")).subList(1, 3));
    }

    @Test
    public void partialCircularTraverseInImperialWritesDiameterLabelsAndInches() throws Exception {
        // Flow in ft3/min: lengths in inches. X of a circular row is the diameter index.
        List<List<String>> rows = build(2, 15, true, new double[][]{{0, 0.852, 610}, {1, 2.5, 640}});

        int header = indexOf(rows, "Point location");
        assertEquals(Arrays.asList("Diameter", "Point location", "Thickness"), rows.get(header).subList(2, 5));
        assertEquals(Arrays.asList("in", "in", "in", "ft/min", "ft³/min"), rows.get(header + 1).subList(2, 7));
        // X of 0 becomes "Diameter 1", so the index is shown counted from one.
        assertEquals("Diameter 1", rows.get(header + 2).get(2));
        // The sublist starts at cell 1, so the third cell that assertNumbers reads is original
        // cell 3, after the diameter label: depth, wall, then velocity.
        assertNumbers(rows.get(header + 2).subList(1, 6), 0.852, 0.5, 610);
        assertEquals("Diameter 2", rows.get(header + 3).get(2));
        assertNumbers(rows.get(header + 3).subList(1, 6), 2.5, 0.5, 640);
        assertEquals("ft²", rows.get(indexOf(rows, "Duct area")).get(3));
        // 288 sq in is exactly 2 sq ft.
        assertEquals(2.0, Double.parseDouble(rows.get(indexOf(rows, "Duct area")).get(2)), 1e-9);
        assertEquals("Partial", rows.get(indexOf(rows, "Duct traverse data set")).get(2));
    }

    /** Builds the file of a one-probe traverse; each point is {x, y, velocity} and also carries a flow value. */
    private static List<List<String>> build(int ductType, int flowUnit, boolean partial, double[][] points) throws Exception {
        // Flow unit 15 pairs with velocity unit 1, which the imperial test shows as ft/min; any
        // other flow unit gets velocity unit 2, shown as m/s in the metric test.
        int velocityUnit = flowUnit == 15 ? 1 : 2;
        Probe probe = new Probe();
        probe.setId(7);
        probe.setSerial("VT1001");
        probe.setModel("VT-A");
        probe.setAlias("Probe A");
        probe.setDuctType(ductType == 1 ? 1 : 0);
        List<DuctData> samples = new ArrayList<>();
        for (int i = 0; i < points.length; i++) {
            DuctData data = new DuctData();
            // Samples are two seconds apart, matching sampleIntervalInSeconds(2).
            data.setTimestampMillis(STAMP + i * 2000);
            data.setSampleNumber(i + 1);
            data.setPointLocationX(points[i][0]);
            data.setPointLocationY(points[i][1]);
            // Velocity is measurement type 1 and flow is type 8; the flow value is ten times the
            // velocity.
            data.addMeasurement(measurement(7, 1, velocityUnit, points[i][2]));
            data.addMeasurement(measurement(7, 8, flowUnit, points[i][2] * 10));
            samples.add(data);
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "traverse.xml");
        DuctXmlBuilder builder = new DuctXmlBuilder(RuntimeEnvironment.getApplication(), file);
        builder.thickness(0.5).ductType(ductType).ductOrientation(ductType == 1 ? 2 : 0).ductArea(288)
                .isIncomplete(partial).averageFlow(2140.75).averageVelocity(3.2)
                .testName("Duct Traverse 1").testComment("").loggingMode(1).startTime(STAMP)
                .durationInSeconds(0).sampleIntervalInSeconds(2)
                .addProbes(new ArrayList<>(Arrays.asList(probe))).addSamples(samples);
        // The file is read only after build reports success.
        assertTrue(builder.build());
        return rows(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static List<List<String>> rows(String xml) {
        List<List<String>> rows = new ArrayList<>();
        // Matches lazily, with DOTALL so that rows and cells may span line breaks; a row with no
        // Data cells still adds an empty list, so row indexes follow the file.
        Matcher row = Pattern.compile("<Row[^>]*>(.*?)</Row>", Pattern.DOTALL).matcher(xml);
        while (row.find()) {
            List<String> cells = new ArrayList<>();
            Matcher cell = Pattern.compile("<Data[^>]*>(.*?)</Data>", Pattern.DOTALL).matcher(row.group(1));
            while (cell.find()) {
                cells.add(cell.group(1));
            }
            rows.add(cells);
        }
        return rows;
    }

    /** The numbers from the third cell on (after date and time). */
    private static void assertNumbers(List<String> row, double... expected) {
        for (int i = 0; i < expected.length; i++) {
            // The whole row is the failure message, so a mismatch shows every cell; the tolerance
            // is 1e-4.
            assertEquals(row.toString(), expected[i], Double.parseDouble(row.get(2 + i)), 1e-4);
        }
    }

    private static int indexOf(List<List<String>> rows, String label) {
        for (int i = 0; i < rows.size(); i++) {
            // Returns the first row that has the label in any cell; a missing label fails with
            // every row listed.
            if (rows.get(i).contains(label)) {
                return i;
            }
        }
        throw new AssertionError("no row with " + label + " in " + rows);
    }
}
