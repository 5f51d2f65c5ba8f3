/*
 * Exercises connecting probes, watching their readings and disconnecting them, all through the
 * app's screens. Each test makes probes present by serial, starts the app, and works through the
 * connection screen or the Probes tab. Connections, database writes and card updates finish
 * asynchronously, so results are polled with StandInProbe.idleUntil or runFor before they are
 * read. The checks cover the held ProbeData, the usage and associated-probe tables, and what each
 * probe recorded.
 */
package com.ixrovo.android.probes;

import android.app.Activity;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.ble.SampleGattAttributes;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeUsageDatabaseAdapter;
import com.ixrovo.android.models.AssociatedProbe;
import com.ixrovo.android.models.ProbeUsage;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.MainActivity;
import com.ixrovo.android.ui.TargetValueActivity;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1–3: find and connect a probe, live readings on the Probes tab, disconnect. */
public class ProbeConnectionTest extends ProbeTestBase {

    @Test
    public void scanListsProbeAndConnectRunsHandshakeAndRemembersIt() throws Exception {
        // Present before the connection screen opens, so its row can be found by serial.
        StandInProbe probe = StandInProbe.present(context, "VTH-A", "P1001", "Duct-1");
        Activity screen = openConnectionScreen(startApp(2));

        View row = scanRow(screen, "P1001");
        assertEquals("Duct-1", text(row, R.id.txt_probe_alias));
        assertEquals("VTH-A", text(row, R.id.txt_probe_model));
        connect(screen, probe);

        ProbeData held = ProbeHolder.getProbeDataBySerial("P1001");
        assertEquals(1, held.getConnectionStatus());
        // The handle serial the app holds must be the one the probe reports.
        assertEquals(probe.handleSerial, held.getHandleSerialNumber());
        // Switching indications on writes the configuration descriptor alone.
        BluetoothGattDescriptor description = held.getGatt()
                .getService(UUID.fromString(SampleGattAttributes.BLE_MEASUREMENT_PARENT))
                .getCharacteristic(UUID.fromString(SampleGattAttributes.BLE_MEASUREMENT))
                .getDescriptor(StandInProbe.USER_DESCRIPTION);
        assertEquals(SampleGattAttributes.BLE_MEASUREMENT, new String(description.getValue()));
        // The usage row is written after the connection completes, so its count is polled for up
        // to 3000 ms.
        assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                return new ProbeUsageDatabaseAdapter(context).findAll(null).size() == 1;
            }
        }, 3000));
        ProbeUsage usage = new ProbeUsageDatabaseAdapter(context).findAll(null).get(0);
        assertEquals("P1001", usage.getProbeSerial());
        assertEquals(probe.handleSerial, usage.getHandleSerial());
        // Connecting also stores exactly one associated-probe row for the serial.
        List<AssociatedProbe> remembered = new AssociatedProbeDatabaseAdapter(context).findAll(null);
        assertEquals(1, remembered.size());
        assertEquals("P1001", remembered.get(0).getSerial());
        // Once the probe is connected, the row's action label reads Disconnect.
        assertEquals("Disconnect", text(scanRow(screen, "P1001"), R.id.txt_connect_disconnect));
    }

    @Test
    public void licenseProbeLimitRefusesOneProbeTooMany() throws Exception {
        StandInProbe first = StandInProbe.present(context, "VT-A", "P2001", "One");
        StandInProbe second = StandInProbe.present(context, "AP800", "P2002", "Two");
        // Started with 1 instead of 2; once the first probe is connected, a second connection must
        // be refused with the one-probe limit message.
        Activity screen = openConnectionScreen(startApp(1));
        connect(screen, first);

        scanRow(screen, "P2002").findViewById(R.id.grp_connect_disconnect).performClick();
        // Gives the refused attempt 300 ms before checking that the probe saw no connection at
        // all.
        runFor(300);

        assertEquals(0, second.getConnectionCount());
        assertFalse(ProbeHolder.hasProbe("P2002"));
        String shown = AppStart.describe(screen);
        assertTrue(shown, shown.contains(context.getString(R.string.error_probe_limit_one)));
    }

    @Test
    public void probesTabReconnectsRememberedProbeAndCardFollowsValues() throws Exception {
        // probeOnCard fills this array with the main screen.
        MainActivity[] main = new MainActivity[1];
        probeOnCard(main, "VTH-A", "P3001", 2);
        final RecyclerView cards = (RecyclerView) main[0].findViewById(R.id.recycler_view);
        // Waits until there is a single card and it shows a first reading.
        assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                return cards.getChildCount() == 1 && text(cards.getChildAt(0), R.id.txt_primary_measure).length() > 0;
            }
        }, 3000));
        View card = cards.getChildAt(0);
        assertEquals("P3001", text(card, R.id.txt_device_serial));
        // Keeps the first reading so that the next wait can prove the card changes as new values
        // arrive.
        final String first = text(card, R.id.txt_primary_measure);
        assertEquals(View.VISIBLE, card.findViewById(R.id.img_battery).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.img_sd_card).getVisibility());
        assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                return !first.equals(text(cards.getChildAt(0), R.id.txt_primary_measure));
            }
        }, 3000));
        // The connection kept the one remembered row (no duplicate).
        assertEquals(1, new AssociatedProbeDatabaseAdapter(context).findAll(null).size());

        // The card's target icon opens the target screen for this probe.
        cards.getChildAt(0).findViewById(R.id.img_target).performClick();
        Activity target = open(main[0]);
        assertTrue(target instanceof TargetValueActivity);
        assertFalse(target.isFinishing());
    }

    @Test
    public void disconnectForgetsProbeAndClosesConnection() throws Exception {
        final StandInProbe probe = StandInProbe.present(context, "TH-S", "P4001", "Bye");
        Activity screen = openConnectionScreen(startApp(2));
        connect(screen, probe);

        // A second click on a connected row disconnects it.
        scanRow(screen, "P4001").findViewById(R.id.grp_connect_disconnect).performClick();
        assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                return !probe.isConnected() && !ProbeHolder.hasProbe("P4001");
            }
        }, 3000));
        // Disconnecting also deletes the remembered row.
        assertEquals(0, new AssociatedProbeDatabaseAdapter(context).findAll(null).size());
        // The probe must have recorded exactly one command with first byte 0x02.
        assertEquals(1, probe.received((byte) 0x02));
    }
}
