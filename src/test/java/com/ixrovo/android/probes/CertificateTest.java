/*
 * Checks the calibration-certificate request made from a probe's settings screen. It runs once
 * with no network and once against a local license server that records each request. Both cases
 * open the settings of a probe on a card, open the certificate section, and read the dialog that
 * follows through AppStart.describe.
 */
package com.ixrovo.android.probes;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.R;
import com.ixrovo.android.standin.LicenseServerStandIn;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.ProbeSettingsActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: request a calibration certificate from the probe settings. */
public class CertificateTest extends ProbeTestBase {

    @Test
    public void withoutNetworkTheRequestShowsTheInternetError() throws Exception {
        ProbeSettingsActivity settings = settingsOfProbeOnCard("VTH-A", "P7001");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the request must stop at the
        // dialog asking to connect to the internet.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        openSection(settings, R.id.grp_certificate);

        String shown = AppStart.describe(latestDialog());
        assertTrue(shown, shown.contains(context.getString(R.string.connect_to_the_internet)));
    }

    @Test
    public void requestReachesTheServerWithBothSerials() throws Exception {
        LicenseServerStandIn server = new LicenseServerStandIn();
        server.start();
        try {
            server.addAccount("user@example.com", "Secret1", "Ann", "Lee", "Air", "555", 21);
            // The session runs out an hour (3600000 ms) after now, which leaves the access token
            // valid for the whole test.
            server.addSession("user@example.com", "access-token", "refresh-token", System.currentTimeMillis() + 3600000);
            pointAppAt(server.getUrl());
            ProbeSettingsActivity settings = settingsOfProbeOnCard("VTH-A", "P7002");

            openSection(settings, R.id.grp_certificate);
            confirm();
            // The answer comes back asynchronously, so this polls for up to 5000 ms until the
            // dialog shows the success text.
            assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
                @Override
                public boolean holds() {
                    return AppStart.describe(latestDialog()).contains(
                            context.getString(R.string.success_calibration_certificate));
                }
            }, 5000));
            LicenseServerStandIn.Received request = server.received("api/sendcalibrationcertificate").get(0);
            // The body must carry both the probe serial and the handle serial, and it doubles as
            // the failure message.
            assertTrue(request.body, request.body.contains("P7002") && request.body.contains(probe.handleSerial));
        } finally {
            server.stop();
        }
    }
}
