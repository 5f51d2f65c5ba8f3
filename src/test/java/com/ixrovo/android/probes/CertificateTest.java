package com.ixrovo.android.probes;

import android.content.Context;
import android.net.ConnectivityManager;

import android.support.v7.app.AlertDialog;

import com.ixrovo.android.Constants;
import com.ixrovo.android.Environment;
import com.ixrovo.android.R;
import com.ixrovo.android.standin.LicenseServerStandIn;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.MainActivity;
import com.ixrovo.android.ui.ProbeSettingsActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: request a calibration certificate from the probe settings. */
public class CertificateTest extends ProbeTestBase {

    @Test
    public void withoutNetworkTheRequestShowsTheInternetError() throws Exception {
        MainActivity[] main = new MainActivity[1];
        probeOnCard(main, "VTH-A", "P7001", 2);
        ProbeSettingsActivity settings = openSettings(main[0]);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        settings.findViewById(R.id.grp_certificate).performClick();
        idle(100);

        String shown = AppStartText.of(latestDialog());
        assertTrue(shown, shown.contains(context.getString(R.string.connect_to_the_internet)));
    }

    @Test
    public void requestReachesTheServerWithBothSerials() throws Exception {
        LicenseServerStandIn server = new LicenseServerStandIn();
        server.start();
        try {
            server.addAccount("user@example.com", "Secret1", "Ann", "Lee", "Air", "555", 21);
            server.addSession("user@example.com", "access-token", "refresh-token", System.currentTimeMillis() + 3600000);
            final String url = server.getUrl();
            Constants.ENV = new Environment() {
                @Override
                public String getApiUrl() {
                    return url;
                }
            };
            MainActivity[] main = new MainActivity[1];
            StandInProbe probe = probeOnCard(main, "VTH-A", "P7002", 2);
            ProbeSettingsActivity settings = openSettings(main[0]);

            settings.findViewById(R.id.grp_certificate).performClick();
            idle(100);
            ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
                @Override
                public boolean holds() {
                    return AppStartText.of(latestDialog()).contains(
                            context.getString(R.string.success_calibration_certificate));
                }
            }, 5000));
            LicenseServerStandIn.Received request = server.received("api/sendcalibrationcertificate").get(0);
            assertTrue(request.body, request.body.contains("P7002") && request.body.contains(probe.handleSerial));
        } finally {
            server.stop();
        }
    }
}
