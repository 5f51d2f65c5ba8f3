/*
 * Build switches and the backend environment, all derived from the build flavor string; ENV is
 * chosen once in the static initializer when the class loads.
 */
package com.ixrovo.android;

public class Constants
{
	/**
	 * Each flag is a substring test on BuildConfig.FLAVOR; with the flavor "finalUser",
	 * FAKE_PROBES, WITH_TEST_DATA and TSI_TEST are all false.
	 */
	public static final boolean FAKE_PROBES = BuildConfig.FLAVOR.contains("withFake");
    public static final boolean NETWORK_LOG = false;
    public static final boolean WITH_TEST_DATA = BuildConfig.FLAVOR.contains("withTestData");
    public static final boolean TSI_TEST = BuildConfig.FLAVOR.contains("TSItest");

    public static final String PRIVACY_POLICY_URL = "http://vendor.example/privacy-policy/";
    public static final String TERMS_AND_CONDITION_URL = "http://vendor.example/terms-and-conditions/";
    
    /**
     * This flag should be used to select either the old or the new Bluetooth discovery method
     */
    public static final boolean USE_NEW_BLUETOOTH_DISCOVERY_METHOD = false;

    /**
     * ENV is not final, so other code can replace the default set below.
     */
    public static Environment ENV;
    static {
        // TSI_TEST selects the test server and anything else selects production, so with the
        // current flavor ENV is TSI_PROD.
        if (TSI_TEST) {
            ENV = Environment.Environments.TSI_TEST;
        } else {
            ENV = Environment.Environments.TSI_PROD;
        }
    }
    
    public static final boolean ALL_RIGHTS = false;
}
