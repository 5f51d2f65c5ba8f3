/*
 * Builds one default display-and-logging setting for each measurement a probe reports. Each
 * setting is tagged with the probe's serial number and that measurement's code. The switch sets
 * the display/logging value from the code: codes 1 to 5 get 2, codes 6 to 10 get 1, and any other
 * code leaves the value as a new DisplayAndLogSetting has it. The returned list follows the
 * probe's measurement order.
 */
package com.ixrovo.android.utils;

import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.models.DisplayAndLogSetting;

import java.util.ArrayList;
import java.util.List;

public class DisplayAndLoggingSettingUtils {

    private static final int TEMPERATURE_DEFAULT_SETTING = 2;
    private static final int DEWPOINT_DEFAULT_SETTING = 1;
    private static final int WETBULB_DEFAULT_SETTING = 1;
    private static final int RELATIVE_HUMIDITY_DEFAULT_SETTING = 2;
    private static final int BAR_PRESSURE_DEFAULT_SETTING = 2;
    private static final int VELOCITY_DEFAULT_SETTING = 2;
    private static final int PITOT_FLOW_DEFAULT_SETTING = 1;
    private static final int PITOT_VELOCITY_DEFAULT_SETTING = 1;
    private static final int FLOW_DEFAULT_SETTING = 1;
    private static final int DIF_PRESSURE_DEFAULT_SETTING = 2;

    public static List<DisplayAndLogSetting> buildDefaultSettings(ProbeData probeData) {
        List<DisplayAndLogSetting> displayAndLogSettings = new ArrayList<>();
        // A probe that reports zero measurements gives an empty list.
        for (int i = 0; i < probeData.getMeasurementsLength(); i++) {
            DisplayAndLogSetting displayAndLogSetting = new DisplayAndLogSetting();
            displayAndLogSetting.setSerial(probeData.getSerialNumber());
            displayAndLogSetting.setMeasurement(probeData.getUnit(i).getMeasurementCode());
            // Example: measurement code 3 gives display/logging value 2, and code 7 gives 1.
            switch (probeData.getUnit(i).getMeasurementCode()) {
                case 1:
                    displayAndLogSetting.setDisplayLogging(2);
                    break;

                case 2:
                    displayAndLogSetting.setDisplayLogging(2);
                    break;

                case 3:
                    displayAndLogSetting.setDisplayLogging(2);
                    break;

                case 4:
                    displayAndLogSetting.setDisplayLogging(2);
                    break;

                case 5:
                    displayAndLogSetting.setDisplayLogging(2);
                    break;

                case 6:
                    displayAndLogSetting.setDisplayLogging(1);
                    break;

                case 7:
                    displayAndLogSetting.setDisplayLogging(1);
                    break;

                case 8:
                    displayAndLogSetting.setDisplayLogging(1);
                    break;

                case 9:
                    displayAndLogSetting.setDisplayLogging(1);
                    break;

                case 10:
                    displayAndLogSetting.setDisplayLogging(1);
                    break;

                default:
                    break;
            }
            // A setting is added for every code, including unknown ones, so the list size always
            // equals the measurement count.
            displayAndLogSettings.add(displayAndLogSetting);
        }

        return displayAndLogSettings;
    }
}
