package com.ixrovo.android;

import android.app.Application;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.data.DatabaseInstance;
import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.UserDatabaseAdapter;
import com.ixrovo.android.models.License;
import com.ixrovo.android.models.User;
import com.ixrovo.android.utils.TimeStampSynchronizer;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.webservices.Wrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;
import java.util.HashSet;

/**
 * Base of the tests that run the app: Robolectric gives every test a new application and data folder, while the
 * app keeps singletons and caches in static fields for the whole process, so those start empty for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application context;

    @Before
    public void resetApp() {
        context = RuntimeEnvironment.getApplication();
        resetStatics();
        AppStart.prepareDevice(context);
        // No test reaches the license manager's real address: with no stand-in server, calls are refused here.
        Constants.ENV = new Environment() {
            @Override
            public String getApiUrl() {
                return "http://127.0.0.1:9/";
            }
        };
    }

    @After
    public void closeDatabase() {
        DatabaseInstance.getInstance(context).getDatabase().close();
        resetStatics();
    }

    private static void resetStatics() {
        ReflectionHelpers.setStaticField(DatabaseInstance.class, "instance", null);
        // ButterKnife ignores clicks until a posted runnable runs; a test that ends right after a click leaves it off.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        ReflectionHelpers.setStaticField(Wrapper.class, "self", null);
        ReflectionHelpers.setStaticField(ProbeController.class, "instance", null);
        ReflectionHelpers.setStaticField(TimeStampSynchronizer.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationUpdater.class, "instance", null);
        ReflectionHelpers.setStaticField(ProbeHolder.class, "probeList", null);
        ReflectionHelpers.setStaticField(ProbeHolder.class, "probesBySerial", null);
        ReflectionHelpers.setStaticField(ProbeHolder.class, "probesCollapsedStateBySerial", null);
        ReflectionHelpers.setStaticField(ProbeHolder.class, "disconnectedProbes", new HashSet<String>());
        for (String cache : new String[]{"cachedUser", "cachedLicense", "cachedUnits", "cachedProbeSerials",
                "cachedNotificationType"}) {
            ReflectionHelpers.setStaticField(UserPrefs.class, cache, null);
        }
    }

    /**
     * Signs a user in the way a finished login leaves the app (user row, "loggedInUser", the stored licenses and the
     * current one), without a server: tests and runs begin behind the license check.
     */
    protected User signIn(License license) {
        User user = new User("user@example.com", "access-token", "refresh-token",
                System.currentTimeMillis() + 3600 * 1000L, license.getLicenseType());
        new UserDatabaseAdapter(context).insert(user);
        new LicenseDatabaseAdapter(context).insert(license);
        UserPrefs.saveUserAsLoggedIn(context, user);
        UserPrefs.saveCurrentLicense(context, license);
        return user;
    }

    /** A license with every feature and room for {@code maxProbes} probes. */
    protected static License fullLicense(int maxProbes) {
        License license = new License();
        license.setLicenseType(3);
        license.setName("Full");
        license.setMaxConnectedProbes(maxProbes);
        license.setDisplayReadings(true);
        license.setDisplayMinMax(true);
        license.setDisplayAvarage(true);
        license.setDisplayFlowCalc(true);
        license.setLogData(true);
        license.setHasTestExport(true);
        license.setCanSaveTestOnSdCard(true);
        license.setHasGraphing(true);
        license.setHasDuctTraverse(true);
        license.setCalibrationDataOnDemand(true);
        license.setProbeConfigurations(true);
        license.setVelocityDpCalculations(true);
        license.setMultipleUnitsOfMeasure(true);
        license.setDisplayDewPointWBT(true);
        license.setDisplayCorrectionOffset(true);
        return license;
    }
}
