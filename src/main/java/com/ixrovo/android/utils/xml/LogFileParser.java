/*
 * Reads an XML spreadsheet export from an input stream on a background task and turns it into a
 * stored test, a probe and its samples and measurements. A test and a probe are inserted first, so
 * every later sample and measurement has IDs to refer to. The text of each Row's Data cells is
 * collected and passed to processRow, which routes the row by a label in its first cell. Label
 * handlers set fields on the in-memory probe and test, build column-to-type and column-to-unit
 * maps, or insert samples. Offset and correction rows look back at the one or two rows before
 * them. On success the test and probe are written back and onSuccess is posted through the
 * Handler; on cancel or any failure the rows created so far are deleted and onError is posted.
 */
package com.ixrovo.android.utils.xml;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.UnitConverter;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance handles one import at a time: all parse state is kept in fields that parseAndInsert
 * and startTest overwrite, and nothing runs two parses in parallel.
 */
public class LogFileParser {

	private static final String TAG = "LogFileParser";
	/**
	 * Element names are matched ignoring case. Row brackets a spreadsheet row, Data holds one
	 * cell's text, and NamedCell can swap the cell just read for the NamedCell's first attribute.
	 */
	private static final String TAG_CELL_CONTENT = "Data";
	private static final String TAG_NAMED_CELL = "NamedCell";
	private static final String TAG_ROW = "Row";
	// debug logging is off for "final" build types
	private static final boolean DEBUG_PARSER = !"finalUser"
		.contains("final");
	/**
	 * Codes passed to ParserListener.onError. Parser, I/O and unexpected exceptions all report
	 * ERROR_PARSER; a cancel seen in the read loop reports ERROR_CANCELLED.
	 */
	public static final int ERROR_PARSER = 1;
	public static final int ERROR_CANCELLED = 2;
	/**
	 * The same pattern parses sample dates, sample times, start date and time, and calibration
	 * dates, so each of those cells must hold a full date-time with milliseconds to parse at all.
	 */
	private static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	private Handler handler;
	/**
	 * Written by cancel from the caller's thread and read in the background loop, hence volatile.
	 * Nothing resets it, so once set, any later parse on this instance stops at its first event.
	 */
	private volatile boolean isCancelled;
	private InputStream data;
	private ParserListener listener;
	/**
	 * Set right after the L_DL_MEASUREMENTS row so that the next row is read as that header's unit
	 * row.
	 */
	private boolean isNextMeasurementUnits;
	/**
	 * Copies of the last two non-empty rows, kept by processRow for handleOffset and
	 * handleCorrectionFactor, which read the type and unit headers above the current row.
	 */
	private ArrayList<String> previousRow;
	private SimpleDateFormat dateTimeFormat;
	/**
	 * Keyed by spreadsheet column index (from 2 up). handleMeasurementTypes writes the type map
	 * and handleMeasurementUnits the unit map. handleSamples stores values only for columns
	 * present in the type map.
	 */
	private HashMap<Integer, Integer> columnToMeasurementType = new HashMap();
	private HashMap<Integer, Integer> columnToMeasurementUnit = new HashMap();

	/**
	 * Created in startTest; they stay null until then, which is why deleteTest checks test and
	 * probe before touching them.
	 */
	private TestDatabaseAdapter testDatabaseAdapter;
	private ProbeDatabaseAdapter probeDatabaseAdapter;
	private SampleDatabaseAdapter sampleDatabaseAdapter;
	private MeasurementDatabaseAdapter measurementDatabaseAdapter;
	private Test test;
	private Probe probe;
	private Context context;
	private int userId;
	/**
	 * Raw cell text from the start date and time rows, kept until finishAndWriteTest combines
	 * them; null if the file has no such row.
	 */
	private String startTime;
	private String startDate;
	private ArrayList<String> previousPreviousRow;

	public LogFileParser(Context context, int userId) {
		this.context = context;
		this.userId = userId;
	}

	/**
	 * The Handler is created on the calling thread, so onSuccess and onError are later posted back
	 * to that thread, which must have a Looper.
	 */
	public void parseAndInsert(InputStream data, ParserListener listener) {
		handler = new Handler();
		this.data = data;
		this.listener = listener;
		new AutoAsyncTask(true) {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					parseInternal();
				} catch (Throwable e) {
					Crashlytics.logException(e);
					if (DEBUG_PARSER) {
						Log.e(TAG, "Unexpected exception", e);
					}
					notifyError(ERROR_PARSER);
				}
				return null;
			}
		};
	}

	public void cancel() {
		isCancelled = true;
	}

	/**
	 * Runs in the background. startTest must run before any row is processed because every handler
	 * dereferences test or probe. Rows are processed only at a Row end tag, with the text of their
	 * Data cells in document order.
	 */
	private void parseInternal() {
		XmlPullParser parser;
		try {
			parser =
				XmlPullParserFactory.newInstance().newPullParser();
		} catch (XmlPullParserException e) {
			if (DEBUG_PARSER) {
				Log.e(TAG, "Can't create parser", e);
			}
			notifyError(ERROR_PARSER);
			return;
		}
		try {
			parser.setInput(data, "UTF-8");
			ArrayList<String> currentRow;
			// Starting both flags as true means text before the first Row or Data still counts,
			// but it lands in currentText, which the next Data start tag resets.
			boolean insideRow = true;
			boolean insideCell = true;
			currentRow = new ArrayList<>();
			String currentText = "";
			startTest();
			int eventType;
			do {
				// Checked once per pull event, so a cancel takes effect at the next event rather
				// than at the next row, and the partial test is deleted.
				if (isCancelled) {
					notifyError(ERROR_CANCELLED);
					return;
				}
				parser.next();
				eventType = parser.getEventType();
				switch (eventType) {
					case XmlPullParser.START_TAG: {
						String tag = parser.getName();
						if (DEBUG_PARSER) {
							Log.d(TAG, "Start tag: " + tag);
						}
						if (tag.equalsIgnoreCase(TAG_ROW)) {
							insideRow = true;
							currentRow.clear();
						}
						else if (tag.equalsIgnoreCase(TAG_CELL_CONTENT)) {
							insideCell = true;
							currentText = "";
						}
						else if (tag.equalsIgnoreCase(TAG_NAMED_CELL)) {
							if (DEBUG_PARSER) {
								Log.d(TAG, "Removing from array: "
									+ currentRow
									.get(currentRow.size() - 1));
								Log.d(TAG, "Adding to array: "
									+ parser.getAttributeValue(0));
							}

							// replace the last cell with the named cell's
							// first attribute, unless the cell text holds a zero time
							if (!currentText.contains("00:00.000")) {
								// SpreadsheetML places NamedCell after the cell's Data, so the
								// last list entry is that cell's text. This step assumes the row
								// already holds at least one cell.
								currentRow
									.remove(currentRow.size() - 1);
								currentRow.add(
									parser.getAttributeValue(0));
							}
						}
						break;
					}
					case XmlPullParser.TEXT: {
						String text = parser.getText();
						if (DEBUG_PARSER) {
							Log.d(TAG, "Text: " + text);
						}
						// insideCell turns false at each Data end, so whitespace between cells is
						// not appended to the cell text.
						if (insideRow && insideCell) {
							currentText += text;
						}
						break;
					}
					case XmlPullParser.END_TAG: {
						String tag = parser.getName();
						if (DEBUG_PARSER) {
							Log.d(TAG, "End tag: " + tag);
						}
						if (tag.equalsIgnoreCase(TAG_ROW)) {
							// currentRow is one list reused across rows, so processRow keeps
							// copies rather than references. Clearing here gives the next row an
							// empty list.
							processRow(currentRow);
							insideRow = false;
							currentRow.clear();
						}
						else if (tag.equalsIgnoreCase(TAG_CELL_CONTENT)) {
							currentRow.add(currentText);
							insideCell = false;
						}
						break;
					}
					default: {
						break;
					}
				}
			} while (eventType != XmlPullParser.END_DOCUMENT);
			// Non-empty only if the document ended before a Row end tag, since each Row end clears
			// the list.
			if (currentRow.size() > 0) {
				processRow(currentRow);
			}
		} catch (XmlPullParserException e) {
			if (DEBUG_PARSER) {
				Log.e(TAG, "Can't initialize parser", e);
			}
			notifyError(ERROR_PARSER);
			return;
		} catch (IOException e) {
			if (DEBUG_PARSER) {
				Log.e(TAG, "Can't read file", e);
			}
			notifyError(ERROR_PARSER);
			return;
		}
		// Reached only after END_DOCUMENT without an exception or cancel; each error path above
		// returns before this.
		finishAndWriteTest();
		notifySuccess();
	}

	/**
	 * deleteTest runs on the background thread before the callback is posted, so the listener sees
	 * the stored data already removed.
	 */
	private void notifyError(final int errorCode) {
		deleteTest();
		handler.post(new Runnable() {

			public void run() {
				listener.onError(errorCode);
			}
		});
	}

	/**
	 * Measurements are deleted per sample before the samples themselves, and then the test. If
	 * failure came before startTest, test and probe are null and nothing is deleted.
	 */
	private void deleteTest() {
		if (probe != null) {
			probeDatabaseAdapter.delete(probe.getId());
		}
		if (test != null) {
			List<Sample> samples =
				sampleDatabaseAdapter.findByTestId(test.getId());
			for (Sample sample : samples) {
				measurementDatabaseAdapter
					.deleteBySampleId(sample.getId());
			}
			sampleDatabaseAdapter.deleteByTestId(test.getId());
			testDatabaseAdapter.delete(test.getId());
		}
	}

	private void notifySuccess() {
		handler.post(new Runnable() {

			public void run() {
				listener.onSuccess(test);
			}
		});
	}

	/**
	 * Rows are routed by substring match on the first cell, first match wins. A row after
	 * L_DL_MEASUREMENTS is read as units only if its first cell matched none of the labels checked
	 * before it. Any row with an unmatched non-blank first cell is tried as a sample.
	 */
	private void processRow(ArrayList<String> currentRow) {
		if (currentRow.size() == 0) {
			if (DEBUG_PARSER) {
				Log.d(TAG, "Empty row, skipping.");
			}
		}
		else {
			final String firstCellValue = currentRow.get(0);
			if (firstCellValue.contains("L_DL_MODEL")) {
				handleModel(currentRow);

			}
			else if (firstCellValue.contains("L_DL_HANDLE_MN")) {
				handleModelNumberHandle(currentRow);

			}
			else if (firstCellValue.contains("L_DL_HANDLE_SN")) {
				handleSerialNumberHandle(currentRow);

			}
			else if (firstCellValue.contains("L_DL_ALIAS")) {
				handleProbeName(currentRow);

			}
			else if (firstCellValue.contains("L_DL_PROBE_MN")) {
				handleProbeModelNumber(currentRow);

			}
			else if (firstCellValue.contains("L_DL_PROBE_SN")) {
				handleProbeSerialNumber(currentRow);
			}
			else if (firstCellValue.contains("L_DL_TEST_ID")) {
				handleTestId(currentRow);
			}
			else if (firstCellValue.contains("L_DL_COMMENT")) {
				handleComment(currentRow);
			}
			else if (firstCellValue.contains("L_DL_START_DT")) {
				handleStartDate(currentRow);
			}
			else if (firstCellValue.contains("L_DL_START_TIME")) {
				handleStartTime(currentRow);
			}
			else if (firstCellValue.contains("L_DL_DURATION")) {
				handleDuration(currentRow);
			}
			else if (firstCellValue.contains("L_DL_INTERVAL")) {
				handleLogInterval(currentRow);
			}
			else if (firstCellValue.contains("L_DL_NUM_PTS")) {
				handleNumberOfPoints(currentRow);
			}
			else if (firstCellValue.contains("L_DL_TIME_CONST")) {
				handleTimeConstant(currentRow);
			}
			else if (firstCellValue.contains("L_DL_HANDLE_CAL_DT")) {
				handleProbeHandleCalibrationDate(currentRow);
			}
			else if (firstCellValue.contains("L_DL_PROBE_CAL_DT")) {
				handleProbeTipCalibrationDate(currentRow);
			}
			else if (firstCellValue.contains("L_DL_MEASUREMENTS")) {
				handleMeasurementTypes(currentRow);
				isNextMeasurementUnits = true;
			}
			else if (isNextMeasurementUnits) {
				handleMeasurementUnits(currentRow);
				isNextMeasurementUnits = false;
			}
			else if (firstCellValue.contains("L_DL_READING_TYPE")) {
				handleDensityTypeHeader(currentRow);
			}
			else if (firstCellValue.contains("L_DL_FLOW_TYPE")) {
				handleFlowTypeHeader(currentRow);
			}
			else if (firstCellValue.trim().length() == 0) {
				handleEmptyFirstColumn(currentRow);
			}
			else if (firstCellValue.contains("L_DL_CORRECTION")) {
				handleCorrectionFactor(currentRow);
			}
			else if (firstCellValue.contains("L_DL_OFFSET")) {
				handleOffset(currentRow);
			}
			else {
				detectSamples(currentRow);
			}

			// Empty rows skip this block, so the history holds only non-empty rows.
			if (previousRow != null) {
				previousPreviousRow = new ArrayList<>();
				for (String s : previousRow) {
					previousPreviousRow.add(s);
				}
			}

			if (currentRow != null) {
				previousRow = new ArrayList<>();
				for (String s : currentRow) {
					previousRow.add(s);
				}
			}
		}
	}

	/**
	 * Reads types from the row two above and units from the row just above. At each step, one
	 * empty cell in either header moves its index forward. Example: types ["", "L_DM_TEMP",
	 * "L_DM_BP"], units ["", "F", "inH2O"], values ["L_DL_OFFSET", "1.5", "0.2"]. For i=1 both
	 * indices skip the blank at 0 and read TEMP/F; after the increment, i=2 reads BP/inH2O.
	 */
	private void handleOffset(ArrayList<String> currentRow) {
		int unitPlace = 0;
		int typePlace = 0;

		for (int i = 1; i < currentRow.size(); i++) {
			final String valueAsText = currentRow.get(i);

			if (previousRow.get(unitPlace).equals("")) unitPlace++;
			if (previousRow.get(typePlace).equals("")) typePlace++;

			final String realMeasuredUnit = previousRow.get(unitPlace);
			final String realMeasuredType  =
				previousPreviousRow.get(typePlace);

			double value;
			try {
				value = Double.parseDouble(valueAsText);
			} catch (Exception e) {
				Log.e(TAG, "Couldn't parse value.", e);
				continue;
			}
			// The type row is searched with contains, so any header cell holding the label text
			// matches. Temperature units go through getMeasurementUnit as type 2, so any unit text
			// containing F yields code 4.
			if (realMeasuredType.contains("L_DM_TEMP")) {
				byte unit = (byte) getMeasurementUnit(
					realMeasuredUnit,
					2);
				double convertedValue =
					UnitConverter.convertTemperatureOffsetToCanonical(
						value,
						unit);
				probe.setTemperatureOffsetFahrenheit(convertedValue);
			}
			else if (realMeasuredType.contains("L_DM_BP")) {
				// The source unit comes from getPressureUnit via type 5. The target 6 is the code
				// getPressureUnit gives for inH text, matching the inches-of-water setter.
				byte unit = (byte) getMeasurementUnit(
					realMeasuredUnit,
					5);
				double convertedValue = UnitConverter.convert(
					value,
					unit,
					(byte) 6,
					(byte) 5
					);
				probe.setBarPressureOffsetInH2O(convertedValue);
			}
			else if (realMeasuredType.contains("L_DM_RH")) {
				// Relative humidity is stored as read, with no unit lookup.
				probe.setRelativeHumidityOffsetPercentage(value);
			}
			else {
				Log.e(TAG, "Offset type not recognized: " + formatRow(
					previousPreviousRow));
			}
			unitPlace++;
			typePlace++;
 		}
	}

	/**
	 * Unlike handleOffset, types are read from the row just above at the same column index, with
	 * no skipping of blank cells. A factor whose row is missing keeps the default of 1 set in
	 * startTest.
	 */
	private void handleCorrectionFactor(ArrayList<String> currentRow) {
		for (int i = 1; i < currentRow.size(); i++) {
			final String valueAsText = currentRow.get(i);
			final String realMeasuredType = previousRow.get(i);
			float value;
			try {
				value = Float.parseFloat(valueAsText);
			} catch (Exception e) {
				Log.e(TAG, "Couldn't parse value.", e);
				continue;
			}
			if (realMeasuredType.contains("L_DM_PVEL")) {
				probe.setPitotVelocityCorrection(value);
			}
			else if (realMeasuredType.contains("L_DM_PFLOW")) {
				probe.setPitotFlowCorrection(value);
			}
			else if (realMeasuredType.contains("L_DM_FLOW")) {
				probe.setFlowCorrection(value);
			}
			else {
				Log.e(TAG, "Unrecognized correction factory unit: " +
					formatRow(currentRow));
			}
		}

	}

	/**
	 * Duct type 1 is rectangular and 0 round. Any other label gives type 2 and takes an area value
	 * and unit from cells 2 and 3.
	 */
	private void handleFlowTypeHeader(ArrayList<String> currentRow) {
		if (currentRow.size() < 2) {
			Log.e(TAG,
				"Flow type header had less than 2 columns, aborting. " +
					formatRow(
						currentRow));
			return;
		}
		String firstTerm = currentRow.get(1);
		if (firstTerm.contains("L_DL_RECT_DUCT")) {
			probe.setDuctType(1);
		}
		else if (firstTerm.contains("L_DL_ROUND_DUCT")) {
			probe.setDuctType(0);
		}
		else {
			probe.setDuctType(2);
			if (currentRow.size() < 4) {
				Log.e(TAG, "Flow area or unit is missing. " +
					formatRow(currentRow));
				return;
			}
			final String areaAsString = currentRow.get(2);
			final String unitAsString = currentRow.get(3);
			double area;
			try {
				area = Double.parseDouble(areaAsString);
			} catch (Exception e) {
				Log.e(TAG, "Could not parse area. " + formatRow(
					currentRow));
				return;
			}
			byte unit = getAreaUnit(unitAsString);
			// The source unit comes from getAreaUnit. The target 2 is the code getAreaUnit returns
			// for in text.
			double areaToInches = UnitConverter.convert(
				area,
				unit,
				(byte) 2,
				(byte) 102
			);
			probe.setDuctAreaSquareInches(areaToInches);
		}
	}

	/**
	 * Unit text is matched by substring in order in, ft, mm; anything else, including empty text,
	 * gives 1.
	 */
	private byte getAreaUnit(String unitAsString) {
		if (unitAsString.contains("in")) {
			return (byte) 2;
		}
		else if (unitAsString.contains("ft")) {
			return (byte) 3;
		}
		else if (unitAsString.contains("mm")) {
			return (byte) 0;
		}
		else {
			return (byte) 1;
		}
	}

	/**
	 * Dispatches on the second cell. Actual temperature reads value and unit from cells 2 and 3;
	 * duct sizes are handled by parseSize.
	 */
	private void handleEmptyFirstColumn(ArrayList<String> currentRow) {
		if (currentRow.size() < 2) {
			Log.w(TAG, "Empty first and second column detected, skipping row.");
			return;
		}

		String secondColumn = currentRow.get(1);

		if (secondColumn.contains("L_DL_USER_TEMP")) {
			//actual temperature
			double value;
			try {
				value = Float.parseFloat(currentRow.get(2));
			} catch (Exception e) {
				Log.e(
					TAG,
					"Couldn't parse standard/actual temperature",
					e);
				return;
			}
			// Same F test as temperature columns in getMeasurementUnit. The value is converted to
			// code 4, the code F text gives, before being stored as Fahrenheit.
			byte unit = currentRow.get(3).contains("F") ? (byte) 4
				: (byte) 3;
			value = UnitConverter.convert(
				value,
				unit,
				(byte) 4,
				(byte) 2
			);
			probe.setActualTemperatureFahrenheit(value);
		}
		else if (secondColumn.contains("L_DL_X_SIZE")) {
			probe.setDuctWidthInches(parseSize(currentRow));
		}
		else if (secondColumn.contains("L_DL_Y_SIZE")) {
			probe.setDuctHeightInches(parseSize(currentRow));
		}
		else if (secondColumn.contains("L_DL_DIAM")) {
			// The file gives a diameter; the probe stores a radius, so 10 in becomes 5.
			probe.setDuctRadiusInches(parseSize(currentRow) / 2);
		}
		else {
			Log.w(
				TAG,
				"Empty First Column not recognized:" + formatRow(
					currentRow)
				);
		}
	}

	/**
	 * Returns 0 for a row shorter than four cells or an unparseable number, so the probe dimension
	 * is set to 0 rather than left unchanged.
	 */
	private double parseSize(ArrayList<String> currentRow) {
		if (currentRow.size() < 4) {
			Log.e(TAG, "Can't parse size, row too small. " + formatRow(
				currentRow));
			return 0;
		}
		String value = currentRow.get(2);
		String unit = currentRow.get(3);
		double valueAsDouble;
		try {
			valueAsDouble = Double.parseDouble(value);
		} catch (Exception e) {
			Log.e(TAG, "Couldn't parse double.", e);
			return 0;
		}
		byte unitByte = getDimensionUnit(unit);
		return UnitConverter.convert(
			valueAsDouble,
			unitByte,
			(byte) 2,
			(byte) 101
		);
	}

	private byte getDimensionUnit(String unit) {
		if (unit.contains("in")) {
			return (byte) 2;
		}
		else if (unit.contains("ft")) {
			return (byte) 3;
		}
		else if (unit.contains("mm")) {
			return (byte) 0;
		}
		else {
			return (byte) 1;
		}
	}


	/**
	 * Wraps the cells for log messages, e.g. ["a", "b"] becomes " (a, b)".
	 */
	@NonNull
	private static String formatRow(ArrayList<String> currentRow) {
		return " (" + StringUtils.join(currentRow, ", ") + ")";
	}

	/**
	 * Reads cell 1 without a size check. Any value not starting with L_DL_STANDARD selects type
	 * 11.
	 */
	private void handleDensityTypeHeader(ArrayList<String> currentRow) {
		if (currentRow.get(1).startsWith("L_DL_STANDARD")) {
			probe.setAirDensityType(10);
		}
		else {
			probe.setAirDensityType(11);
		}
	}

	/**
	 * A row counts as samples only if its first cell parses with FORMAT_DATETIME; other
	 * unrecognised rows are dropped quietly.
	 */
	private void detectSamples(ArrayList<String> currentRow) {
		if (currentRow.size() > 0) {
			final String date = currentRow.get(0);
			Date parsedDate = null;
			try {
				parsedDate = parseDate(date);
			} catch (Exception e) {
				if (DEBUG_PARSER) {
					Log.e(
						TAG,
						"Recognized as a sample row, but date was invalid: " +
						date
					);
				}
			}
			if (parsedDate == null) {
				if (DEBUG_PARSER) {
					Log.e(TAG, "No date, row skipped.");
				}
			}
			else {
				Log.d(TAG, "Row of samples detected. " + formatRow(currentRow));

				handleSamples(currentRow);
			}

		}
		else {
			if (DEBUG_PARSER) {
				if (currentRow.size() == 0) {
					Log.d(TAG, "Empty row, skipped.");
				}
				else {
					Log.e(TAG, "Row is too small: " + formatRow(
						currentRow));
				}
			}
		}
	}

	private void handleSamples(ArrayList<String> currentRow) {
		// The sample is inserted first to obtain its ID, then updated with a timestamp built from
		// date cell 0 and time cell 1.
		final Sample sample =
			sampleDatabaseAdapter.createSampleByTestId(test.getId());
		final String dateString = currentRow.get(0);
		final String timeString = currentRow.get(1);
		long timestampMillis =
			getTimestampMillis(dateString, timeString);
		sample.setTimestampMillis(timestampMillis);
		sampleDatabaseAdapter.update(sample);

		for (int i = 2; i < currentRow.size(); i++) {
			// Columns the type header left unknown are skipped, as handleMeasurementTypes skipped them.
			if (columnToMeasurementType.get(i) == null) {
				continue;
			}
			// Commas become dots so a decimal-comma value such as 12,5 parses as 12.5.
			String measurementAsString = currentRow.get(i).replace(",", ".");
			double measurementAsDouble;
			try {
				 measurementAsDouble = Double.parseDouble(
					measurementAsString);
			} catch (Exception e) {
				if (DEBUG_PARSER){
					Log.e(
					TAG,
					String
						.format(
							"Can't parse measurement value '%s'.",
							measurementAsString
						),
					e);
				}
				continue;
			}
			final Measurement measurement = new Measurement();
			measurement.setProbeId(probe.getId());
			measurement.setMeasurementType(columnToMeasurementType.get(i));
			measurement.setSampleId(sample.getId());
			// The unit is whatever handleMeasurementUnits stored for this column; the map holds no
			// entry if no unit row followed the type header.
			measurement.setUnitType(columnToMeasurementUnit.get(i));
			measurement.setValue(measurementAsDouble);
			measurementDatabaseAdapter.insert(measurement);
		}
	}

	/**
	 * Columns without a type from the header are skipped, so unit cells under unknown headers are
	 * ignored.
	 */
	private void handleMeasurementUnits(ArrayList<String> currentRow) {
		for (int i = 2; i < currentRow.size(); i++) {
			final String unitString = currentRow.get(i);
			Integer type = columnToMeasurementType.get(i);
			if (type == null) {
				if (DEBUG_PARSER) {
					Log.e(
						TAG,
						"Measurement unit not found for column " + i + ".");
				}
				continue;
			}
			int unit = getMeasurementUnit(unitString, type);
			columnToMeasurementUnit.put(i, unit);
		}
	}

	/**
	 * Maps a measurement type ID from handleMeasurementTypes to a unit code using that type's unit
	 * text. Types outside 1 to 10 return -1. Types 2, 6 and 7 share the F test, and relative
	 * humidity (3) always gets 5 whatever the text.
	 */
	private int getMeasurementUnit(String unitString, int measurementTypeId) {
		int unitType = -1;
		switch (measurementTypeId) {
			case 1: {
				unitType = getVelocityUnit(unitString);
				break;
			}
			case 2: {
				unitType = unitString.contains("F")
					? 4
					: 3;
				break;
			}
			case 3: {
				unitType = 5;
				break;
			}
			case 4: {
				unitType = getPressureUnit(unitString);
				break;
			}
			case 5: {
				unitType = getPressureUnit(unitString);
				break;
			}
			case 6: {
				unitType = unitString.contains("F")
					? 4
					: 3;
				break;
			}
			case 7: {
				unitType = unitString.contains("F")
					? 4
					: 3;
				break;
			}
			case 8: {
				unitType = getFlowUnit(unitString);
				break;
			}
			case 9: {
				unitType = getFlowUnit(unitString);
				break;
			}
			case 10: {
				unitType = getVelocityUnit(unitString);
				break;
			}
		}
		return unitType;
	}

	/**
	 * Case-sensitive substring tests. For example, m3/s gives 16, m3/h gives 17, and CFM (no
	 * lowercase s or h) gives 15.
	 */
	private int getFlowUnit(String unitString) {
		return unitString.contains("s")
			? (unitString.contains("m")
			? 16
			: 18)
			: (unitString.contains("h")
				? 17
				: 15);
	}

	private int getVelocityUnit(String unitString) {
		return unitString.contains("ft")
			? 1
			: 2;
	}

	/**
	 * Order matters: inHg is tested before inH, and kPa and hPa before Pa. Otherwise inHg would
	 * give 6 and kPa would give 7. mmHg gives 10, mmH2O gives 13, and unmatched text gives 14.
	 */
	private int getPressureUnit(String unitString) {
		return unitString.contains("inHg")
			? 12
			: (unitString.contains("kPa")
				? 9
				: (unitString.contains("hPa")
					? 8
					: (unitString.contains("inH")
						? 6
						: (unitString.contains("Pa")
							? 7
							: (unitString.contains("mmHg")
								? 10
								: (
									unitString
										.contains(
											"cmHg")
										? 11
										: (
											unitString
												.contains(
													"mmH")
												? 13
												: 14)))))));
	}

	/**
	 * Exact, case-insensitive match of each trimmed header from column 2. L_DM_FLOW and L_DM_KFLOW
	 * both map to 8. The map is never cleared, so a second header row overwrites only the columns
	 * it names.
	 */
	private void handleMeasurementTypes(ArrayList<String> currentRow) {
		for (int i = 2; i < currentRow.size(); i++) {
			String newType = currentRow.get(i).trim();
			if (newType.equalsIgnoreCase("L_DM_VEL")) {
				columnToMeasurementType.put(i, 1);
			}
			else if (newType.equalsIgnoreCase("L_DM_TEMP")) {
				columnToMeasurementType.put(i, 2);
			}
			else if (newType.equalsIgnoreCase("L_DM_RH")) {
				columnToMeasurementType
					.put(i, 3);
			}
			else if (newType.equalsIgnoreCase("L_DM_BP")) {
				columnToMeasurementType
					.put(i, 5);
			}
			else if (newType.equalsIgnoreCase("L_DM_FLOW")) {
				columnToMeasurementType.put(i, 8);
			}
			else if (newType.equalsIgnoreCase("L_DM_DT")) {
				columnToMeasurementType
					.put(i, 6);
			}
			else if (newType.equalsIgnoreCase("L_DM_WBT")) {
				columnToMeasurementType
					.put(i, 7);
			}
			else if (newType.equalsIgnoreCase("L_DM_DP")) {
				columnToMeasurementType
					.put(i, 4);
			}
			else if (newType.equalsIgnoreCase("L_DM_PVEL")) {
				columnToMeasurementType
					.put(i, 10);
			}
			else if (newType.equalsIgnoreCase("L_DM_KFLOW")) {
				columnToMeasurementType.put(
					i,
					8
				);
			}
			else if (newType.equalsIgnoreCase("L_DM_PFLOW")) {
				columnToMeasurementType.put(
					i,
					9
				);
			}
			else {
				if (DEBUG_PARSER) {
					Log.e(TAG, "Unknown measurement type: '" + newType + "'.");
				}
			}
		}
	}

	/**
	 * A date that fails to parse leaves the calibration date unchanged.
	 */
	private void handleProbeTipCalibrationDate(ArrayList<String> currentRow) {
		Date parsedDate = parseDate(currentRow.get(1));
		if (parsedDate != null) {
			probe.setProbeTipCalibrationDateMillis(parsedDate.getTime());
		}
	}

	private void handleProbeHandleCalibrationDate(ArrayList<String> currentRow) {
		Date parsedDate = parseDate(currentRow.get(1));
		if (parsedDate != null) {
			probe.setProbeHandleCalibrationDateMillis(parsedDate.getTime());
		}
	}

	private void handleNumberOfPoints(ArrayList<String> currentRow) {
		if (DEBUG_PARSER) {
			Log.d(TAG, "Number of points ignored");
		}
	}

	/**
	 * Cell 1 must be a whole number of seconds. A decimal such as 1.5 is logged and ignored.
	 */
	private void handleTimeConstant(ArrayList<String> currentRow) {
		try {
			int seconds = Integer.parseInt(currentRow.get(1));
			probe.setTimeConstantSeconds(seconds);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Wrong format for time constant", e);
		}
	}

	/**
	 * Expects hh:mm:ss, for example 00:01:30 gives 90 seconds. StringUtils.split drops empty
	 * tokens, so 1::30 yields two parts and is rejected.
	 */
	private void handleLogInterval(ArrayList<String> currentRow) {
		String[] valuesAsString = StringUtils.split(currentRow.get(1), ":");
		if (valuesAsString.length == 3) {
			int[] values = stringArrayToIntArray(valuesAsString);
			if (values == null) {
				Log.e(
					TAG,
					"Log interval was incorrect: " + formatRow(
						currentRow)
					);
			}
			else {
				int logIntervalSeconds = (values[0] * 60 * 60) +
					(values[1] * 60) +
					values[2];
				test.setSampleIntervalSeconds(logIntervalSeconds);
			}
		}
		else {
			Log.e(
				TAG,
				"Log interval was incorrect: " + formatRow(currentRow)
			);
		}

	}

	/**
	 * Returns null if any element is not an integer, so a caller never gets a partly filled array.
	 */
	@Nullable
	private static int[] stringArrayToIntArray(String[] stringArray) {
		int[] intArray = new int[stringArray.length];
		for (int i = 0; i < stringArray.length; i++) {
			try {
				intArray[i] = Integer.parseInt(stringArray[i]);
			} catch (Exception e) {
				Log.e(
					TAG,
					"Could not convert string array to int array:" +
					StringUtils.join(stringArray, ", "),
					e
					);
				return null;
			}
		}
		return intArray;
	}

	private void handleDuration(ArrayList<String> currentRow) {
		String[] valuesAsString = StringUtils.split(currentRow.get(1), ":");
		if (valuesAsString.length == 4) {
			int[] values = new int[valuesAsString.length];
			for (int i = 0; i < values.length; i++) {
				try {
					values[i] = Integer.parseInt(valuesAsString[i]);
				} catch (Exception e) {
					Log.e(
						TAG,
						"Couldn't parse duration. " + formatRow(
							currentRow)
						);
					return;
				}
			}
			// Fields are days, hours, minutes and seconds: 1:02:03:04 gives 86400 + 7200 + 180 + 4
			// = 93784 seconds.
			int testLengthSeconds = (values[0] * 24 * 60 * 60) +
				(values[1] * 60 * 60) +
				(values[2] * 60) +
				values[3];
			test.setTestLengthSeconds(testLengthSeconds);
		}
		else {
			if (DEBUG_PARSER) {
				Log.e(
					TAG,
					"Duration was incorrect: " + formatRow(currentRow)
				);
			}
		}
	}

	/**
	 * Only stored here; finishAndWriteTest combines it with the start date, so these rows may
	 * appear in either order.
	 */
	private void handleStartTime(ArrayList<String> currentRow) {
		startTime = currentRow.get(1);
	}

	private void handleStartDate(ArrayList<String> currentRow) {
		startDate = currentRow.get(1);
	}

	private void handleComment(ArrayList<String> currentRow) {
		if (currentRow.size() > 1) {
			test.setComment(currentRow.get(1));
		}
	}

	private void handleTestId(ArrayList<String> currentRow) {
		if (DEBUG_PARSER) {
			Log.d(TAG, "Probe does not number test ids, ignored.");
		}
	}

	private void handleProbeSerialNumber(ArrayList<String> currentRow) {
		if (currentRow.size() > 1) {
			// The L_DL_NA marker is stored as an empty serial.
			if (currentRow.get(1).equals("L_DL_NA")){
				probe.setSerial("");
			} else {
				probe.setSerial(currentRow.get(1));
			}
		}
	}

	private void handleProbeModelNumber(ArrayList<String> currentRow) {
		if (currentRow.size() > 1) {
			if (currentRow.get(1).equals("NA") ||
				currentRow.get(1).equals("L_DL_NA")) {
				// Both NA markers fall back to a fixed default model string instead of storing the
				// marker.
				probe.setModel("AP800");
			} else {
				probe.setModel(currentRow.get(1));
			}
		}
	}

	private void handleProbeName(ArrayList<String> currentRow) {
		if (currentRow.size() > 1) {
			probe.setAlias(currentRow.get(1));
		}
	}

	private void handleSerialNumberHandle(ArrayList<String> currentRow) {
		if (currentRow.size() > 1) {
			probe.setHandleSerial(currentRow.get(1));
		}
	}

	private void handleModelNumberHandle(ArrayList<String> currentRow) {
		if (currentRow.size() > 1) {
			probe.setHandleModel(currentRow.get(1));
		}
	}

	/**
	 * The model row names the instrument, not the handle, so it is not stored; the handle model
	 * comes from L_DL_HANDLE_MN.
	 */
	private void handleModel(ArrayList<String> currentRow) {
		if (DEBUG_PARSER) {
			Log.d(TAG, "Instrument model ignored");
		}
	}

	/**
	 * Records are written at once so the probe and test have IDs before any sample row. Every
	 * change the handlers make to test and probe stays in memory until finishAndWriteTest.
	 */
	private void startTest() {
		testDatabaseAdapter = new TestDatabaseAdapter(context);
		probeDatabaseAdapter = new ProbeDatabaseAdapter(context);
		sampleDatabaseAdapter = new SampleDatabaseAdapter(context);
		measurementDatabaseAdapter = new MeasurementDatabaseAdapter(
			context
			);
		// Uses the device's configured locale, as the format only has numeric fields.
		dateTimeFormat = new SimpleDateFormat(
			FORMAT_DATETIME,
			context.getResources().getConfiguration().locale
		);
		test = testDatabaseAdapter.createByUserId(userId, false);
		test.setLoggingMode(2);
		probe = new Probe();
		probe.setTestId(test.getId());
		// Correction factors start at 1 so a file without an L_DL_CORRECTION row leaves values
		// unscaled.
		probe.setFlowCorrection(1);
		probe.setPitotVelocityCorrection(1);
		probe.setPitotFlowCorrection(1);
		probeDatabaseAdapter.insert(probe);
	}

	/**
	 * Takes year, month and day from the date string and hours, minutes, seconds and milliseconds
	 * from the time string, in the default time zone. If either string fails to parse, including a
	 * null start date or time, the current time is returned.
	 */
	private long getTimestampMillis(String dateString, String timeString) {
		Date result = new Date();
		Date dateAsDate = parseDate(dateString);
		Date timeAsDate = parseDate(timeString);
		if (dateAsDate == null || timeAsDate == null) {
			return result.getTime();
		}
		result.setYear(dateAsDate.getYear());
		result.setMonth(dateAsDate.getMonth());
		result.setDate(dateAsDate.getDate());
		result.setHours(timeAsDate.getHours());
		result.setMinutes(timeAsDate.getMinutes());
		result.setSeconds(timeAsDate.getSeconds());
		// Date setters keep the current millisecond from new Date(). For example, a current .734
		// and a time of .250 becomes result - 734 + 250.
		result.setTime(result.getTime() - millisOfSecond(result)
			+ millisOfSecond(timeAsDate));
		return result.getTime();
	}

	/**
	 * The double modulo keeps the result in 0 to 999 for times before 1970: -1500 % 1000 is -500,
	 * then +1000 and % 1000 gives 500.
	 */
	private static long millisOfSecond(Date date) {
		return ((date.getTime() % 1000) + 1000) % 1000;
	}

	/**
	 * The only place where handler changes to the test and probe reach the database; it runs only
	 * after a full, uncancelled parse.
	 */
	private void finishAndWriteTest() {
		test.setStartTimeMillis(getTimestampMillis(startDate, startTime));
		testDatabaseAdapter.update(test);
		probeDatabaseAdapter.update(probe);

	}

	/**
	 * Any failure, including a null argument, is caught and returns null, so callers only need a
	 * null check.
	 */
	@Nullable
	private Date parseDate(String date) {
		Date result = null;
		try {
			result = dateTimeFormat.parse(date);
		} catch (Exception e) {
			if (DEBUG_PARSER) {
				Log.e(
					TAG,
					String.format("Can't parse date '%s'", date),
					e
				);
			}
		}
		return result;
	}

	/**
	 * Both callbacks run on the thread that called parseAndInsert. On error the test has already
	 * been deleted, so only the code is passed.
	 */
	public interface ParserListener {
		void onSuccess(Test test);
		void onError(int errorId);
	}
}
