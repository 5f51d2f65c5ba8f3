/*
 * Tests that build spreadsheet XML workbooks with TestIdXmlBuilder for a logged test and with
 * DuctXmlBuilder for a duct test. Each builder is fed hand-made probes and samples through its
 * fluent setters; build() writes the file and reports success. The file is then parsed back into
 * rows of cell strings and checked by label, position and formula. The small factories below make
 * the probes, measurements, logged samples and duct points, and row and rowContaining look rows up
 * in the parsed result.
 */
package com.ixrovo.android.files;

import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.utils.xml.DuctData;
import com.ixrovo.android.utils.xml.DuctXmlBuilder;
import com.ixrovo.android.utils.xml.SampleData;
import com.ixrovo.android.utils.xml.TestIdXmlBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Excel 2003 workbooks of the export, read back row by row, for a known logged test and a known duct test. */
public class XmlBuildersTest extends FilesTestBase {

    /**
     * The spreadsheet namespace; Row and Cell elements and the Formula attribute are looked up in
     * it.
     */
    private static final String SS = "urn:schemas-microsoft-com:office:spreadsheet";

    @org.junit.Test
    public void testIdWorkbookHasInfoRowsPerProbeAndStatisticsFormulasPointingAtTheSamples() throws Exception {
        Probe left = probe(1, "Left", "P100");
        // An ampersand in a value must come back intact through the XML write and parse.
        left.setHandleSerial("H&1");
        Probe right = probe(2, "Right", "P200");
        // The second sample is 250 ms past a whole second, to check milliseconds in the time
        // column. The third has a much older timestamp and only one reading; it is counted in
        // Number of points but gets no measurement row.
        List<SampleData> samples = Arrays.asList(
                logged(at(2026, 3, 10, 9, 0, 1), m(left, 1, 1, 120), m(left, 2, 4, 70.2), m(right, 1, 1, 300)),
                logged(at(2026, 3, 10, 9, 0, 2) + 250, m(left, 1, 1, 130), m(left, 2, 4, 71.4), m(right, 1, 1, 320)),
                logged(at(2014, 3, 10, 9, 0, 2), m(left, 1, 1, 999)));
        File file = new File(context.getFilesDir(), "Kitchen.xml");

        assertTrue(new TestIdXmlBuilder(context, file).testName("Kitchen").testComment("inlet").loggingMode(2)
                .startTime(at(2026, 3, 10, 9, 0, 0)).durationInSeconds(3725).sampleIntervalInSeconds(1)
                .addProbes(Arrays.asList(left, right)).addSamples(samples).build());

        List<List<String>> rows = rows(file);
        // Each probe takes two columns for date and time, one per measurement type and a spacer:
        // Left 2 + 2 + 1 = 5 columns, Right 2 + 1 + 1 = 4, so nine in all.
        assertEquals(Arrays.asList("", "Probe 1", "", "", "", "", "Probe 2", "", ""), rows.get(0));
        assertEquals(Arrays.asList("Model:", "Air velocity meter", "", "", "", "Model:", "Air velocity meter", "", ""), rows.get(1));
        assertEquals(Arrays.asList("Probe name:", "Left", "", "", "", "Probe name:", "Right", "", ""), row(rows, "Probe name:"));
        assertEquals("H&1", row(rows, "Handle serial number:").get(1));
        assertEquals(Arrays.asList("Test ID:", "Kitchen"), row(rows, "Test ID:").subList(0, 2));
        assertEquals(Arrays.asList("Comment:", "inlet"), row(rows, "Comment:").subList(0, 2));
        // The start time is written as a local date-time without a zone.
        assertEquals("2026-03-10T09:00:00.000", row(rows, "Start date:").get(1));
        // 3725 seconds is 0 days, 1 hour, 2 minutes and 5 seconds.
        assertEquals("00:01:02:05", row(rows, "Duration (dd:hh:mm:ss):").get(1));
        assertEquals("00:00:01", row(rows, "Log interval (hh:mm:ss):").get(1));
        // The point count is the number of samples passed in, three, although only two rows are
        // written.
        assertEquals("3", row(rows, "Number of points:").get(1));
        assertEquals(Arrays.asList("Statistics:", "", "Velocity", "Temperature", "", "Statistics:", "", "Velocity", ""),
                row(rows, "Statistics:"));
        // The first sample row sits two rows below the Measurements label, after the units header.
        int firstSample = rows.indexOf(row(rows, "Measurements:")) + 2;
        assertEquals(Arrays.asList("Date", "Time", "ft/min", "\u00b0F", "", "Date", "Time", "ft/min", ""), rows.get(firstSample - 1));
        for (String function : new String[]{"AVERAGE", "MIN", "MAX"}) {
            List<String> formulas = rowContaining(rows, "=" + function + "(");
            // Columns 2 and 3 are Left's velocity and temperature, and column 7 is Right's
            // velocity.
            for (int column : new int[]{2, 3, 7}) {
                // Each statistic is a relative R1C1 reference from n rows below the formula cell
                // down to row 65000, in the formula's own column; the formula row plus n must land
                // on the first sample row.
                Matcher offset = Pattern.compile("=" + function + "\\(R\\[(\\d+)\\]C\\[0\\]:R\\[65000\\]C\\[0\\]\\)")
                        .matcher(formulas.get(column));
                assertTrue(formulas.get(column), offset.matches());
                assertEquals(function, firstSample, rows.indexOf(formulas) + Integer.parseInt(offset.group(1)));
            }
        }
        // one row per sample after 2015: per probe the day, the time of day, its values and a spacer
        assertEquals(firstSample + 2, rows.size());
        List<String> second = rows.get(firstSample + 1);
        // The date cell holds the sample's day at midnight; only the first 19 characters are
        // compared.
        assertEquals("2026-03-10T00:00:00", second.get(0).substring(0, 19));
        // The time of day is written on the spreadsheet's zero day and keeps the 250 ms.
        assertEquals("1899-12-31T09:00:02.250", second.get(1));
        // Values are written as doubles, followed by the empty spacer cell.
        assertEquals(Arrays.asList("130.0", "71.4", ""), second.subList(2, 5));
        // Right's block repeats the same date and time cells.
        assertEquals(second.subList(0, 2), second.subList(5, 7));
        assertEquals(Arrays.asList("320.0", ""), second.subList(7, 9));

        // no samples yet: every probe still gets its info rows
        assertTrue(new TestIdXmlBuilder(context, file).testName("Kitchen").loggingMode(2).startTime(at(2026, 3, 10, 9, 0, 0))
                .addProbes(Arrays.asList(left, right)).addSamples(new ArrayList<SampleData>()).build());
        // The file is parsed again, since the earlier rows were read before it was rewritten.
        assertEquals("0", row(rows(file), "Number of points:").get(1));
    }

    @org.junit.Test
    public void ductWorkbookHasPointColumnsAndResultsButNoStatistics() throws Exception {
        Probe pitot = probe(1, "Pitot", "D100");
        // Each duct point gives x and y in the duct plus a velocity reading and a flow reading.
        DuctData first = point(at(2026, 3, 10, 9, 0, 1), 2, 3, m(pitot, 1, 1, 500), m(pitot, 8, 15, 1000));
        DuctData second = point(at(2026, 3, 10, 9, 0, 2) + 250, 6, 3, m(pitot, 1, 1, 600), m(pitot, 8, 15, 1200));
        File file = new File(context.getFilesDir(), "Duct.xml");

        assertTrue(new DuctXmlBuilder(context, file).thickness(0.5).ductType(1).ductOrientation(0).ductArea(288)
                .isIncomplete(false).averageFlow(1100).averageVelocity(550).testName("Duct run").testComment(null)
                .loggingMode(1).startTime(at(2026, 3, 10, 9, 0, 0)).durationInSeconds(0).sampleIntervalInSeconds(0)
                .addProbes(Arrays.asList(pitot)).addSamples(Arrays.asList(first, second)).build());

        List<List<String>> rows = rows(file);
        // With these settings the start date reads N/A instead of a time.
        assertEquals(Arrays.asList("Start date:", "N/A"), row(rows, "Start date:").subList(0, 2));
        // A null comment becomes an empty cell.
        assertEquals(Arrays.asList("Comment:", ""), row(rows, "Comment:").subList(0, 2));
        // The area of 288 comes out as 2.0 ft², a factor of 144.
        assertEquals(Arrays.asList("Results:", "Duct area", "2.0", "ft\u00b2"), row(rows, "Results:"));
        int results = rows.indexOf(row(rows, "Results:"));
        assertEquals(Arrays.asList("", "Avg velocity", "550.0", "ft/min"), rows.get(results + 1));
        assertEquals(Arrays.asList("", "Avg flow", "1100.0", "ft\u00b3/min"), rows.get(results + 2));
        // isIncomplete(false) is shown as Completed.
        assertEquals(Arrays.asList("", "Duct traverse data set", "Completed"), rows.get(results + 3));
        assertEquals(Arrays.asList("Measurements:", "", "X coordinate", "Y coordinate", "Thickness", "Velocity", "K-factor Flow"),
                row(rows, "Measurements:"));
        int header = rows.indexOf(row(rows, "Measurements:"));
        assertEquals(Arrays.asList("Date", "Time", "in", "in", "in", "ft/min", "ft\u00b3/min"), rows.get(header + 1));
        // Header + 2 is the first point, so header + 3 is the second: x 6, y 3, the thickness 0.5,
        // velocity 600 and flow 1200.
        assertEquals(Arrays.asList("6.0", "3.0", "0.5", "600.0", "1200.0"), rows.get(header + 3).subList(2, 7));
        // Duct rows keep the full timestamp in the first cell, milliseconds included.
        assertEquals("2026-03-10T09:00:02.250", rows.get(header + 3).get(0));
        // Two header rows and two point rows end the sheet.
        assertEquals(header + 4, rows.size());
        assertEquals(null, rowContaining(rows, "=AVERAGE("));
    }

    /**
     * Returns the first row whose first cell equals the label, the same list instance, so callers
     * can find its position with indexOf; a missing label fails the test with the label in the
     * message.
     */
    private static List<String> row(List<List<String>> rows, String label) {
        for (List<String> row : rows) {
            if (!row.isEmpty() && row.get(0).equals(label)) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Returns the first row with any cell starting with the prefix, or null when none does.
     */
    private static List<String> rowContaining(List<List<String>> rows, String start) {
        for (List<String> row : rows) {
            for (String cell : row) {
                if (cell.startsWith(start)) {
                    return row;
                }
            }
        }
        return null;
    }

    static Probe probe(int id, String alias, String serial) {
        Probe probe = new Probe();
        probe.setId(id);
        probe.setAlias(alias);
        probe.setSerial(serial);
        probe.setModel("AP800");
        probe.setHandleModel("9565");
        probe.setTimeConstantSeconds(5);
        return probe;
    }

    /**
     * Builds a measurement tied to the probe's id; the type and unit codes are passed through
     * unchanged.
     */
    static Measurement m(Probe probe, int type, int unit, double value) {
        return measurement(probe.getId(), type, unit, value);
    }

    static SampleData logged(long time, Measurement... measurements) {
        SampleData sample = new SampleData();
        sample.setTimestampMillis(time);
        // The varargs are copied into a growable list rather than the fixed-size view that
        // Arrays.asList gives.
        sample.setMeasurements(new ArrayList<>(Arrays.asList(measurements)));
        return sample;
    }

    static DuctData point(long time, double x, double y, Measurement... measurements) {
        DuctData point = new DuctData();
        point.setTimestampMillis(time);
        point.setPointLocationX(x);
        point.setPointLocationY(y);
        point.setMeasurements(new ArrayList<>(Arrays.asList(measurements)));
        return point;
    }

    /** Each row's cells: the formula of a formula cell, otherwise the cell's text. */
    static List<List<String>> rows(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and getAttributeNS; without it
        // the namespaced lookups find nothing.
        factory.setNamespaceAware(true);
        // Rows come back in document order across the whole file.
        NodeList rowNodes = factory.newDocumentBuilder().parse(file).getElementsByTagNameNS(SS, "Row");
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < rowNodes.getLength(); i++) {
            NodeList cells = ((Element) rowNodes.item(i)).getElementsByTagNameNS(SS, "Cell");
            List<String> row = new ArrayList<>();
            for (int j = 0; j < cells.getLength(); j++) {
                Element cell = (Element) cells.item(j);
                // getAttributeNS gives an empty string when the attribute is missing, which
                // selects the cell's text instead.
                String formula = cell.getAttributeNS(SS, "Formula");
                row.add(formula.isEmpty() ? cell.getTextContent() : formula);
            }
            rows.add(row);
        }
        return rows;
    }
}
