/*
 * Writes a duct traverse test as spreadsheet XML rows. It fills the table hooks of XmlBuilder
 * using duct settings supplied through chained setters. The measurement table has a header row of
 * column names and a row of units, then one row per sample: date, time, X or diameter label, Y,
 * thickness, and the values for each probe, with blanks padding missing readings. A results table
 * follows with duct area, average velocity, average flow and whether the test was complete. The
 * statistics table is left empty.
 */
package com.ixrovo.android.utils.xml;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;

import com.ixrovo.android.R;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.utils.DimensionUnitsUtils;
import com.ixrovo.android.utils.MeasurementUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DuctXmlBuilder extends XmlBuilder {

    private double thicknessInUserUnit;
    private int ductType;
    private int ductOrientation;
    private double ductArea;
    private double averageFlow;
    private double averageVelocity;
    private boolean isIncompleteTest;

    public DuctXmlBuilder(Context context, File logFile) {
        super(context, logFile);
        // Replaces the base flow-type label with the duct-type text and a trailing colon.
        LABEL_FLOW_TYPE = context.getString(R.string.duct_type) + ":";
    }

    public DuctXmlBuilder ductType(int ductType) {
        this.ductType = ductType;
        return this;
    }

    public DuctXmlBuilder thickness(double thickness) {
        this.thicknessInUserUnit = thickness;
        return this;
    }

    public DuctXmlBuilder ductOrientation(int ductOrientation) {
        this.ductOrientation = ductOrientation;
        return this;
    }

    public DuctXmlBuilder ductArea(double ductArea) {
        this.ductArea = ductArea;
        return this;
    }

    public DuctXmlBuilder averageFlow(double averageFlow) {
        this.averageFlow = averageFlow;
        return this;
    }

    public DuctXmlBuilder averageVelocity(double averageVelocity) {
        this.averageVelocity = averageVelocity;
        return this;
    }

    public DuctXmlBuilder isIncomplete(boolean isIncompleteTest) {
        this.isIncompleteTest = isIncompleteTest;
        return this;
    }

    @Override
    protected void addMeasurementRows() throws IOException {
        addRow(EMPTY_STRING, 1);
        addRow(LABEL_MEASUREMENTS, EMPTY_STRING, getMeasurementTypes());
        addRow(LABEL_DATE, LABEL_TIME, getMeasurementUnits());

        // Date.setYear offsets from 1900, so the cutoff keeps today's day and time in a fixed
        // year. Samples at or before it, such as an unset timestamp of 0, write no row.
        Date controlDate = new Date();
        controlDate.setYear(115);
        for (XmlData xmlData : samples) {
            DuctData data = (DuctData) xmlData;
            Date timestamp = new Date(data.getTimestampMillis());
            if (timestamp.after(controlDate)) {
                String date = formatWithMillis(timestamp, data.getTimestampMillis());
                String time = formatWithMillis(timestamp, data.getTimestampMillis());
                addDuctMeasurementRow(date, time, data.getPointLocationX(), data.getPointLocationY(),
                        thicknessInUserUnit, getDuctMeasurementValues(data));
            }
        }
    }

    @NonNull
    @Override
    protected void addDuctResultsTable() throws IOException {
        addRow(EMPTY_STRING, 1);
        addRow(LABEL_RESULTS, LABEL_DUCT_AREA, getDuctSummary());

        // When the unit code for one measurement type gives no unit name, a second type's unit
        // code is used instead; precision is then looked up with that fallback code.
        int flowUnitCode = getUnitCodeForMeasurement(8);
        int velocityUnitCode = getUnitCodeForMeasurement(1);
        String flowUnit = MeasurementUtils.getMeasurementUnitFromCode(flowUnitCode, context);
        String velocityUnit = MeasurementUtils.getMeasurementUnitFromCode(velocityUnitCode, context);
        if(flowUnit == null) {
            flowUnitCode = getUnitCodeForMeasurement(9);
            flowUnit = MeasurementUtils.getMeasurementUnitFromCode(flowUnitCode, context);
        }
        if(velocityUnit == null) {
            velocityUnitCode = getUnitCodeForMeasurement(10);
            velocityUnit = MeasurementUtils.getMeasurementUnitFromCode(velocityUnitCode, context);
        }

        addRow(new StringPrecisionPair(EMPTY_STRING), new StringPrecisionPair(LABEL_AVG_VELOCITY),
                new StringPrecisionPair(averageVelocity, MeasurementUtils.getPrecision(1, velocityUnitCode)),
                new StringPrecisionPair(velocityUnit));

        addRow(new StringPrecisionPair(EMPTY_STRING), new StringPrecisionPair(LABEL_AVG_FLOW),
                new StringPrecisionPair(averageFlow, MeasurementUtils.getPrecision(8, flowUnitCode)),
                new StringPrecisionPair(flowUnit));

        addRow(new StringPrecisionPair(EMPTY_STRING), new StringPrecisionPair(LABEL_DUCT_TRAVERSE_DATA_SET),
                new StringPrecisionPair(isIncompleteTest ? LABEL_PARTIAL : LABEL_COMPLETED));
    }

    @NonNull
    @Override
    protected void addStatisticsTable() throws IOException {}

    private void addDuctMeasurementRow(String // Make a row for the point duct measurement
                               rowLabel, String secondLabel, double pointLocationX, double pointLocationY, double thicknessInUserUnit, StringPrecisionPair[] columns) throws IOException {
        writeToFile("<Row ss:AutoFitHeight=\"0\" ss:Height=\"23.25\">");
        addDateCell(rowLabel);
        addTimeCell(secondLabel);
        // With ductType 2, X is rounded to the nearest integer and mapped to one of four D labels,
        // so 1.4 gives LABEL_D_2. Values outside 0–3 write no cell, which leaves that row one cell
        // short.
        if (ductType == 2) {
            switch ((int) Math.round(pointLocationX)) {
                case 0:
                    addStringCell(LABEL_D_1);
                    break;
                case 1:
                    addStringCell(LABEL_D_2);
                    break;
                case 2:
                    addStringCell(LABEL_D_3);
                    break;
                case 3:
                    addStringCell(LABEL_D_4);
                    break;
                default:
                    break;
            }
        } else {
            // The positions and the thickness are treated as inches. Metric output converts them
            // to millimetres and writes them with 0 decimals; imperial output keeps inches with 2
            // decimals.
            addNumberCell(String.valueOf(!isInImperialUnits ? DimensionUnitsUtils.inchesToMms(pointLocationX) : pointLocationX), isInImperialUnits ? 2 : 0);
        }
        addNumberCell(String.valueOf(!isInImperialUnits ? DimensionUnitsUtils.inchesToMms(pointLocationY) : pointLocationY), isInImperialUnits ? 2 : 0);
        addNumberCell(String.valueOf(!isInImperialUnits ? DimensionUnitsUtils.inchesToMms(thicknessInUserUnit) : thicknessInUserUnit), isInImperialUnits ? 2 : 0);
        for (int i = 0; i < columns.length; i++) {
            // Blank padding entries become string cells, so empty numeric cells are never written.
            if (columns[i].text.equals(EMPTY_STRING)) {
                addStringCell(columns[i].text);
            } else {
                addNumberCell(columns[i].text, columns[i].precision);
            }
        }
        writeToFile("</Row>");
    }

    /**
     * Groups the values by probe in the order of probes, not in the order they were recorded. Each
     * probe needs an entry in probeMeasurementsCountMap, and any shortfall against that count is
     * padded with blanks so later columns stay aligned.
     */
    private StringPrecisionPair[] getDuctMeasurementValues(DuctData data) {
        List<StringPrecisionPair> measurements = new ArrayList<>();
        for (Probe probe : probes) {
            int measurementCountForProbe = 0;
            for (Measurement measurement : data.getMeasurements()) {
                if (measurement.getProbeId() == probe.getId()) {
                    StringPrecisionPair pair = new StringPrecisionPair(measurement.getValue(), MeasurementUtils.getPrecision(measurement.getMeasurementType(), measurement.getUnitType()));
                    measurements.add(pair);
                    measurementCountForProbe++;
                }
            }
            int expectedMeasurementCountForProbe = probeMeasurementsCountMap.get(probe);
            // When a probe has as many readings as expected, or more, the loop runs zero times and
            // adds no padding.
            for (int i = 0; i < expectedMeasurementCountForProbe - measurementCountForProbe; i++) {
                StringPrecisionPair pair = new StringPrecisionPair("");
                measurements.add(pair);
            }
        }
        StringPrecisionPair[] measurementsArray = new StringPrecisionPair[measurements.size()];
        StringPrecisionPair[] measurementsResult = measurements.toArray(measurementsArray);
        return measurementsResult;
    }

    private StringPrecisionPair[] getMeasurementUnits() {
        // The first three columns hold the X/diameter, Y and thickness units, so a template with 4
        // measurements gives 7 columns.
        StringPrecisionPair[] units = new StringPrecisionPair[templateSample.getMeasurements().size() + 3];
        if (isInImperialUnits) {
            units[0] = new StringPrecisionPair(LABEL_IN);
            units[1] = new StringPrecisionPair(LABEL_IN);
            units[2] = new StringPrecisionPair(LABEL_IN);
        } else {
            units[0] = new StringPrecisionPair(LABEL_MM);
            units[1] = new StringPrecisionPair(LABEL_MM);
            units[2] = new StringPrecisionPair(LABEL_MM);
        }
        for (int i = 3, measurementCounter = 0; i < units.length; i++, measurementCounter++) {
            units[i] = new StringPrecisionPair(MeasurementUtils.getMeasurementUnitFromCode(templateSample.getMeasurements().get(measurementCounter).getUnitType(), context));
        }
        return units;
    }

    private StringPrecisionPair[] getMeasurementTypes() {
        StringPrecisionPair[] result = new StringPrecisionPair[templateSample.getMeasurements().size() + 3];
        if (ductType == 1) {
            result[0] = new StringPrecisionPair(LABEL_COORDINATE_X);
            result[1] = new StringPrecisionPair(LABEL_COORDINATE_Y);
        } else {
            result[0] = new StringPrecisionPair(LABEL_DIAMETER);
            result[1] = new StringPrecisionPair(LABEL_POINT_LOCATION);
        }
        result[2] = new StringPrecisionPair(LABEL_THICKNESS);
        for (int i = 3, measurementCounter = 0; i < result.length; i++, measurementCounter++) {
            int measurementType = templateSample.getMeasurements().get(measurementCounter).getMeasurementType();
            Probe probe = getProbeById(templateSample.getMeasurements().get(measurementCounter).getProbeId());
            // For type 8 measurements from one particular probe model, the K-factor flow label
            // replaces the usual type name.
            if (measurementType == 8 && probe != null && probe.getProbeModel().equals("AP800")) {
                result[i] = new StringPrecisionPair(LABEL_K_FACTOR_FLOW);
            } else {
                // A measurement whose probe is not found is named with an empty model string.
                result[i] = new StringPrecisionPair(MeasurementUtils.getMeasurementTypeName(measurementType, context, probe != null ? probe.getProbeModel() : ""));
            }
        }
        return result;
    }

    private StringPrecisionPair[] getDuctSummary() {
        StringPrecisionPair[] result = new StringPrecisionPair[2];
        // The area is taken as square inches and always converted to square feet first, then to
        // square metres for metric output. For example, 144 in² becomes 1 ft², or about 0.0929 m².
        double areaInSquareFeet = DimensionUnitsUtils.squareInchesToFeet(ductArea);
        if (!isInImperialUnits) {
            areaInSquareFeet = DimensionUnitsUtils.squareFeetToMeters(areaInSquareFeet);
        }
        // Metric areas get one more decimal place (5) than imperial ones (4).
        result[0] = new StringPrecisionPair(areaInSquareFeet, isInImperialUnits ? 4 : 5);
        result[1] = new StringPrecisionPair(isInImperialUnits ? LABEL_FT_2 : LABEL_M_2);
        return result;
    }

}
