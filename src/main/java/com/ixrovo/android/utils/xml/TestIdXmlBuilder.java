/*
 * Writes a spreadsheet-style XML export for a logged test. It produces a statistics block of
 * per-column AVERAGE, MIN and MAX formulas, then header rows, then one row per sample. Columns are
 * grouped per probe in the order of probes, each group sized by probeMeasurementsCountMap and
 * followed by one empty separator cell. Every row helper walks that same order and consumes its
 * argument array with a running counter. Header texts and formula precisions come from
 * templateSample, while data rows come from each sample's measurements, padded to the fixed
 * per-probe count.
 */
package com.ixrovo.android.utils.xml;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;

import com.ixrovo.android.R;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.utils.MeasurementUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestIdXmlBuilder extends XmlBuilder {

    public TestIdXmlBuilder(Context context, File logFile) {
        super(context, logFile);
        // Sets the inherited flow-type label to the localized flow-type string with a colon
        // appended, so a resource text "X" becomes "X:".
        LABEL_FLOW_TYPE = String.format("%s:", context.getString(R.string.flow_type));
    }

    @Override
    @NonNull
    protected void addStatisticsTable() throws IOException {
        // A blank leading row separates the statistics block from anything already written above
        // it.
        addRow(EMPTY_STRING, 1, new String[0]);
        // The per-probe label row is written only when there are at least two probes; with one
        // probe the block starts directly at the statistics header.
        if (probes.size() > 1) {
            addMeasurementInfoRow(EMPTY_STRING, EMPTY_STRING, getProbeMeasurementLabel());
        }
        // Header texts come from templateSample, one per measurement, and are consumed in probe
        // order, so the template's measurements must be grouped by probe with counts matching
        // probeMeasurementsCountMap, or the columns shift.
        addStatisticsInfoRow(LABEL_STATISTICS, EMPTY_STRING, getMeasurementTypes());
        addStatisticsInfoRow(EMPTY_STRING, EMPTY_STRING, getMeasurementUnits());
        // The three formula rows use relative row offsets 6, 5 and 4. Each row sits one below the
        // previous, so all three ranges start at the same row, six rows below the average row, and
        // run 65000 rows down.
        addFormulaInfoRow(EMPTY_STRING, LABEL_AVG, getStatisticAverage());
        addFormulaInfoRow(EMPTY_STRING, LABEL_MIN, getStatisticMin());
        addFormulaInfoRow(EMPTY_STRING, LABEL_MAX, getStatisticMax());
    }

    private StringPrecisionPair[] getStatisticMax() {
        List<StringPrecisionPair> maximums = new ArrayList<>();
        for (Measurement measurement : templateSample.getMeasurements()) {
            // The formula text is identical for every column because C[0] refers to the cell's own
            // column; only the precision differs, taken from the matching template measurement.
            maximums.add(new StringPrecisionPair("=MAX(R[4]C[0]:R[65000]C[0])", 
                    MeasurementUtils.getPrecision(measurement.getMeasurementType(), measurement.getUnitType())));
        }
        StringPrecisionPair[] measurementsArray =  new StringPrecisionPair[maximums.size()];
        measurementsArray = maximums.toArray(measurementsArray);
        return measurementsArray;
    }

    private StringPrecisionPair[] getStatisticMin() {
        List<StringPrecisionPair> minimums = new ArrayList<>();
        for (Measurement measurement : templateSample.getMeasurements()) {
            minimums.add(new StringPrecisionPair("=MIN(R[5]C[0]:R[65000]C[0])", 
                    MeasurementUtils.getPrecision(measurement.getMeasurementType(), measurement.getUnitType())));
        }
        StringPrecisionPair[] measurementsArray =  new StringPrecisionPair[minimums.size()];
        measurementsArray = minimums.toArray(measurementsArray);
        return measurementsArray;
    }

    private StringPrecisionPair[] getStatisticAverage() {
        List<StringPrecisionPair> averages = new ArrayList<>();
        for (Measurement measurement : templateSample.getMeasurements()) {
            averages.add(new StringPrecisionPair("=AVERAGE(R[6]C[0]:R[65000]C[0])", 
                    MeasurementUtils.getPrecision(measurement.getMeasurementType(), measurement.getUnitType())));
        }
        StringPrecisionPair[] measurementsArray =  new StringPrecisionPair[averages.size()];
        measurementsArray = averages.toArray(measurementsArray);
        return measurementsArray;
    }

    @Override
    protected void addMeasurementRows() throws IOException {
        // A blank row comes first, then a type header and a unit header whose two label cells per
        // probe read measurements, then date and time.
        addRow(EMPTY_STRING, 1, new String[0]);
        addMeasurementInfoRow(LABEL_MEASUREMENTS, EMPTY_STRING, getMeasurementTypes());
        addMeasurementInfoRow(LABEL_DATE, LABEL_TIME, getMeasurementUnits());
        // Date.setYear takes years since 1900, so 115 moves this copy of the current moment into
        // 2015 while keeping its month, day and clock time.
        Date controlDate = new Date();
        // Samples timestamped before this point in 2015 are skipped
        controlDate.setYear(115);
        for (Object xmlSample : samples) {
            // Each element of samples is cast to SampleData, so any other element type throws
            // ClassCastException.
            SampleData sample = (SampleData) xmlSample;
            Date timestamp = new Date(sample.getTimestampMillis());
            // The timestamp is cloned so the date copy and the clock copy can be truncated
            // independently without altering timestamp.
            Date dateTimestamp = (Date)timestamp.clone();
            // Zeroing hours, minutes and seconds leaves only the calendar day for the date cell.
            dateTimestamp.setHours(0);
            dateTimestamp.setMinutes(0);
            dateTimestamp.setSeconds(0);
            Date clockTimestamp = (Date)timestamp.clone();
            // The calendar fields are reset so this copy carries the time of day, and the original
            // millis are passed alongside to formatWithMillis.
            clockTimestamp.setYear(0);
            clockTimestamp.setMonth(0);
            clockTimestamp.setDate(0);
            // The check is strict, so a sample stamped exactly at controlDate is also dropped.
            if (timestamp.after(controlDate)) {
                addMeasurementRow(DateFormat.format("yyyy-MM-ddTHH:mm:ss.sss", dateTimestamp)
                        .toString(),
                        formatWithMillis(clockTimestamp, sample.getTimestampMillis()),
                        getMeasurementValues(sample));
            }
        }
    }

    @Override
    @NonNull
    protected void addDuctResultsTable() throws IOException {
        // Not applicable for TestID
    }

    /** Adds a measurement row to the table: a date and time cell followed by the values of
     * each probe.
     *
     * @param args Values to be added
     * @throws IOException
     */
    private void addMeasurementRow(String dateString, String timeString, StringPrecisionPair[] args)
            throws IOException {
        // Each probe's group repeats the date and time cells before its values, so every group
        // carries its own timestamp columns.
        writeToFile(String.format("<Row ss:AutoFitHeight=\"0\" ss:Height=\"23.25\">"));
        int measurementsCounter = 0;
        for (Probe probe : probes) {
            int valuesCount = probeMeasurementsCountMap.get(probe);
            addDateCell(dateString);
            addTimeCell(timeString);
            for (int i = 0; i < valuesCount; i++) {
                // Empty padding entries go out as string cells, and real values become number
                // cells with their precision.
                if (args[measurementsCounter].text.equals(EMPTY_STRING)) {
                    addStringCell(args[measurementsCounter].text);
                } else {
                    addNumberCell(args[measurementsCounter].text, args[measurementsCounter].precision);
                }
                measurementsCounter++;
            }
            // One empty cell after each probe group matches the spacer written by every other row
            // type, which keeps the columns aligned across rows.
            addEmptyCells(1);
        }
        writeToFile("</Row>");
    }

    /** Adds a statistics row to the table: two label cells per probe (left empty for probes
     * without values) followed by string cells.
     *
     * @param args Texts to be added
     * @throws IOException
     */
    private void addStatisticsInfoRow(String labelText1, String labelText2,
                                         StringPrecisionPair[] args)
            throws IOException {
        writeToFile(String.format("<Row ss:AutoFitHeight=\"0\" ss:Height=\"23.25\">"));
        int measurementsCounter = 0;
        for (Probe probe : probes) {
            int valuesCount = probeMeasurementsCountMap.get(probe);
            // Probes with no values get blank labels, so labels appear only in groups that have
            // value columns.
            if (valuesCount > 0) {
                addStringCell(labelText1);
                addStringCell(labelText2);
            } else {
                addStringCell(EMPTY_STRING);
                addStringCell(EMPTY_STRING);
            }
            for (int i = 0; i < valuesCount; i++) {
                addStringCell(args[measurementsCounter].text);
                measurementsCounter++;
            }
            addEmptyCells(1);
        }
        writeToFile("</Row>");
    }

    /** Adds a measurement info row to the table: two label cells per probe followed by
     * string cells.
     *
     * @param args Texts to be added
     * @throws IOException
     */
    private void addMeasurementInfoRow(String labelText1, String labelText2,
                                         StringPrecisionPair[] args)
            throws IOException {
        writeToFile("<Row ss:AutoFitHeight=\"0\" ss:Height=\"23.25\">");
        int measurementsCounter = 0;
        for (Probe probe : probes) {
            int valuesCount = probeMeasurementsCountMap.get(probe);
            // Labels are written for every probe here, even one with zero values, unlike the
            // statistics and formula rows.
            addStringCell(labelText1);
            addStringCell(labelText2);
            for (int i = 0; i < valuesCount; i++) {
                addStringCell(args[measurementsCounter].text);
                measurementsCounter++;
            }
            addEmptyCells(1);
        }
        writeToFile("</Row>");
    }

    /** Adds a formula info row to the table: two label cells per probe (left empty for probes
     * without values) followed by formula cells.
     *
     * @param args Formulas to be added
     * @throws IOException
     */
    private void addFormulaInfoRow(String labelText1, String labelText2,
                                     StringPrecisionPair[] args)
            throws IOException {
        writeToFile("<Row ss:AutoFitHeight=\"0\" ss:Height=\"23.25\">");
        int measurementsCounter = 0;
        for (Probe probe : probes) {
            int valuesCount = probeMeasurementsCountMap.get(probe);
            if (valuesCount > 0) {
                addStringCell(labelText1);
                addStringCell(labelText2);
            } else {
                addStringCell(EMPTY_STRING);
                addStringCell(EMPTY_STRING);
            }
            for (int i = 0; i < valuesCount; i++) {
                // Formula cells carry the precision of the matching template measurement so
                // results display like the raw values.
                addFormulaCell(args[measurementsCounter].text, args[measurementsCounter].precision);
                measurementsCounter++;
            }
            addEmptyCells(1);
        }
        writeToFile("</Row>");
    }

    /**
     * Builds one row's values in probe order. For each probe it takes the first N of the sample's
     * measurements whose probe id matches, where N is the probe's count in
     * probeMeasurementsCountMap. Extras are ignored and shortfalls are padded, so the result
     * length equals the sum of counts. For example, with counts 2 and 1, and a sample holding a1,
     * a2 and a3 for the first probe and nothing for the second, the result is a1, a2 and an empty
     * entry.
     */
    private StringPrecisionPair[] getMeasurementValues(SampleData sample) {
        List<StringPrecisionPair> measurements = new ArrayList<>();
        for (Probe probe : probes) {
            int measurementCountForProbe = 0;
            int expectedMeasurementCountForProbe = probeMeasurementsCountMap.get(probe);
            for (Measurement measurement : sample.getMeasurements()) {
                if (measurement.getProbeId() == probe.getId()
                        && measurementCountForProbe < expectedMeasurementCountForProbe) {
                    StringPrecisionPair pair = new StringPrecisionPair(measurement.getValue(),
                            MeasurementUtils.getPrecision(measurement.getMeasurementType(),
                                    measurement.getUnitType()));
                    measurements.add(pair);
                    measurementCountForProbe++;
                }
            }
            // Pad missing values so every probe fills its expected number of columns
            for (int i = 0; i < expectedMeasurementCountForProbe-measurementCountForProbe; i++) {
                StringPrecisionPair pair = new StringPrecisionPair("");
                measurements.add(pair);
            }
        }
        StringPrecisionPair[] measurementsArray = new StringPrecisionPair[measurements.size()];
        measurementsArray = measurements.toArray(measurementsArray);
        return measurementsArray;
    }

    /**
     * Unit labels follow templateSample's measurement order and carry no precision, since the info
     * rows use only the text.
     */
    private StringPrecisionPair[] getMeasurementUnits() {
        StringPrecisionPair[] units =
                new StringPrecisionPair[templateSample.getMeasurements().size()];
        for (int i = 0; i < units.length; i++) {
            units[i] = new StringPrecisionPair(MeasurementUtils.getMeasurementUnitFromCode(
                    templateSample.getMeasurements().get(i).getUnitType(), context));
        }
        return units;
    }

    /**
     * Type labels follow template order. A probe id that getProbeById cannot resolve yields null,
     * and the type name is then looked up with an empty model.
     */
    private StringPrecisionPair[] getMeasurementTypes() {
        StringPrecisionPair[] meas = new StringPrecisionPair[templateSample.getMeasurements().size()];
        for (int i = 0; i < meas.length; i++) {
            int measurementType =
                    templateSample.getMeasurements().get(i).getMeasurementType();
            Probe probe =
                    getProbeById(templateSample.getMeasurements().get(i).getProbeId());
            // Measurement type 8 from a probe whose model equals the literal compared here gets
            // the K-factor flow label instead of the generic type name.
            if (measurementType == 8 &&
                    probe != null && probe.getProbeModel().equals("AP800")) {
                meas[i] = new StringPrecisionPair(LABEL_K_FACTOR_FLOW);
            } else {
                meas[i] = new StringPrecisionPair(
                        MeasurementUtils.getMeasurementTypeName(measurementType,
                                context,
                                probe != null ? probe.getProbeModel() : EMPTY_STRING));
            }
        }
        return meas;
    }
}
