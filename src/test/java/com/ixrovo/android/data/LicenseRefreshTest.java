/*
 * Runs the refresh sequence twice on the license table and checks that the second run replaced the
 * first instead of adding to it: two types remain, and the professional one has the newer probe
 * limit.
 */
package com.ixrovo.android.data;

import com.ixrovo.android.AppTestBase;
import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;
import com.ixrovo.android.models.License;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A license refresh (clearTable, then one insert per license) leaves only the new copy.
 */
public class LicenseRefreshTest extends AppTestBase {

    @Test
    public void refreshReplacesStoredLicenses() {
        LicenseDatabaseAdapter adapter = new LicenseDatabaseAdapter(context);

        refresh(adapter, 2);
        refresh(adapter, 4);

        // If clearTable had left the first copy, four rows would remain and the professional limit
        // could read 2.
        assertEquals(2, adapter.getLicenseTypes().size());
        assertEquals(4, adapter.getLicenseTypeByType(License.LICENSE_PROFESSIONAL).getMaxConnectedProbes());
    }

    private void refresh(LicenseDatabaseAdapter adapter, int professionalProbes) {
        adapter.clearTable();
        adapter.insert(license(License.LICENSE_BASIC, 1));
        adapter.insert(license(License.LICENSE_PROFESSIONAL, professionalProbes));
    }

    /**
     * Sets only the type and the probe limit; every other License field keeps its default.
     */
    private License license(int type, int maxConnectedProbes) {
        License license = new License();
        license.setLicenseType(type);
        license.setMaxConnectedProbes(maxConnectedProbes);
        return license;
    }
}
