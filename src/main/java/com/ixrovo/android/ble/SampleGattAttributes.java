/*
 * Holds the probe's GATT service and characteristic UUIDs as lowercase strings and maps a UUID
 * back to its constant's name for log lines.
 */
package com.ixrovo.android.ble;

import java.util.UUID;

/**
 * UUIDs of the GATT services and characteristics used by the probes.
 */
public class SampleGattAttributes
{
    /**
     * Values must stay lowercase: getCharacteristicName and GattUtils compare them with
     * UUID.toString(), which yields lowercase hex, so an uppercase value would never match.
     */
    public static final String BLE_DEVICE_NAME = "9b28e428-1dfe-11e4-9f07-b2227cce2b54";
    public static final String BLE_PASS_KEY_PARENT = "9b28fd1e-1dfe-11e4-9f07-b2227cce2b54";
    public static final String BLE_PASS_KEY = "9b28ff08-1dfe-11e4-9f07-b2227cce2b54";
    public static final String BLE_TIME_STAMP = "9b2902dc-1dfe-11e4-9f07-b2227cce2b54";
    public static final String BLE_TIME_STAMP_PARENT = "9b2900f2-1dfe-11e4-9f07-b2227cce2b54";
    public static final String BLE_PROBE_CONFIGURE_PARENT = "9b2908a4-1dfe-11e4-9f07-b2227cce2b54";
    public static final String BLE_PROBE_CONFIGURE = "9b290a98-1dfe-11e4-9f07-b2227cce2b54";
    /**
     * BLE_MEASUREMENT, BLE_MEASUREMENT_2, BLE_COMMAND_COMMUNICATION2 and BLE_PROBE_STATUS are the
     * characteristics for which GattUtils also writes the configuration descriptor when
     * notifications are toggled.
     */
    public static final String BLE_MEASUREMENT = "bddd4e86-3214-4a73-ba6b-38eb2e9e4d94";
    public static final String BLE_MEASUREMENT_2 = "e6de4b4b-8ce7-4bb2-8a48-2f2b2dd3b57f";
    public static final String BLE_MEASUREMENT_PARENT = "4febfbbd-f40d-45cd-a7b2-4b3787107911";
    public static final String BLE_COMMAND_COMMUNICATION_PARENT = "9b28f1a2-1dfe-11e4-9f07-b2227cce2b54";
    public static final String BLE_COMMAND_COMMUNICATION = "9b28f382-1dfe-11e4-9f07-b2227cce2b54";
    public static final String BLE_COMMAND_COMMUNICATION2 = "9b28e61c-1dfe-11e4-9f07-b2227cce2b54";
    public static final String BLE_PROBE_STATUS = "02862347-c958-4c38-aabb-d2db7e3be344";
    public static final String BLE_PROBE_STATUS_PARENT = "a49afed3-33d8-4091-8b28-068780586696";

    /**
     * These are covered by getCharacteristicName too, so log lines can name these UUIDs.
     */
    public static final String BLE_LOG_TRANSFER_SERVICE = "9b28f576-1dfe-11e4-9f07-b2227cce2b54";
    public static final String BLE_LOG_TRANSFER_CHARACTERISTIC = "9b28f760-1dfe-11e4-9f07-b2227cce2b54";


    public static final String BLE_UNIT_MEASUREMENT = "d560b5e3-8562-4658-bdd1-4e0c13a1f683";
    public static final String BLE_ALIAS_NAME = "adb7389d-a933-4372-9673-32c7af94a693";
    /**
     * Every constant here has a matching case in the switch below. A new constant needs its own
     * case, or it is logged as No such characteristic.
     */
    public static final String BLE_ADVANCED_PROBE_CONFIGURE = "6ff97984-c6d7-43a4-87eb-43a99589f4be";



    /**
     * Switches on the UUID's string form, and each of the 20 constants has a case returning its
     * own name. For example, UUID.fromString(BLE_PASS_KEY) yields the same lowercase string and so
     * returns "BLE_PASS_KEY".
     */
    public static String getCharacteristicName(UUID uuid)
    {
        // Returned for any UUID that matches none of the cases.
        String ret = "No such characteristic";

        // String case labels must be compile-time constants; these static final String fields
        // qualify, but UUID objects would not.
        switch (uuid.toString())
        {
            case BLE_DEVICE_NAME:
                ret = "BLE_DEVICE_NAME";
                break;
            case BLE_PASS_KEY_PARENT:
                ret = "BLE_PASS_KEY_PARENT";
                break;
            case BLE_PASS_KEY:
                ret = "BLE_PASS_KEY";
                break;
            case BLE_TIME_STAMP:
                ret = "BLE_TIME_STAMP";
                break;
            case BLE_TIME_STAMP_PARENT:
                ret = "BLE_TIME_STAMP_PARENT";
                break;
            case BLE_PROBE_CONFIGURE_PARENT:
                ret = "BLE_PROBE_CONFIGURE_PARENT";
                break;
            case BLE_PROBE_CONFIGURE:
                ret = "BLE_PROBE_CONFIGURE";
                break;
            case BLE_MEASUREMENT:
                ret = "BLE_MEASUREMENT";
                break;
            case BLE_MEASUREMENT_2:
                ret = "BLE_MEASUREMENT_2";
                break;
            case BLE_MEASUREMENT_PARENT:
                ret = "BLE_MEASUREMENT_PARENT";
                break;
            case BLE_COMMAND_COMMUNICATION_PARENT:
                ret = "BLE_COMMAND_COMMUNICATION_PARENT";
                break;
            case BLE_COMMAND_COMMUNICATION:
                ret = "BLE_COMMAND_COMMUNICATION";
                break;
            case BLE_PROBE_STATUS:
                ret = "BLE_PROBE_STATUS";
                break;
            case BLE_COMMAND_COMMUNICATION2:
                ret = "BLE_COMMAND_COMMUNICATION2";
                break;
            case BLE_PROBE_STATUS_PARENT:
                ret = "BLE_PROBE_STATUS_PARENT";
                break;
            case BLE_UNIT_MEASUREMENT:
                ret = "BLE_UNIT_MEASUREMENT";
                break;
            case BLE_ALIAS_NAME:
                ret = "BLE_ALIAS_NAME";
                break;
            case BLE_LOG_TRANSFER_SERVICE:
                ret = "BLE_LOG_TRANSFER_SERVICE";
                break;
            case BLE_LOG_TRANSFER_CHARACTERISTIC:
                ret = "BLE_LOG_TRANSFER_CHARACTERISTIC";
                break;
            case BLE_ADVANCED_PROBE_CONFIGURE:
                ret = "BLE_ADVANCED_PROBE_CONFIGURE";
                break;
        }

        return ret;
    }
}
