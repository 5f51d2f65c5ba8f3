package com.ixrovo.android.probes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.AppTestBase;
import com.ixrovo.android.R;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.MainActivity;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;
import com.ixrovo.android.models.AssociatedProbe;
import com.ixrovo.android.ui.ProbeSettingsActivity;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Starts the app behind the license check with stand-in probes nearby. */
public abstract class ProbeTestBase extends AppTestBase {

    @After
    public void switchProbesOff() {
        StandInProbe.switchAllOff();
    }

    protected MainActivity startApp(int maxProbes) throws Exception {
        signIn(fullLicense(maxProbes));
        StandInProbe.preparePhone(context);
        Activity screen = AppStart.launch();
        assertTrue(screen instanceof MainActivity);
        return (MainActivity) screen;
    }

    /** Main menu "connect" → the probe connection screen. */
    protected Activity openConnectionScreen(Activity main) {
        Shadows.shadowOf(main).clickMenuItem(R.id.action_connect);
        return open(main);
    }

    protected static <T extends Activity> T open(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The row of the scan list that shows this serial, once the scan has listed it. */
    protected static View row(final Activity screen, final String serial) {
        final View[] found = new View[1];
        StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) screen.findViewById(R.id.list_view);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (serial.equals(((TextView) row.findViewById(R.id.txt_probe_serial)).getText().toString())) {
                        found[0] = row;
                        return true;
                    }
                }
                return false;
            }
        }, 5000);
        assertNotNull("probe " + serial + " not listed", found[0]);
        return found[0];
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
        idle(100);
        return settings;
    }

    /** Lets the app and the probe work for about this long. */
    protected static void idle(long millis) {
        StandInProbe.idleFor(millis);
    }

    /** Lets the app and the probe work until the condition holds (fails after 6 s). */
    protected static void waitFor(StandInProbe.Condition condition) {
        assertTrue("timed out", StandInProbe.idleUntil(condition, 6000));
    }

    /** Advances the main looper's clock by this much, in 10 ms steps, letting real threads run in between. */
    protected static void idleClock(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 10) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(1);
        }
    }

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps Connect on the probe's row and waits for the whole handshake. */
    protected static void connect(Activity connectionScreen, StandInProbe probe) {
        row(connectionScreen, probe.serial).findViewById(R.id.grp_connect_disconnect).performClick();
        assertTrue("handshake did not finish", probe.awaitConnected(8000));
    }
}
