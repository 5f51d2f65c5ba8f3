package com.ixrovo.android.probes;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.AppTestBase;
import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;
import com.ixrovo.android.models.AssociatedProbe;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.MainActivity;
import com.ixrovo.android.ui.ProbeSettingsActivity;

import org.robolectric.Shadows;

import static org.junit.Assert.assertTrue;

/** Starts the app behind the license check with stand-in probes nearby. */
public abstract class ProbeTestBase extends AppTestBase {

    /** The probe that settingsOfProbeOnCard connected. */
    protected StandInProbe probe;

    protected MainActivity startApp(int maxProbes) throws Exception {
        signIn(fullLicense(maxProbes));
        StandInProbe.preparePhone(context);
        Activity screen = AppStart.launch();
        assertTrue(screen instanceof MainActivity);
        return (MainActivity) screen;
    }

    /** A probe remembered from an earlier run; the Probes tab connects it by itself and shows its card. */
    protected StandInProbe probeOnCard(MainActivity[] main, String model, String serial, int maxProbes)
            throws Exception {
        StandInProbe probe = StandInProbe.present(context, model, serial, "Alias-" + serial.substring(1));
        AssociatedProbe remembered = new AssociatedProbe();
        remembered.setSerial(serial);
        remembered.setAlias(probe.getAlias());
        remembered.setTimeAddedMillis(System.currentTimeMillis());
        new AssociatedProbeDatabaseAdapter(context).insert(remembered);
        main[0] = startApp(maxProbes);
        assertTrue("not connected by itself", probe.awaitConnected(10000));
        final RecyclerView cards = (RecyclerView) main[0].findViewById(R.id.recycler_view);
        assertTrue("no card", StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                return cards.getChildCount() > 0;
            }
        }, 3000));
        return probe;
    }

    /** The card's gear icon → ProbeSettingsActivity. */
    protected static ProbeSettingsActivity openSettings(MainActivity main) {
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.recycler_view);
        cards.getChildAt(0).findViewById(R.id.img_settings).performClick();
        ProbeSettingsActivity settings = open(main);
        runFor(100);
        return settings;
    }

    /** A remembered probe on its card (into {@link #probe}), then its settings opened from the card's gear icon. */
    protected ProbeSettingsActivity settingsOfProbeOnCard(String model, String serial) throws Exception {
        MainActivity[] main = new MainActivity[1];
        probe = probeOnCard(main, model, serial, 2);
        return openSettings(main[0]);
    }

    /** Opens a section of the probe settings list. */
    protected static void openSection(ProbeSettingsActivity settings, int rowId) {
        settings.findViewById(rowId).performClick();
        runFor(100);
    }

    /** Lets the app and the probe work until the condition holds (fails after 6 s). */
    protected static void waitFor(StandInProbe.Condition condition) {
        waitFor("condition", condition, 6000);
    }

    /** Advances the main looper's clock by this much, in 10 ms steps, letting real threads run in between. */
    protected static void idleClock(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 10) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(1);
        }
    }
}
