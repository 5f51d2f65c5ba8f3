/*
 * Builds a SpreadsheetML workbook with one worksheet and one table that describes a logged test,
 * and streams it into the given file. Callers set probes, samples and test details through the
 * chained setters and then call build. build writes the workbook header and styles and one block
 * of columns per probe, then the info rows and optional tables, then the rows written by the
 * abstract hooks. The probe list and templateSample (the fullest sample) decide which tables and
 * columns appear. Every multi-probe row is padded with filler cells so that each probe's block
 * keeps the same width. Samples are filtered in place when they are added, so addProbes has to be
 * called before addSamples.
 */
package com.ixrovo.android.utils.xml;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.util.Log;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.Time;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.utils.DimensionUnitsUtils;
import com.ixrovo.android.utils.FloatUtils;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.UnitConverter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Subclasses supply addDuctResultsTable, addMeasurementRows and addStatisticsTable and can reuse
 * the row and cell helpers here. The stream, rowCount and probeMeasurementsCountMap live on the
 * instance. rowCount is never reset, so it keeps counting across repeated build calls on one
 * instance.
 */
public abstract class XmlBuilder {

    /**
     * Pattern used for the calibration dates. formatWithMillis builds the start date and time in
     * the same shape, but appends the real milliseconds.
     */
    public static final String FORMAT_EXCEL_DATETIME = "yyyy-MM-ddTHH:mm:ss.sss";
    public static final String FORMAT_DATE = "MM/dd/yyyy";
    public static final String FORMAT_TIME = "HH:mm:ss";
    /**
     * Decimal places used for duct sizes: 2 for inches and 0 for millimetres, which select styles
     * p2 and p0 in getStyleForPrecision.
     */
    protected static final int INCHES_PRECISION = 2;
    protected static final int MILLIMETERS_PRECISION = 0;
    protected static final String NO_MEASUREMENT_SYMBOL = "";
    /**
     * Reference values shown in the reading-type table for probes with air density type 10.
     * getStandardTemperature converts the temperature from unit code 4, and getStandardPressure
     * converts the pressure from unit code 12.
     */
    protected static final int STANDARD_TEMPERATURE_IN_F = 70;
    protected static final double STANDARD_PRESSURE_IN_INHG = 29.92;
    /**
     * Passed to Date.setYear, which counts years from 1900. getTipCalibrationDate shows a tip
     * calibration date only when it is later than the current moment moved to that year.
     */
    protected static final int CONTROL_YEAR = 115;
    /**
     * A correction factor exactly equal to this value is treated as unset and left out of the
     * correction factor table.
     */
    protected static final double DEFAULT_CORRECTION_FACTOR = 1;
    protected static final int DEFAULT_OFFSET = 0;
    /**
     * addDateRow writes a DateTime cell only when the whole string matches this pattern. Anything
     * else, such as the N/A label, becomes a string cell. The unescaped dot matches any character.
     */
    protected static final String EXCEL_DATE_REGEX = "\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.\\d\\d\\d";
    private static final int DATE_TYPE_DATE = 1;
    private static final int DATE_TYPE_TIME_DAYS = 2;
    private static final int DATE_TYPE_TIME = 3;
    /**
     * Each ss:StyleID in these cell openers must name a style defined inside XML_WORKBOOK_OPEN.
     * s63 is the normal text style, s3 the short date, s4 h:mm:ss and s69 right-aligned text.
     */
    private static final String XML_CELL_OPEN_NORMAL = "<Cell ss:StyleID=\"s63\">";
    private static final String XML_DATA_OPEN_STRING = "<Data ss:Type=\"String\">";
    private static final String XML_CELL_OPEN_DATE = "<Cell ss:StyleID=\"s3\">";
    private static final String XML_DATA_OPEN_DATETIME = "<Data ss:Type=\"DateTime\">";
    private static final String XML_CELL_OPEN_TIME = "<Cell ss:StyleID=\"s4\">";
    private static final String XML_CELL_OPEN_ALIGN_RIGHT = "<Cell ss:StyleID=\"s69\">";
    /**
     * The %s is filled by getStyleForPrecision. The formula variant also takes the formula text,
     * which is inserted into the attribute without escaping.
     */
    private static final String XML_CELL_OPEN_NUMBER = "<Cell ss:StyleID=\"%s\">";
    private static final String XML_CELL_OPEN_FORMULA = "<Cell ss:StyleID=\"%s\" ss:Formula=\"%s\">";
    private static final String XML_DATA_OPEN_NUMBER = "<Data ss:Type=\"Number\">";
    private static final String XML_DATA_CLOSE = "</Data>";
    private static final String XML_CELL_CLOSE = "</Cell>";
    private static final String TAG = "XmlLogBuilder";
    private static final String XML_TABLE_OPEN = "<Table ss:StyleID=\"s62\" ss:DefaultRowHeight=\"15\">";
    private static final String XML_TABLE_CLOSE = "</Table>";
    /**
     * Workbook prologue: the XML declaration, namespaces, document properties, window settings and
     * the whole Styles block. Styles p0 to p5 show 0 to 5 fixed decimals, and s2 has no number
     * format. The Workbook element stays open until XML_WORKBOOK_CLOSE.
     */
    private static final String XML_WORKBOOK_OPEN = "<?xml version=\"1.0\"?><?mso-application progid=\"Excel.Sheet\"?><Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:x=\"urn:schemas-microsoft-com:office:excel\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:html=\"http://www.w3.org/TR/REC-html40\"><DocumentProperties xmlns=\"urn:schemas-microsoft-com:office:office\"><Author>AirPro Mobile</Author><LastAuthor>AirPro Mobile</LastAuthor><Created>2015-11-04T23:51:42Z</Created><Company>TSI Inc.</Company><Version>14.00</Version></DocumentProperties><OfficeDocumentSettings xmlns=\"urn:schemas-microsoft-com:office:office\"><AllowPNG/></OfficeDocumentSettings><ExcelWorkbook><WindowHeight>8250</WindowHeight><WindowWidth>22035</WindowWidth><WindowTopX>480</WindowTopX><WindowTopY>150</WindowTopY><ProtectStructure>False</ProtectStructure><ProtectWindows>False</ProtectWindows></ExcelWorkbook><Styles><Style ss:ID=\"Default\" ss:Name=\"Normal\"><Alignment ss:Vertical=\"Bottom\"/><Borders/><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"11\" ss:Color=\"#000000\"/><Interior/><NumberFormat/><Protection/></Style><Style ss:ID=\"s62\" ss:Name=\"Normal 2\"><Alignment ss:Vertical=\"Bottom\"/><Borders/><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"11\" ss:Color=\"#000000\"/><Interior/><NumberFormat/><Protection/></Style><Style ss:ID=\"s63\" ss:Parent=\"s62\"><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/></Style><Style ss:ID=\"s65\" ss:Parent=\"s62\"><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><NumberFormat ss:Format=\"Short Date\"/></Style><Style ss:ID=\"s66\" ss:Parent=\"s62\"><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><NumberFormat ss:Format=\"h:mm:ss\"/></Style><Style ss:ID=\"s67\" ss:Parent=\"s62\"><Font ss:FontName=\"Arial\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#222222\"/></Style><Style ss:ID=\"s68\" ss:Parent=\"s62\"><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><NumberFormat ss:Format=\"Short Time\"/></Style><Style ss:ID=\"s69\" ss:Parent=\"s62\"><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><Alignment ss:Horizontal=\"Right\"/></Style><Style ss:ID=\"s2\" ss:Parent=\"Default\"><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/></Style><Style ss:ID=\"s3\" ss:Parent=\"Default\"><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><NumberFormat ss:Format=\"Short Date\"/></Style><Style ss:ID=\"s4\" ss:Parent=\"Default\"><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><NumberFormat ss:Format=\"h:mm:ss\"/></Style><Style ss:ID=\"p0\" ss:Parent=\"s2\"><Alignment ss:Horizontal=\"Right\" ss:Vertical=\"Bottom\"/><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><NumberFormat ss:Format=\"0\"/></Style><Style ss:ID=\"p1\" ss:Parent=\"s2\"><Alignment ss:Horizontal=\"Right\" ss:Vertical=\"Bottom\"/><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><NumberFormat ss:Format=\"0.0\"/></Style><Style ss:ID=\"p2\" ss:Parent=\"s2\"><Alignment ss:Horizontal=\"Right\" ss:Vertical=\"Bottom\"/><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><NumberFormat ss:Format=\"0.00\"/></Style><Style ss:ID=\"p3\" ss:Parent=\"s2\"><Alignment ss:Horizontal=\"Right\" ss:Vertical=\"Bottom\"/><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><NumberFormat ss:Format=\"0.000\"/></Style><Style ss:ID=\"p4\" ss:Parent=\"s2\"><Alignment ss:Horizontal=\"Right\" ss:Vertical=\"Bottom\"/><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><NumberFormat ss:Format=\"0.0000\"/></Style><Style ss:ID=\"p5\" ss:Parent=\"s2\"><Alignment ss:Horizontal=\"Right\" ss:Vertical=\"Bottom\"/><Font ss:FontName=\"Calibri\" x:Family=\"Swiss\" ss:Size=\"14\" ss:Color=\"#000000\"/><NumberFormat ss:Format=\"0.00000\"/></Style></Styles>";
    private static final String XML_WORKBOOK_CLOSE = "</Workbook>";
    private static final String XML_WORKSHEET_OPEN = "<Worksheet ss:Name=\"%s\">";
    private static final String XML_WORKSHEET_CLOSE = "</Worksheet>";
    private static final String XML_WORKSHEET_OPTIONS = "<WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\"><PageSetup><Header x:Margin=\"0.3\"/><Footer x:Margin=\"0.3\"/><PageMargins x:Bottom=\"0.75\" x:Left=\"0.7\" x:Right=\"0.7\" x:Top=\"0.75\"/></PageSetup><Unsynced/><Selected/><Panes><Pane><Number>3</Number></Pane></Panes><ProtectObjects>False</ProtectObjects><ProtectScenarios>False</ProtectScenarios></WorksheetOptions>";
    /**
     * Five column definitions written once per probe. Together with (measurement count - 2) data
     * columns, they give each probe a block of count + 3 columns. This matches the row width that
     * addEmptyCellsPerProbe pads to.
     */
    private static final String XML_COLUMN_OPTIONS_LABELS = "<Column ss:StyleID=\"s62\" ss:Width=\"192.75\"/><Column ss:StyleID=\"s62\" ss:AutoFitWidth=\"0\" ss:Width=\"121.5\"/><Column ss:StyleID=\"s62\" ss:Width=\"85.75\"/><Column ss:StyleID=\"s62\" ss:AutoFitWidth=\"0\" ss:Width=\"85.75\"/><Column ss:StyleID=\"s62\" ss:AutoFitWidth=\"0\" ss:Width=\"85.75\"/>";
    private static final String XML_COLUMN_OPTIONS_DATA = "<Column ss:StyleID=\"s62\" ss:Width=\"85.75\"/>";
    protected static final String XML_ROW_CLOSE = "</Row>";
    /**
     * writeToFile counts rows by comparing against this exact string, so every row must be opened
     * with this constant.
     */
    protected static final String XML_ROW_OPEN = "<Row ss:AutoFitHeight=\"0\" ss:Height=\"23.25\">";
    protected final Context context;
    protected String EMPTY_STRING = "";
    DateFormat dateFormat = new DateFormat();
    /**
     * Incremented by writeToFile on each XML_ROW_OPEN. Right after a row is opened, it holds that
     * row's 1-based position in the table.
     */
    protected int rowCount = 0;
    /**
     * Maps each probe to the number of distinct measurement types it has in templateSample.
     * populateProbeMeasurementsMap rebuilds it inside build. Column setup and filler-cell padding
     * read it, so every probe in probes needs an entry.
     */
    protected HashMap<Probe, Integer> probeMeasurementsCountMap;
    /**
     * The list order sets the order of probe blocks in every row. Block i of a row belongs to
     * probes.get(i).
     */
    protected List<Probe> probes;
    /**
     * removeRepeatingMeasurements filters these samples in place. They must be set before build,
     * because several methods call samples.size() without a null check.
     */
    protected List<? extends XmlData> samples;
    /**
     * Localized labels filled by localizeStrings in the constructor. The ones used as row labels
     * get a trailing colon there.
     */
    protected String LABEL_PROBE_NAME;
    protected String LABEL_OFFSET;
    protected String LABEL_RESULTS;
    protected String LABEL_DURATION_DD_HH_MM_SS;
    protected String LABEL_HANDLE_MODEL_NUMBER;
    protected String LABEL_K_FACTOR_FLOW;
    protected String LABEL_HANDLE_CALIBRATION_DATE;
    protected String LABEL_LOG_INTERVAL_HH_MM_SS;
    protected String LABEL_CORRECTION_FACTOR;
    protected String LABEL_PROBE_SERIAL_NUMBER;
    protected String LABEL_NUMBER_OF_POINTS;
    protected String LABEL_READING_TYPE;
    protected String LABEL_PARTIAL;
    protected String LABEL_COMPLETED;
    protected String LABEL_COMMENT;
    protected String LABEL_FLOW_TYPE;
    protected String LABEL_MEASUREMENTS;
    protected String LABEL_STANDARD;
    protected String LABEL_ACTUAL;
    protected String LABEL_MODEL;
    protected String LABEL_HANDLE_SERIAL_NUMBER;
    protected String LABEL_PROBE_MODEL_NUMBER;
    protected String LABEL_TEMPERATURE_ENTERED;
    protected String LABEL_TIME_CONSTANT_SS;
    protected String LABEL_RECT_DUCT;
    protected String LABEL_PROBE_CALIBRATION_DATE;
    protected String LABEL_DIAMETER;
    protected String LABEL_STANDARD_PRESSURE;
    protected String LABEL_X_SIZE;
    protected String LABEL_ROUND_DUCT;
    protected String LABEL_STANDARD_TEMPERATURE;
    protected String LABEL_AIR_PRO;
    protected String LABEL_TEST_ID;
    protected String LABEL_NA;
    protected String LABEL_DUCT_TRAVERSE_DATA_SET;
    protected String LABEL_STATISTICS;
    protected String LABEL_DUCT_AREA;
    protected String LABEL_AVG;
    protected String LABEL_AVG_FLOW;
    protected String LABEL_MAX;
    protected String LABEL_MIN;
    protected String LABEL_THICKNESS;
    protected String LABEL_COORDINATE_X;
    protected String LABEL_COORDINATE_Y;
    protected String LABEL_POINT_LOCATION;
    protected String LABEL_AVG_VELOCITY;
    protected String LABEL_AREA;
    protected String LABEL_D_1;
    protected String LABEL_D_2;
    protected String LABEL_D_3;
    protected String LABEL_D_4;
    protected String LABEL_TIME;
    protected String LABEL_FLOW;
    protected String LABEL_PITOT_FLOW;
    protected String LABEL_PITOT_VELOCITY;
    protected String LABEL_IN;
    protected String LABEL_MM;
    protected String LABEL_Y_SIZE;
    protected String LABEL_M_2;
    protected String LABEL_DATE;
    protected String LABEL_START_TIME;
    protected String LABEL_START_DATE;
    protected String LABEL_FT_2;
    private File file;
    /**
     * Opened at the start of build and closed at its end. Every cell and row helper writes through
     * it, so those helpers only work while build is running.
     */
    private BufferedOutputStream bufferedOutputStream;
    /**
     * The first sample with the most measurements. It stands for the whole test when deciding
     * which measurement types, tables and column counts exist. It is null when samples is empty or
     * no sample has measurements.
     */
    protected XmlData templateSample;
    protected String testName;
    protected String testComment;
    protected String startTime;
    protected String startDate;
    protected String duration;
    protected String logInterval;
    /**
     * Only the value 2 fills the start date, start time, duration and log interval rows. Any other
     * value writes the N/A label in those rows.
     */
    protected int testMode;
    /**
     * Set at the start of build from getIsInImperial. Before build it holds false.
     */
    protected boolean isInImperialUnits;

    /**
     * Labels are resolved here through the given Context, so they follow that Context's resource
     * configuration at construction time.
     */
    public XmlBuilder(Context context, File logFile) {
        this.context = context;
        file = logFile;
        localizeStrings();

    }

    public XmlBuilder testName(String name) {
        testName = name;
        return this;
    }

    public XmlBuilder loggingMode(int loggingMode) {
        // Stored as testMode. addInfoRows compares it against 2 to decide whether the timing rows
        // show values.
        testMode = loggingMode;
        return this;
    }

    public XmlBuilder testComment(String comment) {
        // Both null and the literal text "null" become an empty comment.
        testComment = comment == null || comment.equals("null") ? EMPTY_STRING : comment;
        return this;
    }

    public XmlBuilder startTime(long time) {
        // Start date and start time get the same string. addDateRow turns one into a date-styled
        // cell (s3) and the other into a time-styled cell (s4), so the style decides which part is
        // shown.
        Date date = new Date(time);
        startTime = formatWithMillis(date, time);
        startDate = formatWithMillis(date, time);
        return this;
    }

    /**
     * The date in FORMAT_EXCEL_DATETIME's shape with the fraction taken from the given epoch
     * milliseconds; DateFormat has no millisecond letter.
     */
    protected static String formatWithMillis(Date date, long millis) {
        // millis % 1000 is padded to three digits. A time ending in 1234 ms ends with .234, and
        // one ending in 5 ms ends with .005.
        return DateFormat.format("yyyy-MM-ddTHH:mm:ss.", date).toString()
                + String.format(Locale.US, "%03d", millis % 1000);
    }

    public XmlBuilder durationInSeconds(int durationInSeconds) {
        Time time = new Time(durationInSeconds);
        // Each part is zero-padded to two digits. Parts 1, 2, 3 and 4 from Time give 01:02:03:04.
        duration = String.format("%02d:%02d:%02d:%02d", time.getDays(), time.getHours(), time.getMinutes(), time.getSeconds());
        return this;
    }

    public XmlBuilder sampleIntervalInSeconds(int logIntervalInSeconds) {
        Time time = new Time(logIntervalInSeconds);
        // Same layout as the duration without the days part. Parts 0, 5 and 0 give 00:05:00.
        logInterval = String.format("%02d:%02d:%02d", time.getHours(), time.getMinutes(), time.getSeconds());
        return this;
    }

    public XmlBuilder addProbes(List<Probe> probes) {
        // If samples were added earlier, they are filtered again against these probes.
        // templateSample keeps whatever addSamples picked.
        this.probes = probes;
        // filter out repeating measurements
        if (samples != null) {
            removeRepeatingMeasurements(samples);
        }
        return this;
    }

    public XmlBuilder addSamples(List<? extends XmlData> samples) {
        this.samples = samples;
        // Filtering needs probes. If probes is still null here, every sample ends up with an empty
        // measurement list and templateSample becomes null. That is why addProbes must come first.
        removeRepeatingMeasurements(samples);
        templateSample = findFullestSample(samples);
        return this;
    }

    /**
     * Identify which XmlData object has the max number of measurements. We will use this as a
     * template to create XML rows later
     */
    private XmlData findFullestSample(List<? extends XmlData> samples) {
        int maxMeasurements = 0;
        XmlData fullestSample = null;
        for (XmlData sample : samples) {
            // The strict comparison keeps the earliest sample on ties, so sizes 2, 3, 3 pick the
            // second sample. Samples with no measurements never qualify, so an empty list or
            // all-empty samples return null.
            if (maxMeasurements < sample.getMeasurements().size()) {
                maxMeasurements = sample.getMeasurements().size();
                fullestSample = sample;
            }
        }
        return fullestSample;
    }

    public void writeToFile(String s) throws IOException {
        if (s != null) {
            bufferedOutputStream.write(s.getBytes());
        }
        // Rows are counted only when the exact XML_ROW_OPEN string is written. A Row element
        // written any other way is not counted.
        if (s.equals(XML_ROW_OPEN)) {
            rowCount++;
        }

    }

    /**
     * Writes the whole XML workbook into the file
     */
    public boolean build() {
        boolean success; // return parameter in case of exceptions
        try {
            // Creates or truncates the target file. Any failure from here on returns false and
            // deletes the file.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()));
            isInImperialUnits = getIsInImperial();
            // This must run before the column loop. It fills probeMeasurementsCountMap, whose
            // values are unboxed there. It also swaps a null or empty probe list for one
            // placeholder probe, so probes.size() is at least 1 from then on.
            populateProbeMeasurementsMap();
            writeToFile(XML_WORKBOOK_OPEN);
            writeToFile(String.format(XML_WORKSHEET_OPEN, "Sheet 1"));
            writeToFile(XML_WORKSHEET_OPTIONS);
            writeToFile(XML_TABLE_OPEN);

            // Example: a probe with 4 measurement types gets 5 label columns plus 2 data columns,
            // 7 in all. With 0, 1 or 2 types the inner loop adds nothing and the block defines 5
            // columns.
            for (int i = 0; i < probes.size(); i++) {
                writeToFile(XML_COLUMN_OPTIONS_LABELS);
                // Every probe needs an entry here. populateProbeMeasurementsMap gives one to each
                // probe, 0 when there are no samples or no sample has measurements.
                int measurementsForProbe = probeMeasurementsCountMap.get(probes.get(i));
                // the label column options already span two of the measurement columns
                for (int j = 0; j < measurementsForProbe - 2; j++) {
                    writeToFile(XML_COLUMN_OPTIONS_DATA);
                }
            }

            addInfoRows();
            // Info rows are always written. Measurement rows need at least one sample with
            // measurements.
            if (samples.size() > 0 && templateSample != null) {
                addMeasurementRows();
            }
            writeToFile(XML_TABLE_CLOSE);
            writeToFile(XML_WORKSHEET_CLOSE);
            writeToFile(XML_WORKBOOK_CLOSE);
            // Closing flushes the buffer. The build counts as successful only after this close
            // returns.
            bufferedOutputStream.close();

            success = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error while writing log file", e);
            success = false;
        } catch (IOException e) {
            Log.e(TAG, "Error while writing log file", e);
            success = false;
        } catch (NullPointerException e) {
            Log.e(TAG, "Output stream is null", e);
            success = false;
        } finally {
            // Runs after the normal close too. Its real job is releasing the stream when a write
            // failed partway through.
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error while closing log file", e);
                }
            }
        }
        // A failed build leaves no partial file behind.
        if (!success) {
            file.delete();
        }
        return success;
    }

    /**
     * Maps each Probe object to the number of distinct measurement types belonging to it. That
     * map is used to generate columns in the table later
     */
    protected void populateProbeMeasurementsMap() {
        probeMeasurementsCountMap = new HashMap<>();
        // Counts come only from templateSample. Example: a template holding (p1, type 8), (p1,
        // type 2), (p1, type 8), (p2, type 8) gives p1 a count of 2 and p2 a count of 1.
        if (probes != null && samples != null && samples.size() > 0 && templateSample != null) {
            XmlData sample = templateSample;
            for (Probe probe : probes) {
                int measurementCountForProbe = 0;
                List<Integer> measurementsForProbe = new ArrayList<>();
                for (Measurement measurement : sample.getMeasurements()) {
                    if (measurement.getProbeId() == probe.getId()) {
                        if (!measurementsForProbe.contains(measurement.getMeasurementType())) {
                            measurementCountForProbe++;
                            measurementsForProbe.add(measurement.getMeasurementType());
                        }
                    }
                }
                probeMeasurementsCountMap.put(probe, measurementCountForProbe);
            }
        }

        // The placeholder probe has no id match in any sample. It only gives every row one probe
        // block, so the loops over probes and the probes.get calls in the row helpers have
        // something to index.
        if (probes == null || probes.size() == 0) {
            Probe probe = new Probe();
            probe.setModel(EMPTY_STRING);
            probes = new ArrayList<>();
            probes.add(probe);
        }

        // Any probe still without a count, such as when there are no samples or no sample has
        // measurements, gets a count of 0.
        for (Probe probe : probes) {
            if (!probeMeasurementsCountMap.containsKey(probe)) {
                probeMeasurementsCountMap.put(probe, 0);
            }
        }
    }

    /**
     * Writes the information rows and tables that precede the measurement rows
     *
     * @throws IOException
     */

    private void addInfoRows() throws IOException {
        // The Probe N header row is only written when there are several probe blocks to tell
        // apart.
        if (probes.size() > 1) {
            addRow(EMPTY_STRING, 1, getProbeLabel());
        }
        // With valuesCount 1, each probe block holds the label, one value and then count + 1
        // filler cells.
        addRow(LABEL_MODEL, 1, textToArray(LABEL_AIR_PRO));
        addRow(LABEL_HANDLE_MODEL_NUMBER, 1, getHandleModels());
        addRow(LABEL_HANDLE_SERIAL_NUMBER, 1, getHandleSerial());

        addRow(LABEL_PROBE_NAME, 1, getProbeAlias());
        addRow(LABEL_PROBE_MODEL_NUMBER, 1, getProbeModel());
        addRow(LABEL_PROBE_SERIAL_NUMBER, 1, getProbeSerial());

        addRow(LABEL_TEST_ID, 1, textToArray(testName));
        addRow(LABEL_COMMENT, 1, textToArray(testComment));

        // Timing rows show real values only in testMode 2. addRowAlignedRight keeps the N/A label
        // in the normal string style.
        addDateRow(DATE_TYPE_DATE, LABEL_START_DATE, 1, testMode == 2 ? textToArray(startDate) : textToArray(LABEL_NA));
        addDateRow(DATE_TYPE_TIME, LABEL_START_TIME, 1, testMode == 2 ? textToArray(startTime) : textToArray(LABEL_NA));
        addRowAlignedRight(LABEL_DURATION_DD_HH_MM_SS, 1, testMode == 2 ? textToArray(duration) : textToArray(LABEL_NA));
        addRowAlignedRight(LABEL_LOG_INTERVAL_HH_MM_SS, 1, testMode == 2 ? textToArray(logInterval) : textToArray(LABEL_NA));
        addRow(LABEL_NUMBER_OF_POINTS, 1, getNumberOfPoints());
        addRow(LABEL_TIME_CONSTANT_SS, 1, getTimeConstant());

        addDateRow(DATE_TYPE_DATE, LABEL_HANDLE_CALIBRATION_DATE, 1, getHandleCalibrationDate());
        addDateRow(DATE_TYPE_DATE, LABEL_PROBE_CALIBRATION_DATE, 1, getTipCalibrationDate());

        // Each table appears only when templateSample holds a matching measurement type. The
        // reading-type table needs type 1, 8, 10 or 9, and the duct table needs 8 or 9. The
        // correction table needs 8, 10 or 9, and the offset table needs 2, 3 or 5.
        if (checkIfTestHasMeasurements(1, 8, 10, 9)) {
            addStandardActualTypeTable();
        }

        if (checkIfTestHasMeasurements(8, 9)) {
            addDuctTypeTable();
        }

        if (checkIfTestHasMeasurements(8, 10, 9)) {
            addCorrectionFactorTable();
        }
        if (checkIfTestHasMeasurements(2, 3, 5)) {
            addOffsetFactorTable();
        }
        // The duct results hook always runs. The statistics hook runs only when a template sample
        // exists.
        addDuctResultsTable();
        if (templateSample != null) {
            addStatisticsTable();
        }
    }

    @NonNull
    private void addOffsetFactorTable() throws IOException {
        // The header doubles as the presence test. Units and values use the same per-probe
        // conditions, so they are non-null whenever the header is.
        StringPrecisionPair[] offsets = getProbesOffsetFactorsHeader();
        if (offsets != null) {
            // An empty column array writes an empty Row element that acts as a spacer.
            addRow(EMPTY_STRING, 1, new StringPrecisionPair[0]);
            // Three rows share a 3-slot-per-probe layout: measurement names, units, then offset
            // values. Their columns line up because all three getters pack the present offsets
            // left in the same order.
            addRow(EMPTY_STRING, 3, getProbesOffsetFactorsHeader());
            addRow(EMPTY_STRING, 3, getProbesOffsetFactorsUnits());
            addRowNoEmptyDataLabel(LABEL_OFFSET, 3, getProbesOffsetFactors());

        }
    }

    @NonNull
    private void addCorrectionFactorTable() throws IOException {
        // The values array is built with the same conditions as the header, so it is non-null
        // whenever the header is.
        StringPrecisionPair[] correctionFactorHeader = getCorrectionFactorHeader();
        if (correctionFactorHeader != null) {
            addRow(EMPTY_STRING, 2, new StringPrecisionPair[0]);
            addRow(EMPTY_STRING, 2, correctionFactorHeader);
            addRowNoEmptyDataLabel(LABEL_CORRECTION_FACTOR, 2, getCorrectionFactor());
        }
    }

    @NonNull
    private void addDuctTypeTable() throws IOException {
        addRow(EMPTY_STRING, 1, new StringPrecisionPair[0]);
        // Three rows of 3 slots per probe: duct type (with area and unit for type 2), main size,
        // then the Y size for rectangular ducts.
        addRowNoEmptyDataLabelAndNoFillers(LABEL_FLOW_TYPE, 3, getDuctType());
        addRow(EMPTY_STRING, 3, getDuctSize());
        addRow(EMPTY_STRING, 3, getDuctYSize());
    }

    @NonNull
    private void addStandardActualTypeTable() throws IOException {
        addRow(EMPTY_STRING, 1, new StringPrecisionPair[0]);
        // The reading type uses one slot per probe. Temperature and pressure use 3 slots each:
        // label, value and unit.
        addRowNoEmptyDataLabelAndNoFillers(LABEL_READING_TYPE, 1, getReadingType());
        addRow(EMPTY_STRING, 3, getStandardTemperature());
        addRow(EMPTY_STRING, 3, getStandardPressure());
    }

    /**
     * Writes two label cells, then every column, with no per-probe padding. The row width is 2
     * plus the number of columns.
     */
    protected void addRow(String rowLabel, String secondLabel, StringPrecisionPair[] columns) throws IOException {
        writeToFile(XML_ROW_OPEN);
        addStringCell(rowLabel);
        addStringCell(secondLabel);
        for (int i = 0; i < columns.length; i++) {
            if (tryParseDouble(columns[i].text)) {
                addNumberCell(columns[i].text, columns[i].precision);
            } else {
                addStringCell(columns[i].text);
            }
        }
        writeToFile(XML_ROW_CLOSE);
    }

    @NonNull
    protected void addRow(String rowLabel, int valuesCount, StringPrecisionPair[] columns) throws IOException {
        writeToFile(XML_ROW_OPEN);
        for (int i = 0; i < columns.length; i++) {
            if (i % valuesCount == 0) {
                addStringCell(rowLabel);
            }
            if (tryParseDouble(columns[i].text)) {
                addNumberCell(columns[i].text, columns[i].precision);
            } else {
                addStringCell(columns[i].text);
            }

            if (i % valuesCount == valuesCount - 1) {
                addEmptyCellsPerProbe(valuesCount, probes.get(i / valuesCount));
            }
        }
        writeToFile(XML_ROW_CLOSE);
    }

    /**
     * With no columns, only the Row element itself is written.
     */
    protected void addRow(String rowLabel, int valuesCount) throws IOException {
        addRow(rowLabel, valuesCount, new StringPrecisionPair[0]);
    }

    /**
     * Same layout as the StringPrecisionPair version, but numbers get precision -1 and therefore
     * the general s2 style.
     */
    protected void addRow(String rowLabel, int valuesCount, String[] columns) throws IOException {
        writeToFile(XML_ROW_OPEN);
        for (int i = 0; i < columns.length; i++) {
            if (i % valuesCount == 0) {
                addStringCell(rowLabel);
            }
            if (tryParseDouble(columns[i])) {
                addNumberCell(columns[i], -1);
            } else {
                addStringCell(columns[i]);
            }

            if (i % valuesCount == valuesCount - 1) {
                addEmptyCellsPerProbe(valuesCount, probes.get(i / valuesCount));
            }
        }
        writeToFile(XML_ROW_CLOSE);
    }

    @NonNull
    protected void addRowAlignedRight(String rowLabel, int valuesCount, String[] columns) throws IOException {
        writeToFile(XML_ROW_OPEN);
        for (int i = 0; i < columns.length; i++) {
            if (i % valuesCount == 0) {
                addStringCell(rowLabel);
            }
            if (tryParseDouble(columns[i])) {
                addNumberCell(columns[i], -1);
            } else if (columns[i] != null && columns[i].equals(LABEL_NA)) {
                addStringCell(columns[i]);
            } else {
                addStringCellAlignRight(columns[i]);
            }

            if (i % valuesCount == valuesCount - 1) {
                addEmptyCellsPerProbe(valuesCount, probes.get(i / valuesCount));
            }
        }
        writeToFile(XML_ROW_CLOSE);
    }

    @NonNull
    protected void addDateRow(int type, String rowLabel, int valuesCount, String[] columns) throws IOException {
        writeToFile(XML_ROW_OPEN);
        for (int i = 0; i < columns.length; i++) {
            if (i % valuesCount == 0) {
                addStringCell(rowLabel);
            }
            if (!columns[i].matches(EXCEL_DATE_REGEX)) {
                addStringCell(columns[i]);
            } else if (type == DATE_TYPE_DATE) {
                addDateCell(columns[i]);
            } else if (type == DATE_TYPE_TIME) {
                addTimeCell(columns[i]);
            }

            if (i % valuesCount == valuesCount - 1) {
                addEmptyCellsPerProbe(valuesCount, probes.get(i / valuesCount));
            }
        }
        writeToFile(XML_ROW_CLOSE);
    }

    /**
     * The label is written only when the group's first value is non-empty. In the offset row, a
     * probe whose first slot is empty gets a blank label cell while its neighbours keep theirs.
     */
    protected void addRowNoEmptyDataLabel(String rowLabel, int valuesCount, StringPrecisionPair[] args) throws IOException {
        writeToFile(XML_ROW_OPEN);
        for (int i = 0; i < args.length; i++) {
            if (i % valuesCount == 0) {
                if (args[i] != null && !args[i].text.equals(EMPTY_STRING)) {
                    addStringCell(rowLabel);
                } else {
                    addStringCell(EMPTY_STRING);
                }
            }
            if (tryParseDouble(args[i].text)) {
                addNumberCell(args[i].text, args[i].precision);
            } else {
                addStringCell(args[i].text);
            }

            if (i % valuesCount == valuesCount - 1) {
                addEmptyCellsPerProbe(valuesCount, probes.get(i / valuesCount));
            }

        }
        writeToFile(XML_ROW_CLOSE);
    }

    /**
     * The label is blanked only when the group's first value is the empty string. Filler cells are
     * still added after each group, as in addRow.
     */
    protected void addRowNoEmptyDataLabelAndNoFillers(String rowLabel, int valuesCount, StringPrecisionPair[] args) throws IOException {
        writeToFile(XML_ROW_OPEN);
        for (int i = 0; i < args.length; i++) {
            if (i % valuesCount == 0) {
                if (args[i] != null && args[i].text.equals(EMPTY_STRING)) {
                    addStringCell(EMPTY_STRING);
                } else {
                    addStringCell(rowLabel);
                }
            }
            if (tryParseDouble(args[i].text)) {
                addNumberCell(args[i].text, args[i].precision);
            } else {
                addStringCell(args[i].text);
            }

            if (i % valuesCount == valuesCount - 1) {
                addEmptyCellsPerProbe(valuesCount, probes.get(i / valuesCount));
            }
        }
        writeToFile(XML_ROW_CLOSE);
    }

    private void addEmptyCellsPerProbe(int valuesCount, Probe probe) throws IOException {
        // Pads a block to count + 3 cells: label + valuesCount values + (count + 2 - valuesCount)
        // fillers. Example: count 4 and valuesCount 3 add 3 fillers, giving 7 cells.
        addEmptyCells(probeMeasurementsCountMap.get(probe) + 2 - valuesCount);// date and probe cell makes it 2 cells constant
    }

    /**
     * Raw row with neither labels nor filler cells.
     */
    protected void addRow(StringPrecisionPair... columns) throws IOException {
        writeToFile(XML_ROW_OPEN);
        for (int i = 0; i < columns.length; i++) {
            if (tryParseDouble(columns[i].text)) {
                addNumberCell(columns[i].text, columns[i].precision);
            } else {
                addStringCell(columns[i].text);
            }
        }
        writeToFile(XML_ROW_CLOSE);
    }

    /**
     * The text is written unrounded. The style only sets how many decimals are shown, so "3.14159"
     * with precision 2 displays as 3.14.
     */
    protected void addNumberCell(String value, int precision) throws IOException {
        writeToFile(String.format(XML_CELL_OPEN_NUMBER, getStyleForPrecision(precision)));
        writeToFile(XML_DATA_OPEN_NUMBER);
        writeToFile(escapeString(value));
        writeToFile(XML_DATA_CLOSE);
        writeToFile(XML_CELL_CLOSE);
    }

    @NonNull
    private String getStyleForPrecision(int precision) {
        String style;
        switch (precision) {
            case 0:
                style = "p0";
                break;
            case 1:
                style = "p1";
                break;
            case 2:
                style = "p2";
                break;
            case 3:
                style = "p3";
                break;
            case 4:
                style = "p4";
                break;
            case 5:
                style = "p5";
                break;
            default:
                style = "s2";
                break;
        }
        return style;
    }

    protected void addStringCell(String value) throws IOException {
        writeToFile(XML_CELL_OPEN_NORMAL);
        writeToFile(XML_DATA_OPEN_STRING);
        writeToFile(escapeString(value));
        writeToFile(XML_DATA_CLOSE);
        writeToFile(XML_CELL_CLOSE);
    }

    protected void addFormulaCell(String formula, int precision) throws IOException {
        // The Data element stores 0 next to the formula. The formula text goes into the attribute
        // as given, so it must not contain quotes or ampersands.
        String cell = String.format(XML_CELL_OPEN_FORMULA, getStyleForPrecision(precision), formula);
        writeToFile(cell);
        writeToFile(XML_DATA_OPEN_NUMBER);
        writeToFile(escapeString("0"));
        writeToFile(XML_DATA_CLOSE);
        writeToFile(XML_CELL_CLOSE);
    }

    protected void addStringCellAlignRight(String value) throws IOException {
        writeToFile(XML_CELL_OPEN_ALIGN_RIGHT);
        writeToFile(XML_DATA_OPEN_STRING);
        writeToFile(escapeString(value));
        writeToFile(XML_DATA_CLOSE);
        writeToFile(XML_CELL_CLOSE);
    }

    protected void addDateCell(String value) throws IOException {
        // Same DateTime data as addTimeCell. Only the style differs: s3 shows a short date and s4
        // shows h:mm:ss.
        writeToFile(XML_CELL_OPEN_DATE);
        writeToFile(XML_DATA_OPEN_DATETIME);
        writeToFile(escapeString(value));
        writeToFile(XML_DATA_CLOSE);
        writeToFile(XML_CELL_CLOSE);
    }

    protected void addTimeCell(String value) throws IOException {
        writeToFile(XML_CELL_OPEN_TIME);
        writeToFile(XML_DATA_OPEN_DATETIME);
        writeToFile(escapeString(value));
        writeToFile(XML_DATA_CLOSE);
        writeToFile(XML_CELL_CLOSE);
    }

    protected void addEmptyCells(int count) throws IOException {
        // A zero or negative count writes nothing. This happens when a probe's count + 2 is below
        // valuesCount.
        for (int i = 0; i < count; i++) {
            addStringCell(EMPTY_STRING);
        }
    }

    private StringPrecisionPair[] getProbesOffsetFactors() {
        // There are 3 slots per probe, and present offsets are packed to the left. Example: a
        // probe with no temperature offset, a humidity offset of 2.5 and a pressure offset gets
        // [2.5, pressure, ""].
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size() * 3];

        boolean hasAtLeastOne = false;

        for (int i = 0; i < result.length; i += 3) {
            result[i] = new StringPrecisionPair(EMPTY_STRING);
            result[i + 1] = new StringPrecisionPair(EMPTY_STRING);
            result[i + 2] = new StringPrecisionPair(EMPTY_STRING);

            int counter = i;
            // An offset counts as present only when the probe has measurements of that type in
            // templateSample and the offset is non-zero. The temperature offset is converted to
            // the unit code used by type 2.
            if (checkIfTestHasMeasurementsFromProbe(probes.get(i / 3), 2) && probes.get(i / 3).getTemperatureOffsetFahrenheit() != 0) {
                result[counter] = new StringPrecisionPair(
                        UnitConverter.convertTemperatureOffsetFromCanonical(probes.get(i / 3).getTemperatureOffsetFahrenheit(),
                                (byte) getUnitCodeForMeasurement(2)), MeasurementUtils.getPrecision(2, (byte) getUnitCodeForMeasurement(2)));
                hasAtLeastOne = true;
                counter++;
            }
            if (checkIfTestHasMeasurementsFromProbe(probes.get(i / 3), 3) && probes.get(i / 3).getRelativeHumidityOffsetPercentage() != 0) {
                // The humidity offset is passed through unconverted, with the precision of type 3.
                result[counter] = new StringPrecisionPair(probes.get(i / 3).getRelativeHumidityOffsetPercentage(),
                        MeasurementUtils.getPrecision(3, (byte) getUnitCodeForMeasurement(3)));
                hasAtLeastOne = true;
                counter++;
            }
            if (checkIfTestHasMeasurementsFromProbe(probes.get(i / 3), 5) && probes.get(i / 3).getBarPressureOffsetInH2O() != 0) {
                // The pressure offset is converted from unit code 6 to the unit code used by type
                // 5. This is the last slot, so counter is not advanced.
                result[counter] = new StringPrecisionPair(UnitConverter.convert(probes.get(i / 3).getBarPressureOffsetInH2O(), (byte) 6, (byte) getUnitCodeForMeasurement(5), (byte) 5),
                        MeasurementUtils.getPrecision(5, (byte) getUnitCodeForMeasurement(5)));
                hasAtLeastOne = true;
            }
        }
        // Null tells addOffsetFactorTable to skip the whole table. It happens only when no probe
        // has any present offset.
        if (!hasAtLeastOne) {
            result = null;
        }
        return result;
    }

    private StringPrecisionPair[] getProbesOffsetFactorsUnits() {
        // Uses the same conditions and order as getProbesOffsetFactors, so each unit sits under
        // its value.
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size() * 3];

        boolean hasAtLeastOne = false;

        for (int i = 0; i < result.length; i += 3) {

            result[i] = new StringPrecisionPair(EMPTY_STRING);
            result[i + 1] = new StringPrecisionPair(EMPTY_STRING);
            result[i + 2] = new StringPrecisionPair(EMPTY_STRING);

            int counter = i;
            if (checkIfTestHasMeasurementsFromProbe(probes.get(i / 3), 2) && probes.get(i / 3).getTemperatureOffsetFahrenheit() != 0) {
                result[counter] = new StringPrecisionPair(MeasurementUtils.getMeasurementUnitFromCode(getUnitCodeForMeasurement(2), context));
                hasAtLeastOne = true;
                counter++;
            }
            if (checkIfTestHasMeasurementsFromProbe(probes.get(i / 3), 3) && probes.get(i / 3).getRelativeHumidityOffsetPercentage() != 0) {
                result[counter] = new StringPrecisionPair(MeasurementUtils.getMeasurementUnitFromCode(getUnitCodeForMeasurement(3), context));
                hasAtLeastOne = true;
                counter++;
            }
            if (checkIfTestHasMeasurementsFromProbe(probes.get(i / 3), 5) && probes.get(i / 3).getBarPressureOffsetInH2O() != 0) {
                result[counter] = new StringPrecisionPair(MeasurementUtils.getMeasurementUnitFromCode(getUnitCodeForMeasurement(5), context));
                hasAtLeastOne = true;
            }
        }
        if (!hasAtLeastOne) {
            result = null;
        }
        return result;
    }

    private StringPrecisionPair[] getProbesOffsetFactorsHeader() {
        // The names come from MeasurementUtils with the probe's model, under the same conditions
        // as the values and units.
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size() * 3];

        boolean hasAtLeastOne = false;

        for (int i = 0; i < result.length; i += 3) {

            result[i] = new StringPrecisionPair(EMPTY_STRING);
            result[i + 1] = new StringPrecisionPair(EMPTY_STRING);
            result[i + 2] = new StringPrecisionPair(EMPTY_STRING);

            int counter = i;
            if (checkIfTestHasMeasurementsFromProbe(probes.get(i / 3), 2) && probes.get(i / 3).getTemperatureOffsetFahrenheit() != 0) {
                result[counter] = new StringPrecisionPair(MeasurementUtils.getMeasurementTypeName(2, context, probes.get(i / 3).getProbeModel()));
                hasAtLeastOne = true;
                counter++;
            }
            if (checkIfTestHasMeasurementsFromProbe(probes.get(i / 3), 3) && probes.get(i / 3).getRelativeHumidityOffsetPercentage() != 0) {
                result[counter] = new StringPrecisionPair(MeasurementUtils.getMeasurementTypeName(3, context, probes.get(i / 3).getProbeModel()));
                hasAtLeastOne = true;
                counter++;
            }
            if (checkIfTestHasMeasurementsFromProbe(probes.get(i / 3), 5) && probes.get(i / 3).getBarPressureOffsetInH2O() != 0) {
                result[counter] = new StringPrecisionPair(MeasurementUtils.getMeasurementTypeName(5, context, probes.get(i / 3).getProbeModel()));
                hasAtLeastOne = true;
            }

        }

        if (!hasAtLeastOne) {
            result = null;
        }
        return result;
    }

    private StringPrecisionPair[] getCorrectionFactorHeader() {
        // Two slots per probe. Only factors different from DEFAULT_CORRECTION_FACTOR whose
        // measurement type is present for that probe are listed. A model not named in the switch
        // keeps two blanks.
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size() * 2];
        boolean hasAtLeastOne = false;
        for (int i = 0; i < result.length; i += 2) {
            Probe probe = probes.get(i / 2);
            double correctionFlow = probe.getFlowCorrection();
            double correctionPitotVelocity = probe.getPitotVelocityCorrection();
            double correctionPitotFlow = probe.getPitotFlowCorrection();

            result[i] = new StringPrecisionPair(EMPTY_STRING);
            result[i + 1] = new StringPrecisionPair(EMPTY_STRING);

            switch (probe.getProbeModel()) {

                // AP800 packs its pitot velocity (type 10) and pitot flow (type 9) factors to the
                // left. With only the pitot flow factor set, it lands in the first slot.
                case "AP800":
                    int counter = i;
                    if (correctionPitotVelocity != DEFAULT_CORRECTION_FACTOR && checkIfTestHasMeasurementsFromProbe(probe, 10)) {
                        hasAtLeastOne = true;
                        result[counter] = new StringPrecisionPair(LABEL_PITOT_VELOCITY);
                        counter++;
                    }
                    if (correctionPitotFlow != DEFAULT_CORRECTION_FACTOR && checkIfTestHasMeasurementsFromProbe(probe, 9)) {
                        hasAtLeastOne = true;
                        result[counter] = new StringPrecisionPair(LABEL_PITOT_FLOW);
                        counter++;
                    }
                    break;
                case "VTH-A":
                case "VTH-S":
                case "VT-S":
                case "VT-A":
                    // These models have one flow factor (type 8), always placed in the first slot.
                    if (correctionFlow != DEFAULT_CORRECTION_FACTOR && checkIfTestHasMeasurementsFromProbe(probe, 8)) {
                        hasAtLeastOne = true;
                        result[i] = new StringPrecisionPair(LABEL_FLOW);
                    }
                    break;
            }
        }
        if (!hasAtLeastOne) {
            result = null;
        }
        return result;
    }

    private StringPrecisionPair[] getCorrectionFactor() {
        // Mirrors getCorrectionFactorHeader slot for slot. Values are written with precision 2,
        // which shows 1.05 as 1.05 and 0.9 as 0.90.
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size() * 2];
        boolean hasAtLeastOne = false;
        for (int i = 0; i < result.length; i += 2) {
            Probe probe = probes.get(i / 2);
            double correctionFlow = probe.getFlowCorrection();
            double correctionPitotVelocity = probe.getPitotVelocityCorrection();
            double correctionPitotFlow = probe.getPitotFlowCorrection();

            result[i] = new StringPrecisionPair(EMPTY_STRING);
            result[i + 1] = new StringPrecisionPair(EMPTY_STRING);

            switch (probe.getProbeModel()) {
                case "AP800":

                    int counter = i;
                    if (correctionPitotVelocity != DEFAULT_CORRECTION_FACTOR && checkIfTestHasMeasurementsFromProbe(probe, 10)) {
                        hasAtLeastOne = true;
                        result[counter] = new StringPrecisionPair(correctionPitotVelocity, 2);
                        counter++;
                    }
                    if (correctionPitotFlow != DEFAULT_CORRECTION_FACTOR && checkIfTestHasMeasurementsFromProbe(probe, 9)) {
                        hasAtLeastOne = true;
                        result[counter] = new StringPrecisionPair(correctionPitotFlow, 2);
                        counter++;
                    }
                    break;
                case "VTH-A":
                case "VTH-S":
                case "VT-S":
                case "VT-A":
                    if (correctionFlow != DEFAULT_CORRECTION_FACTOR && checkIfTestHasMeasurementsFromProbe(probe, 8)) {
                        hasAtLeastOne = true;
                        result[i] = new StringPrecisionPair(correctionFlow, 2);
                    }
                    break;
            }

        }
        if (!hasAtLeastOne) {
            result = null;
        }
        return result;
    }

    protected StringPrecisionPair[] getProbeMeasurementLabel() {
        // One label per templateSample measurement, numbered by the probe's position in probes
        // starting at 1. A probe id that matches no probe gives index -1 and so the number 0. It
        // needs a non-null templateSample.
        XmlData xmlData = templateSample;
        StringPrecisionPair[] units = new StringPrecisionPair[xmlData.getMeasurements().size()];
        for (int i = 0; i < units.length; i++) {
            int probeId = xmlData.getMeasurements().get(i).getProbeId();
            Probe probe = getProbeById(probeId);
            int probeIndex = probes.indexOf(probe);
            units[i] = new StringPrecisionPair(context.getString(R.string.probe, String.valueOf(probeIndex + 1)));
        }
        return units;
    }

    private String getProbeName(int probeId) {
        String alias;
        for (Probe probe : probes) {
            if (probe.getId() == probeId) {
                alias = probe.getAlias();
                return alias;
            }
        }
        alias = null;
        return alias;
    }

    private String[] getProbeLabel() {
        // Labels are numbered from 1 in list order, matching the block order of every row.
        String[] result = new String[probes.size()];

        for (int i = 0; i < probes.size(); i++) {
            result[i] = context.getResources().getString(R.string.probe, String.valueOf(i + 1));
        }
        return result;
    }

    private StringPrecisionPair[] getDuctYSize() {

        // Only rectangular ducts (duct type 1) get a Y size. Other probes get three blanks so the
        // row keeps its width.
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size() * 3];

        boolean isMetric;// unit system follows the flow unit, or the pitot flow unit if there is no flow
        // The unit system follows type 8's unit code when templateSample has type 8, and type 9's
        // otherwise. Only code 15 counts as imperial, so a missing type, which returns -1, is
        // treated as metric.
        if (checkIfTestHasMeasurements(8)) {
            isMetric = (getUnitCodeForMeasurement(8) != 15) ? true : false;
        } else {
            isMetric = (getUnitCodeForMeasurement(9) != 15) ? true : false;
        }

        for (int i = 0; i < result.length; i += 3) {
            Probe probe = probes.get(i / 3);

            // Duct data is shown when the probe has type 9 measurements, or type 8 measurements on
            // a model other than AP800. The same rule recurs in getDuctSize and getDuctType.
            if (probe.getDuctType() == 1 && (checkIfTestHasMeasurementsFromProbe(probe, 9) || (checkIfTestHasMeasurementsFromProbe(probe, 8) && !probe.getProbeModel().equals("AP800")))) {
                double inchesToMms = DimensionUnitsUtils.inchesToMms((float) probe.getDuctHeightInches());
                double ductHeightInches = probe.getDuctHeightInches();
                result[i] = new StringPrecisionPair(LABEL_Y_SIZE);
                double size = isMetric ? inchesToMms : ductHeightInches;
                result[i + 1] = new StringPrecisionPair(size, isMetric ? MILLIMETERS_PRECISION : INCHES_PRECISION);
                result[i + 2] = new StringPrecisionPair(isMetric ? LABEL_MM : LABEL_IN);
            } else {
                result[i] = new StringPrecisionPair(EMPTY_STRING);
                result[i + 1] = new StringPrecisionPair(EMPTY_STRING);
                result[i + 2] = new StringPrecisionPair(EMPTY_STRING);
            }
        }
        return result;
    }

    private StringPrecisionPair[] getDuctSize() {
        // Slot 0 holds the size label, slot 1 the value and slot 2 the unit. Probes without duct
        // data, or with a duct type other than 0 or 1, get three blanks.
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size() * 3];

        boolean isMetric;// unit system follows the flow unit, or the pitot flow unit if there is no flow
        if (checkIfTestHasMeasurements(8)) {
            isMetric = (getUnitCodeForMeasurement(8) != 15) ? true : false;
        } else {
            isMetric = (getUnitCodeForMeasurement(9) != 15) ? true : false;
        }

        for (int i = 0; i < result.length; i += 3) {
            Probe probe = probes.get(i / 3);
            String ductType = EMPTY_STRING;
            String ductUnit = EMPTY_STRING;
            if (checkIfTestHasMeasurementsFromProbe(probe, 9) || (checkIfTestHasMeasurementsFromProbe(probe, 8) && !probe.getProbeModel().equals("AP800"))) {
                double ductSize;
                switch (probe.getDuctType()) {
                    case 0:
                        ductType = LABEL_DIAMETER;
                        // For a round duct the diameter is twice the stored radius: a 6 in radius
                        // shows as 12.00 in the imperial case.
                        ductSize = isMetric ? DimensionUnitsUtils.inchesToMms((float) (probe.getDuctRadiusInches() * 2)) : probe.getDuctRadiusInches() * 2;
                        ductUnit = isMetric ? LABEL_MM : LABEL_IN;
                        result[i + 1] = new StringPrecisionPair(ductSize, isMetric ? MILLIMETERS_PRECISION : INCHES_PRECISION);
                        break;
                    case 1:
                        ductType = LABEL_X_SIZE;
                        ductSize = isMetric ? DimensionUnitsUtils.inchesToMms((float) probe.getDuctWidthInches()) : probe.getDuctWidthInches();
                        ductUnit = isMetric ? LABEL_MM : LABEL_IN;
                        result[i + 1] = new StringPrecisionPair(ductSize, isMetric ? MILLIMETERS_PRECISION : INCHES_PRECISION);
                        break;
                    default:
                        result[i + 1] = new StringPrecisionPair(EMPTY_STRING);
                        break;
                }
            } else {
                result[i + 1] = new StringPrecisionPair(EMPTY_STRING);
            }
            result[i] = new StringPrecisionPair(ductType);
            result[i + 2] = new StringPrecisionPair(ductUnit);
        }
        return result;
    }

    private StringPrecisionPair[] getDuctType() {
        // Slot 0 gets the round, rectangular or area label for duct types 0, 1 and 2. Only area
        // ducts also fill a value and unit here, because their size is a single number.
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size() * 3];

        for (int i = 0; i < result.length; i += 3) {
            Probe probe = probes.get(i / 3);
            String ductType = EMPTY_STRING;
            if (checkIfTestHasMeasurementsFromProbe(probe, 9) || (checkIfTestHasMeasurementsFromProbe(probe, 8) && !probe.getProbeModel().equals("AP800"))) {
                switch (probe.getDuctType()) {
                    case 0:
                        ductType = LABEL_ROUND_DUCT;
                        break;
                    case 1:
                        ductType = LABEL_RECT_DUCT;
                        break;
                    case 2:
                        ductType = LABEL_AREA;
                        break;
                }
            }
            result[i] = new StringPrecisionPair(ductType);

            if (probe.getDuctType() == 2 && (checkIfTestHasMeasurementsFromProbe(probe, 9) || (checkIfTestHasMeasurementsFromProbe(probe, 8) && !probe.getProbeModel().equals("AP800")))) {


                boolean isMetric;// unit system follows the flow unit, or the pitot flow unit if there is no flow
                if (checkIfTestHasMeasurements(8)) {
                    isMetric = (getUnitCodeForMeasurement(8) != 15) ? true : false;
                } else {
                    isMetric = (getUnitCodeForMeasurement(9) != 15) ? true : false;
                }


                // The area goes from square inches to square feet, then optionally to square
                // metres. It is shown with 5 decimals in metric and 4 in imperial.
                double crossSectionInSqFeet = DimensionUnitsUtils.squareInchesToFeet(probe.getDuctAreaSquareInches());
                double ductSize = isMetric ? DimensionUnitsUtils.squareFeetToMeters(crossSectionInSqFeet) : crossSectionInSqFeet;
                String ductUnit = isMetric ? LABEL_M_2 : LABEL_FT_2;
                result[i + 1] = new StringPrecisionPair(ductSize, isMetric ? 5 : 4);
                result[i + 2] = new StringPrecisionPair(ductUnit);
            } else {
                result[i + 1] = new StringPrecisionPair(EMPTY_STRING);
                result[i + 2] = new StringPrecisionPair(EMPTY_STRING);
            }
        }
        return result;
    }

    private StringPrecisionPair[] getStandardPressure() {
        // The pressure row is filled only for probes with air density type 10. Other probes with
        // reading-type data get three blanks, just like probes without such data.
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size() * 3];
        for (int i = 0; i < result.length; i += 3) {
            Probe probe = probes.get(i / 3);
            boolean isMetric = getIsReadingTypeTableInMetric(probe);
            // Unit code 10 for metric and 12 for imperial. In the imperial case the conversion
            // runs from code 12 to code 12.
            byte unitCode = (byte) (isMetric ? 10 : 12);
            if (checkIfTestHasMeasurementsFromProbe(probe, 1, 10, 9) || (checkIfTestHasMeasurementsFromProbe(probe, 8) && !probe.getProbeModel().equals("AP800"))) {
                double pressureInUserUnits = UnitConverter.convert(STANDARD_PRESSURE_IN_INHG,
                        (byte) 12, unitCode, (byte) 5);
                // The value is preformatted as text at the unit's precision without
                // locale-specific separators. StringPrecisionPair then carries it with precision
                // -1, so the s2 style applies.
                String pressureText = FloatUtils.formatNumberWithoutLocale(pressureInUserUnits, MeasurementUtils.getPrecision(5, unitCode));

                result[i] = new StringPrecisionPair(probe.getAirDensityTypeId() == 10 ? LABEL_STANDARD_PRESSURE : EMPTY_STRING);
                result[i + 1] = new StringPrecisionPair(pressureText = probe.getAirDensityTypeId() == 10 ? pressureText : EMPTY_STRING);
                result[i + 2] = new StringPrecisionPair(probe.getAirDensityTypeId() == 10 ? MeasurementUtils.getMeasurementUnitFromCode(unitCode, context) : EMPTY_STRING);
            } else {
                result[i] = new StringPrecisionPair(EMPTY_STRING);
                result[i + 1] = new StringPrecisionPair(EMPTY_STRING);
                result[i + 2] = new StringPrecisionPair(EMPTY_STRING);
            }
        }
        return result;
    }

    private StringPrecisionPair[] getStandardTemperature() {
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size() * 3];

        for (int i = 0; i < result.length; i += 3) {
            Probe probe = probes.get(i / 3);
            boolean isMetric = getIsReadingTypeTableInMetric(probe);
            byte unitCode = (byte) (isMetric ? 3 : 4);
            result[i] = new StringPrecisionPair(EMPTY_STRING);
            result[i + 1] = new StringPrecisionPair(EMPTY_STRING);
            result[i + 2] = new StringPrecisionPair(EMPTY_STRING);

            if (checkIfTestHasMeasurementsFromProbe(probe, 1, 10, 9) || (checkIfTestHasMeasurementsFromProbe(probe, 8) && !probe.getProbeModel().equals("AP800"))) {
                // For actual readings (air density type 11), VTH-A and VTH-S probes show no
                // temperature, and their three slots stay blank.
                if (probe.getAirDensityTypeId() == 11 && (probe.getProbeModel().equals("VTH-A") || probe.getProbeModel().equals("VTH-S"))) {
                    Log.i(TAG, "Don't show actual temperature for VTH probes");
                } else {
                    double temperatureInUserUnits;
                    // Type 10 shows the fixed standard temperature converted from unit code 4. Any
                    // other type shows the probe's own actual temperature converted from its
                    // canonical unit.
                    if (probe.getAirDensityTypeId() == 10) {
                        temperatureInUserUnits = UnitConverter.convert(STANDARD_TEMPERATURE_IN_F,
                                (byte) 4, unitCode, (byte) 2);
                        result[i] = new StringPrecisionPair(LABEL_STANDARD_TEMPERATURE);
                    } else {

                        temperatureInUserUnits = UnitConverter.convertFromCanonical(probe.getActualTemperatureFahrenheit(), unitCode, (byte) 2);
                        result[i] = new StringPrecisionPair(LABEL_TEMPERATURE_ENTERED);
                    }

                    result[i + 1] = new StringPrecisionPair(temperatureInUserUnits, MeasurementUtils.getPrecision(2, unitCode));
                    result[i + 2] = new StringPrecisionPair(MeasurementUtils.getMeasurementUnitFromCode(unitCode, context));
                }
            }
        }
        return result;
    }

    private boolean getIsReadingTypeTableInMetric(Probe probe) {
        // Checks types in the order 1, 10, 8, 9 and uses the first one the probe has. For types 1
        // and 10 unit code 1 means imperial, and for types 8 and 9 unit code 15 does. A probe with
        // none of them counts as imperial. The unit code comes from the first matching measurement
        // in any sample, whatever its probe.
        boolean isMetric = true;// consider it metric by default
        if (checkIfTestHasMeasurementsFromProbe(probe, 1)) {
            isMetric = (getUnitCodeForMeasurement(1) != 1);
        } else if (checkIfTestHasMeasurementsFromProbe(probe, 10)) {
            isMetric = (getUnitCodeForMeasurement(10) != 1);
        } else if (checkIfTestHasMeasurementsFromProbe(probe, 8)) {
            isMetric = (getUnitCodeForMeasurement(8) != 15);
        } else if (checkIfTestHasMeasurementsFromProbe(probe, 9)) {
            isMetric = (getUnitCodeForMeasurement(9) != 15);
        } else {
            isMetric = false;
        }
        return isMetric;
    }

    private StringPrecisionPair[] getReadingType() {
        // One slot per probe: the Standard label for air density type 10, the Actual label
        // otherwise, and a blank when the probe has no reading-type data.
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size()];

        for (int i = 0; i < probes.size(); i++) {
            Probe probe = probes.get(i);
            if (checkIfTestHasMeasurementsFromProbe(probe, 1, 10, 9) || (checkIfTestHasMeasurementsFromProbe(probe, 8) && !probe.getProbeModel().equals("AP800"))) {
                String label = probe.getAirDensityTypeId() == 10 ? LABEL_STANDARD : LABEL_ACTUAL;
                result[i] = new StringPrecisionPair(label);
            } else {
                result[i] = new StringPrecisionPair(EMPTY_STRING);
            }
        }
        return result;
    }

    private String[] getTipCalibrationDate() {
        String[] result = new String[probes.size()];
        for (int i = 0; i < probes.size(); i++) {
            // AP800 probes always show N/A here. Others show N/A too unless the stored date is
            // later than the control date.
            if (probes.get(i).getProbeModel().equals("AP800")) {
                result[i] = LABEL_NA;
            } else {
                Date date = new Date(probes.get(i).getProbeTipCalibrationDateMillis());
                Date controlDate = new Date();
                // The control date is the current moment with only its year replaced, so month,
                // day and time come from now.
                controlDate.setYear(CONTROL_YEAR);
                if (date.after(controlDate)) {
                    result[i] = DateFormat.format(FORMAT_EXCEL_DATETIME, date).toString();
                } else {
                    result[i] = LABEL_NA;
                }
            }
        }
        return result;
    }

    private String[] getHandleCalibrationDate() {

        String[] result = new String[probes.size()];
        for (int i = 0; i < probes.size(); i++) {
            // Every probe's handle date is formatted, with no N/A case.
            Date date = new Date(probes.get(i).getProbeHandleCalibrationDateMillis());
            result[i] = String.valueOf(DateFormat.format(FORMAT_EXCEL_DATETIME, date).toString());
        }
        return result;
    }

    private StringPrecisionPair[] getNumberOfPoints() {
        // Counts samples, across all samples rather than only the template, that contain at least
        // one measurement from the probe. The break stops a sample from being counted twice.
        // Example: 3 samples, with the probe present in two, give 2.
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size()];
        int i = 0;
        for (final Probe probe : probes) {
            int samplesForProbe = 0;
            for (final XmlData xmlData : samples) {
                for (final Measurement measurement : xmlData.getMeasurements()) {
                    if (measurement.getProbeId() == probe.getId()) {
                        samplesForProbe++;
                        break;
                    }
                }
            }
            result[i] = new StringPrecisionPair(samplesForProbe);
            i++;
        }
        return result;
    }

    private StringPrecisionPair[] getTimeConstant() {
        StringPrecisionPair[] result = new StringPrecisionPair[probes.size()];

        for (int i = 0; i < probes.size(); i++) {
            // Zero-padded to two digits, so 5 becomes "05". tryParseDouble still accepts that
            // text, so it is written as a number cell.
            result[i] = new StringPrecisionPair(String.format("%02d", probes.get(i).getTimeConstantSeconds()));
        }
        return result;
    }

    private String[] getProbeSerial() {
        String[] result = new String[probes.size()];

        for (int i = 0; i < probes.size(); i++) {
            // AP800 probes show N/A instead of a probe serial or model.
            if (probes.get(i).getProbeModel().equals("AP800")) {
                result[i] = LABEL_NA;
            } else {
                result[i] = probes.get(i).getProbeSerial();
            }
        }
        return result;
    }

    private String[] getProbeModel() {
        String[] result = new String[probes.size()];

        for (int i = 0; i < probes.size(); i++) {
            if (probes.get(i).getProbeModel().equals("AP800")) {
                result[i] = LABEL_NA;
            } else {
                result[i] = probes.get(i).getProbeModel();
            }
        }
        return result;
    }

    private String[] textToArray(String text) {
        // Repeats one value per probe, so a single test-wide value appears once in each probe
        // block.
        String[] result = new String[probes.size()];
        for (int i = 0; i < probes.size(); i++) {
            result[i] = text;
        }
        return result;
    }

    private String[] getProbeAlias() {
        String[] result = new String[probes.size()];
        for (int i = 0; i < probes.size(); i++) {
            result[i] = probes.get(i).getAlias();
        }
        return result;
    }

    private String[] getHandleSerial() {
        String[] result = new String[probes.size()];
        for (int i = 0; i < probes.size(); i++) {
            result[i] = probes.get(i).getHandleSerial();
        }
        return result;
    }

    private String[] getHandleModels() {
        String[] result = new String[probes.size()];
        for (int i = 0; i < probes.size(); i++) {
            result[i] = probes.get(i).getHandleModel();
        }
        return result;
    }

    /**
     * Subclass hooks called from build inside the open table, after the info rows. They write
     * through the same row helpers and stream.
     */
    @NonNull
    protected abstract void addDuctResultsTable() throws IOException;

    protected abstract void addMeasurementRows() throws IOException;

    @NonNull
    protected abstract void addStatisticsTable() throws IOException;

    protected boolean checkIfTestHasMeasurements(int... args) {
        // Looks only at templateSample and returns true as soon as any measurement's type is among
        // args. Callers must have set samples, because samples.size() is called before the
        // template check.
        boolean found = false;
        if (samples.size() != 0 && templateSample != null) {
            XmlData sample = templateSample;
            for (Measurement meas : sample.getMeasurements()) {
                for (int i = 0; i < args.length; i++) {
                    if (meas.getMeasurementType() == args[i]) {
                        return true;
                    }
                }
            }
        }
        return found;
    }

    protected boolean checkIfTestHasMeasurementsFromProbe(Probe probe, int... args) {
        // Same as checkIfTestHasMeasurements, but the matching measurement must also carry the
        // probe's id.
        boolean found = false;
        if (samples.size() != 0 && templateSample != null) {
            XmlData sample = templateSample;
            for (Measurement meas : sample.getMeasurements()) {
                for (int i = 0; i < args.length; i++) {
                    if (meas.getMeasurementType() == args[i] && meas.getProbeId() == probe.getId()) {
                        return true;
                    }
                }
            }
        }
        return found;
    }

    protected int getUnitCodeForMeasurement(int measurementType) {

        if (samples != null && samples.size() > 0) {
            for (final XmlData xmlData : samples) {
                for (final Measurement measurement : xmlData.getMeasurements()) {
                    if (measurement.getMeasurementType() == measurementType) {
                        return measurement.getUnitType();
                    }
                }
            }
        }
        return -1;
    }

    private String escapeString(String value) {
        // Null becomes empty text. Other values are trimmed and XML-escaped, so text like A&B is
        // written as A&amp;B.
        return value == null ? "" : StringEscapeUtils.escapeXml(value.trim());
    }

    private boolean getIsInImperial() {
        // Imperial when either type 8 or type 9 uses unit code 15. The duct methods decide their
        // own unit system by checking type 8 first and then type 9.
        return getUnitCodeForMeasurement(8) == 15 || getUnitCodeForMeasurement(9) == 15;
    }

    /**
     * Accepts plain decimal text, optionally signed and with an exponent. "NaN", "Infinity", hex
     * forms and a trailing d or f are rejected. Accepted text is written as a Number cell.
     */
    boolean tryParseDouble(String value) {
        boolean parsed = false;
        if (value != null) {
            try {
                Double.parseDouble(value);
                // parseDouble alone would accept "NaN", "Infinity", hex text and a trailing d or
                // f, so the regex narrows the result. "1.0E-5" and ".5" pass, while "12f" and
                // "00:05:00" fail.
                parsed = value.trim().matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
            } catch (NumberFormatException | NullPointerException e) {
                // not a number
            }
        }

        return parsed;
    }

    protected Probe getProbeById(int probeId) {
        // Returns the first probe with that id, or null if none matches.
        Probe probe;
        for (Probe prb : probes) {
            if (prb.getId() == probeId) {
                probe = prb;
                return probe;
            }
        }
        probe = null;
        return probe;
    }

    /**
     * Get message localizations from resources
     */
    private void localizeStrings() {
        // Row labels get a trailing colon through "%s:". Values and unit labels are used exactly
        // as the resources give them.
        LABEL_MODEL = String.format("%s:", context.getString(R.string.model));
        LABEL_HANDLE_MODEL_NUMBER = String.format("%s:", context.getString(R.string.handle_model_number));
        LABEL_HANDLE_SERIAL_NUMBER = String.format("%s:", context.getString(R.string.handle_serial_number));
        LABEL_PROBE_NAME = String.format("%s:", context.getString(R.string.probe_name));
        LABEL_PROBE_MODEL_NUMBER = String.format("%s:", context.getString(R.string.probe_model_number));
        LABEL_PROBE_SERIAL_NUMBER = String.format("%s:", context.getString(R.string.probe_serial_number));
        LABEL_TEST_ID = String.format("%s:", context.getString(R.string.test_id));
        LABEL_COMMENT = String.format("%s:", context.getString(R.string.comment));
        LABEL_START_DATE = String.format("%s:", context.getString(R.string.start_date));
        LABEL_START_TIME = String.format("%s:", context.getString(R.string.start_time));
        LABEL_DURATION_DD_HH_MM_SS = String.format("%s:", context.getString(R.string.duration_pattern));
        LABEL_LOG_INTERVAL_HH_MM_SS = String.format("%s:", context.getString(R.string.log_interval_pattern));
        LABEL_NUMBER_OF_POINTS = String.format("%s:", context.getString(R.string.number_of_points));
        LABEL_TIME_CONSTANT_SS = String.format("%s:", context.getString(R.string.time_constant_pattern));
        LABEL_HANDLE_CALIBRATION_DATE = String.format("%s:", context.getString(R.string.handle_calibration_date));
        LABEL_PROBE_CALIBRATION_DATE = String.format("%s:", context.getString(R.string.probe_calibration_date));
        LABEL_OFFSET = String.format("%s:", context.getString(R.string.offset));
        LABEL_CORRECTION_FACTOR = String.format("%s:", context.getString(R.string.correction_factor));
        LABEL_READING_TYPE = String.format("%s:", context.getString(R.string.reading_type));
        LABEL_AIR_PRO = context.getString(R.string.air_pro);
        LABEL_NA = context.getString(R.string.not_available_abbriviation);
        LABEL_PITOT_VELOCITY = context.getString(R.string.pitot_velocity);
        LABEL_PITOT_FLOW = context.getString(R.string.pitot_flow);
        LABEL_FLOW = context.getString(R.string.flow);
        LABEL_Y_SIZE = context.getString(R.string.y_size);
        LABEL_MM = context.getString(R.string.mm);
        LABEL_IN = context.getString(R.string.inch);
        LABEL_X_SIZE = context.getString(R.string.x_size);
        LABEL_DIAMETER = context.getString(R.string.diameter);
        LABEL_AREA = context.getString(R.string.area);
        LABEL_M_2 = context.getString(R.string.meters_squared);
        LABEL_FT_2 = context.getString(R.string.feet_squared);
        LABEL_RECT_DUCT = context.getString(R.string.rect_duct);
        LABEL_ROUND_DUCT = context.getString(R.string.round_duct);
        LABEL_STANDARD_PRESSURE = context.getString(R.string.standard_pressure);
        LABEL_STANDARD_TEMPERATURE = context.getString(R.string.standard_temperature);
        LABEL_TEMPERATURE_ENTERED = context.getString(R.string.temperature_entered);
        LABEL_STANDARD = context.getString(R.string.standard);
        LABEL_ACTUAL = context.getString(R.string.actual);
        LABEL_K_FACTOR_FLOW = context.getString(R.string.k_factor_flow);
        LABEL_TIME = context.getString(R.string.time);
        LABEL_DATE = context.getString(R.string.date);
        LABEL_COORDINATE_X = context.getString(R.string.coordinate_x);
        LABEL_COORDINATE_Y = context.getString(R.string.coordinate_y);
        LABEL_POINT_LOCATION = context.getString(R.string.point_location);
        LABEL_THICKNESS = context.getString(R.string.thickness);
        LABEL_D_1 = context.getString(R.string.diameter_1);
        LABEL_D_2 = context.getString(R.string.diameter_2);
        LABEL_D_3 = context.getString(R.string.diameter_3);
        LABEL_D_4 = context.getString(R.string.diameter_4);
        LABEL_PARTIAL = context.getString(R.string.partial);
        LABEL_COMPLETED = context.getString(R.string.completed);
        LABEL_DUCT_TRAVERSE_DATA_SET = context.getString(R.string.duct_traverse_data_set);
        LABEL_AVG_FLOW = context.getString(R.string.avg_flow_no_caps);
        LABEL_AVG_VELOCITY = context.getString(R.string.avg_velocity);
        LABEL_RESULTS = String.format("%s:", context.getString(R.string.results));
        LABEL_DUCT_AREA = context.getString(R.string.duct_area);
        LABEL_MEASUREMENTS = String.format("%s:", context.getString(R.string.measurements));
        LABEL_STATISTICS = String.format("%s:", context.getString(R.string.statistics));
        LABEL_AVG = String.format("%s:", context.getString(R.string.avg));
        LABEL_MIN = String.format("%s:", context.getString(R.string.min));
        LABEL_MAX = String.format("%s:", context.getString(R.string.max));
    }

    // Remove multiple measurements with same probeId and measurement type.
    private void removeRepeatingMeasurements(List<? extends XmlData> samples) {
        // For each probe in list order, keeps the first measurement of each type carrying that
        // probe's id. Measurements whose probe id matches no probe are dropped, and the result is
        // regrouped by probe order. Example with probes [p1, p2]: [(p1,8), (p2,8), (p1,8), (p1,2)]
        // becomes [(p1,8), (p1,2), (p2,8)].
        if (samples != null) {
            for (int i = 0; i < samples.size(); i++) {
                XmlData sample = samples.get(i);
                List<Measurement> filteredMeasurements = new ArrayList<>();
                if (probes != null) {
                    for (Probe probe : probes) {
                        List<Measurement> filteredMeasurementsForProbe = new ArrayList<>();
                        List<Integer> filteredMeasTypes = new ArrayList<>();
                        for (int measIndex = 0; measIndex < sample.getMeasurements().size(); measIndex++) {
                            Measurement measurement = sample.getMeasurements().get(measIndex);
                            if (!filteredMeasTypes.contains(measurement.getMeasurementType())) {
                                if (measurement.getProbeId() == probe.getId()) {
                                    filteredMeasTypes.add(measurement.getMeasurementType());
                                    filteredMeasurementsForProbe.add(measurement);
                                }
                            }
                        }
                        filteredMeasurements.addAll(filteredMeasurementsForProbe);
                    }
                }
                // Replaces the sample's list in place, so the caller's sample objects are changed.
                // When probes is null, the list set here is empty.
                sample.setMeasurements(filteredMeasurements);
            }
        }
    }

    /**
     * Cell text plus a decimal precision for getStyleForPrecision. The default of -1 selects the
     * s2 style.
     */
    protected class StringPrecisionPair {
        String text;
        int precision;

        public StringPrecisionPair(String text) {
            this.text = text;
            precision = -1;
        }

        public StringPrecisionPair(int text) {
            this.text = String.valueOf(text);
            precision = -1;
        }

        public StringPrecisionPair(String text, int precision) {
            this.text = text;
            this.precision = precision;
        }

        public StringPrecisionPair(float text, int precision) {
            this.text = String.valueOf(text);
            this.precision = precision;
        }

        public StringPrecisionPair(double text, int precision) {
            // String.valueOf gives Java's double text, so 12 becomes "12.0" and 0.00001 becomes
            // "1.0E-5". tryParseDouble accepts both, so both become number cells.
            this.text = String.valueOf(text);
            this.precision = precision;
        }
    }
}
