/*
 * Tests of importing a probe log. Each test builds a spreadsheet in memory from rows and passes it
 * to LogFileParser with a listener that keeps the imported test or the error id. It then reads the
 * stored test, probe, samples and measurements back through the adapters. One test follows a good
 * file into the data files list, one sets every kind of info row and checks the converted values,
 * and one checks that a failing file leaves no rows in any table, even after samples were written.
 */
package com.ixrovo.android.files;

import android.app.Activity;
import android.database.Cursor;
import android.support.design.widget.TabLayout;

import com.ixrovo.android.R;
import com.ixrovo.android.data.DatabaseInstance;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.utils.xml.LogFileParser;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A probe's SD-card log (Excel 2003 XML whose row labels are named cells) read by LogFileParser, as the SD download
 * hands it over. Cells written "@NAME" are named cells.
 */
public class LogImportTest extends FilesTestBase {

    /**
     * Set by the listener on success. parse clears it before each call, so a value from an earlier
     * call cannot satisfy the next asserts.
     */
    private Test imported;
    private Integer error;

    @org.junit.Test
    public void importedLogBecomesATestWithItsProbeAndSamplesInTheList() throws Exception {
        // The list is opened before the import so the test can check that the new test appears
        // after a tab change.
        Activity main = openDataFiles();

        // Date cells carry the day at midnight and time cells carry the time on the spreadsheet's
        // zero day. The start time and each sample time come from combining the two.
        parse(workbook(
                row("@L_DL_MODEL", "Air velocity meter"),
                row("@L_DL_ALIAS", "Attic"),
                row("@L_DL_PROBE_SN", "P300"),
                row("@L_DL_COMMENT", "attic run"),
                row("@L_DL_START_DT", "2026-03-10T00:00:00.000"),
                row("@L_DL_START_TIME", "1899-12-31T09:00:00.000"),
                row("@L_DL_MEASUREMENTS", "", "@L_DM_VEL", "@L_DM_NEW", "@L_DM_TEMP"),
                row("Date", "Time", "ft/min", "x", "\u00b0F"),
                row("2026-03-10T00:00:00.000", "1899-12-31T09:00:01.000", "120.5", "7", "70"),
                row("2026-03-10T00:00:00.000", "1899-12-31T09:00:02.250", "130,5", "8", "71"),
                row("2026-03-10T00:00:00.000", "1899-12-31T09:00:03.000", "140.5", "9", "72")));

        assertNull(error);
        // No name row is given, and with no tests stored the test gets the name "Test ID 1".
        assertEquals("Test ID 1", imported.getName());
        Test test = new TestDatabaseAdapter(context).findTestById(imported.getId());
        // The date row 10 March and the time row 09:00:00 combine into one start time.
        assertEquals(at(2026, 3, 10, 9, 0, 0), test.getStartTimeMillis());
        assertEquals("attic run", test.getComment());
        assertEquals(2, test.getLoggingMode());
        Probe probe = new ProbeDatabaseAdapter(context).findByTestId(test.getId()).get(0);
        assertEquals("Attic", probe.getAlias());
        assertEquals("P300", probe.getProbeSerial());
        // the model row names the meter, not the handle
        assertNull(probe.getHandleModel());
        List<Sample> samples = new SampleDatabaseAdapter(context).findByTestId(test.getId());
        assertEquals(3, samples.size());
        // The second sample keeps its milliseconds: 09:00:02.250 is 2 s plus 250 ms after nine.
        assertEquals(at(2026, 3, 10, 9, 0, 2) + 250, samples.get(1).getTimestampMillis());
        // the column of an unknown type is left out
        List<Measurement> second = new MeasurementDatabaseAdapter(context).findBySampleId(samples.get(1).getId());
        // Of the three data columns only velocity and temperature are stored; the 8 under the
        // unknown column is dropped.
        assertEquals(2, second.size());
        assertEquals(Arrays.asList(VELOCITY, FT_PER_MIN, TEMPERATURE, FAHRENHEIT), Arrays.asList(
                second.get(0).getMeasurementType(), second.get(0).getUnitType(),
                second.get(1).getMeasurementType(), second.get(1).getUnitType()));
        // "130,5", written with a decimal comma, is read as 130.5.
        assertEquals(130.5, second.get(0).getValue(), 1e-9);
        // Both measurements belong to the one probe created from the info rows.
        assertEquals(probe.getId(), second.get(1).getProbeId());

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // Selecting the first tab and then the third reloads the list with the imported test,
        // whose row counts all three samples.
        tabs.getTabAt(0).select();
        tabs.getTabAt(2).select();
        idle();
        assertEquals(Arrays.asList("Test ID 1"), names(main));
        assertEquals("3 samples", text(row(main, "Test ID 1"), R.id.txt_test_samples_num));
    }

    @org.junit.Test
    public void eachInfoRowKindSetsItsProbeOrTestField() {
        parse(workbook(
                row("@L_DL_MODEL", "Air velocity meter"),
                row("@L_DL_HANDLE_MN", "9565"),
                row("@L_DL_HANDLE_SN", "H123"),
                row("@L_DL_ALIAS", "Attic"),
                row("@L_DL_PROBE_MN", "@L_DL_NA"),
                row("@L_DL_PROBE_SN", "@L_DL_NA"),
                row("@L_DL_TEST_ID", "7"),
                row("@L_DL_DURATION", "01:02:03:04"),
                row("@L_DL_INTERVAL", "00:01:30"),
                row("@L_DL_NUM_PTS", "3"),
                row("@L_DL_TIME_CONST", "10"),
                row("@L_DL_HANDLE_CAL_DT", "2025-05-01T00:00:00.000"),
                row("@L_DL_PROBE_CAL_DT", "2025-06-01T00:00:00.000"),
                row("@L_DL_READING_TYPE", "@L_DL_STANDARD"),
                row("", "@L_DL_USER_TEMP", "25", "\u00b0C"),
                row("@L_DL_FLOW_TYPE", "@L_DL_AREA", "2.5", "ft\u00b2"),
                row("", "@L_DL_X_SIZE", "12", "in"),
                row("", "@L_DL_Y_SIZE", "254", "mm"),
                row("", "@L_DL_DIAM", "1", "ft"),
                row("", "@L_DM_PVEL", "@L_DM_PFLOW", "@L_DM_FLOW"),
                row("@L_DL_CORRECTION", "1.1", "1.2", "1.3"),
                row("", "@L_DM_TEMP", "@L_DM_BP"),
                row("", "\u00b0F", "inHg"),
                row("@L_DL_OFFSET", "1.5", "1"),
                row("@L_DL_MEASUREMENTS", "", "@L_DM_PVEL", "@L_DM_PFLOW", "@L_DM_RH", "@L_DM_BP", "@L_DM_DP"),
                row("Date", "Time", "m/s", "m\u00b3/s", "%rh", "kPa", "inHg"),
                row("2026-03-10T00:00:00.000", "1899-12-31T09:00:01.000", "5", "0.5", "40", "101", "1")));

        assertNull(error);
        Test test = new TestDatabaseAdapter(context).findTestById(imported.getId());
        // The duration 01:02:03:04 reads as days, hours, minutes and seconds: 86400 + 7200 + 180 +
        // 4 = 93784.
        assertEquals(93784, test.getTestLengthSeconds());
        // The interval 00:01:30 is 90 seconds.
        assertEquals(90, test.getSampleIntervalSeconds());
        Probe probe = new ProbeDatabaseAdapter(context).findByTestId(test.getId()).get(0);
        assertEquals("9565", probe.getHandleModel());
        assertEquals("H123", probe.getHandleSerial());
        assertEquals("AP800", probe.getProbeModel());
        // A probe serial given as NA is stored as an empty string.
        assertEquals("", probe.getProbeSerial());
        assertEquals(10, probe.getTimeConstantSeconds());
        // Each calibration date is the day of its date cell at midnight local time.
        assertEquals(at(2025, 5, 1, 0, 0, 0), probe.getProbeHandleCalibrationDateMillis());
        assertEquals(at(2025, 6, 1, 0, 0, 0), probe.getProbeTipCalibrationDateMillis());
        assertEquals(10, probe.getAirDensityTypeId());
        // The user temperature of 25 °C is stored in Fahrenheit: 25 × 9 / 5 + 32 = 77.
        assertEquals(77, probe.getActualTemperatureFahrenheit(), 1e-5);
        assertEquals(2, probe.getDuctType());
        // Sizes are stored in inches: 2.5 ft² × 144 = 360 in², 254 mm / 25.4 = 10 in, and a 1 ft
        // diameter gives a 6 in radius.
        assertEquals(360, probe.getDuctAreaSquareInches(), 1e-6);
        assertEquals(12, probe.getDuctWidthInches(), 1e-6);
        assertEquals(10, probe.getDuctHeightInches(), 1e-6);
        assertEquals(6, probe.getDuctRadiusInches(), 1e-6);
        // The correction row's values follow, in order, the named cells of the row above it: pitot
        // velocity, pitot flow and flow.
        assertEquals(1.1, probe.getPitotVelocityCorrection(), 1e-6);
        assertEquals(1.2, probe.getPitotFlowCorrection(), 1e-6);
        assertEquals(1.3, probe.getFlowCorrection(), 1e-6);
        // Offsets follow the names and units in the two rows above. That gives 1.5 °F for
        // temperature and 1 inHg for pressure, which is about 13.6 inches of water.
        assertEquals(1.5, probe.getTemperatureOffsetFahrenheit(), 1e-6);
        assertEquals(13.6, probe.getBarPressureOffsetInH2O(), 0.05);
        Sample sample = new SampleDatabaseAdapter(context).findByTestId(test.getId()).get(0);
        List<Measurement> measurements = new MeasurementDatabaseAdapter(context).findBySampleId(sample.getId());
        // Each of the five data columns maps to one type and unit pair, in column order.
        int[][] typeAndUnit = {{10, 2}, {9, 16}, {3, 5}, {5, 9}, {4, 12}};
        for (int i = 0; i < typeAndUnit.length; i++) {
            assertEquals("column " + i, typeAndUnit[i][0], measurements.get(i).getMeasurementType());
            assertEquals("column " + i, typeAndUnit[i][1], measurements.get(i).getUnitType());
        }
    }

    @org.junit.Test
    public void brokenFileIsRefusedAndWhatItWroteIsRolledBack() {
        // Two complete samples, so both broken variants below fail only after the samples section
        // has begun.
        String samplesThenEnd = workbook(
                row("@L_DL_ALIAS", "Attic"),
                row("@L_DL_MEASUREMENTS", "", "@L_DM_VEL"),
                row("Date", "Time", "ft/min"),
                row("2026-03-10T00:00:00.000", "1899-12-31T09:00:01.000", "120.5"),
                row("2026-03-10T00:00:00.000", "1899-12-31T09:00:02.000", "130.5"));
        // cut inside the last row
        parse(samplesThenEnd.substring(0, samplesThenEnd.lastIndexOf("<Cell>")) + "<Cell><Data");
        // The truncated XML is reported as a parser error rather than stored as a partial import.
        assertEquals(Integer.valueOf(LogFileParser.ERROR_PARSER), error);
        assertNothingStored();

        // a start-date row without its date fails after samples were written
        parse(samplesThenEnd.replace("</Table>", row("@L_DL_START_DT") + "</Table>"));
        assertEquals(Integer.valueOf(LogFileParser.ERROR_PARSER), error);
        // The test, probe and samples written before the failing row are gone again.
        assertNothingStored();
    }

    private void assertNothingStored() {
        // findByUserId gives null, not an empty list, when the user has no tests.
        assertNull(new TestDatabaseAdapter(context).findByUserId(user.getId()));
        // Counts rows straight from the database tables, so probes, samples or measurements left
        // without a test would still be counted.
        for (String table : new String[]{"probes", "samples", "recorded_measurement"}) {
            Cursor cursor = DatabaseInstance.getInstance(context).getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
            cursor.moveToFirst();
            assertEquals(table, 0, cursor.getInt(0));
            cursor.close();
        }
    }

    private void parse(String xml) {
        imported = null;
        error = null;
        new LogFileParser(context, user.getId()).parseAndInsert(new ByteArrayInputStream(xml.getBytes()),
                new LogFileParser.ParserListener() {
                    @Override
                    public void onSuccess(Test test) {
                        imported = test;
                    }

                    @Override
                    public void onError(int errorId) {
                        error = errorId;
                    }
                });
        // Results come back only through the listener; idle lets any posted callback run before
        // the asserts read imported and error.
        idle();
    }

    private static String workbook(String... rows) {
        // Puts all rows in one worksheet table, with the spreadsheet namespace bound both as
        // default and as ss so that ss:Name and ss:Type resolve.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Worksheet ss:Name=\"Sheet1\"><Table>");
        for (String row : rows) {
            xml.append(row);
        }
        return xml.append("</Table></Worksheet></Workbook>").toString();
    }

    private static String row(String... cells) {
        StringBuilder xml = new StringBuilder("<Row>");
        for (String cell : cells) {
            // A cell starting with @ gets the text "label" and a NamedCell carrying the rest as
            // its name, so the parser has to go by the name. Other cells keep their text.
            boolean named = cell.startsWith("@");
            xml.append("<Cell><Data ss:Type=\"String\">").append(named ? "label" : cell).append("</Data>");
            if (named) {
                xml.append("<NamedCell ss:Name=\"").append(cell.substring(1)).append("\"/>");
            }
            xml.append("</Cell>");
        }
        return xml.append("</Row>").toString();
    }
}
