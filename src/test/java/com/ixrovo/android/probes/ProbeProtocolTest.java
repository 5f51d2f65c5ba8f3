/*
 * Checks the protocol rules the probe features rely on: measurement values arriving in two halves
 * are paired by their shared count, unit and configuration bytes are parsed and written back in
 * the same layout, and the advanced configuration yields per-measurement corrections. The pure
 * parsing checks call MeasurementUtils directly. The live checks start the app with StandInProbe
 * devices through the ProbeTestBase helpers, then poll with idleUntil. They also cover a handshake
 * step that is sent again on the same connection, and a handshake that times out and reconnects.
 */
package com.ixrovo.android.probes;

import android.app.Activity;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.MeasurementValuePair;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.MainActivity;
import com.ixrovo.android.utils.MeasurementUtils;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The protocol rules the probe jobs rest on. */
public class ProbeProtocolTest extends ProbeTestBase {

    /**
     * Narrows each int to its low 8 bits, so values above 0x7F, such as 0xFA, can be written as
     * plain hex literals without a cast on each one.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void measurementHalvesAreParsedAndPairedByCount() throws Exception {
        // Both arrays open with the same six header bytes, so each carries the count 263 that
        // pairs them. The first half holds two values and the second holds one.
        byte[] first = bytes(7, 1, 0, 0, 0, 0, 0xFA, 0x43, 0, 0, 0x91, 0x42);
        byte[] second = bytes(7, 1, 0, 0, 0, 0, 0x7A, 0x44);
        assertEquals(263, MeasurementUtils.parseMeasurementCountValue(first));
        assertEquals(Arrays.asList(500f, 72.5f), MeasurementUtils.parseMeasurementValues(first));

        // The second half is stored before the first. This shows that pairing does not depend on
        // arrival order, and that getAllValues stays null until both halves are in.
        MeasurementValuePair pair = new MeasurementValuePair(true, 263);
        pair.setSecondValues(MeasurementUtils.parseMeasurementValues(second));
        assertNull(pair.getAllValues());
        pair.setFirstValues(MeasurementUtils.parseMeasurementValues(first));
        // The result is the first half's values followed by the second's, whichever half was set
        // first.
        assertEquals(Arrays.asList(500f, 72.5f, 1000f), pair.getAllValues());

        // A live VTH-A sends its seven values in two halves; the app publishes them together.
        probeOnCard(new MainActivity[1], "VTH-A", "P9101", 2);
        final ProbeData held = ProbeHolder.getProbeDataBySerial("P9101");
        // Position 6 is filled only from the second half, so once it rises above 1, both halves
        // have been published together.
        assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                return held.getMeasurementByPosition(6) > 1;
            }
        }, 3000));
        assertEquals(45f, held.getMeasurementByPosition(2), 2f);
        assertEquals(58f, held.getMeasurementByPosition(6), 2f);
    }

    @Test
    public void unitsAndConfigurationsAreParsedAndWrittenBackInTheSameLayout() {
        ProbeData probe = new ProbeData();
        probe.setModel("VTH-A");
        MeasurementUtils.parseUnits(bytes(0x30, 1, 0x31, 4, 0x22, 5), probe);
        assertEquals(3, probe.getMeasurementsLength());
        assertEquals(2, probe.getUnit(1).getMeasurementCode());
        assertEquals(4, probe.getUnit(1).getUnitCode());
        assertTrue(probe.getUnit(1).hasFlag(16));
        assertFalse(probe.getUnit(2).hasFlag(16));

        byte[] config = bytes(0, 1, 2, 0, 0x2C, 1, 8, 7, 1, 0, 0, 0, 0x10, 0x0E, 0, 0, 5, 0, 0, 0);
        // One byte short of the 20-byte layout, the configuration is rejected with null.
        assertNull(MeasurementUtils.parseConfig(Arrays.copyOf(config, 19), probe));
        MeasurementUtils.parseConfig(config, probe);
        assertTrue(probe.isSleepEnabled());
        assertFalse(probe.hasAutoOff());
        assertEquals(300, probe.getLcdSleepTime());
        assertEquals(1800, probe.getAutoOffTime());
        assertEquals(5, probe.getTimeConst());
        byte[] written = MeasurementUtils.getConfigurationBytes(probe);
        // Only indexes 1 to 19 are compared. Byte 0 of the written block is left out of the
        // round-trip check.
        assertArrayEquals(Arrays.copyOfRange(config, 1, 20), Arrays.copyOfRange(written, 1, 20));

        // This is 24 bytes of header plus one 5-byte record, the layout that
        // ProbeSettingsTest.record walks. While byte 1 is still 0, the block is rejected with
        // null.
        byte[] advanced = new byte[29];
        assertNull(MeasurementUtils.parseAdvancedConfig(advanced, probe));
        advanced[1] = 1;
        advanced[24] = 1; // temperature offset record, +2.0 °F
        advanced[28] = 0x40;
        MeasurementUtils.parseAdvancedConfig(advanced, probe);
        assertEquals(2f, probe.getCorrection((byte) 2), 0f);
    }

    @Test
    public void unansweredHandshakeStepIsSentAgainAndATimedOutHandshakeReconnects() throws Exception {
        final StandInProbe probe = StandInProbe.present(context, "VT-A", "P9201", "Slow");
        final StandInProbe stalled = StandInProbe.present(context, "VT-S", "P9202", "Stalled");
        // The probe ignores one handshake answer. A connection count of 1 below then shows that
        // the app resent the step instead of reconnecting.
        probe.withholdAnswers(1);
        stalled.setUnresponsive(true);
        Activity screen = openConnectionScreen(startApp(2));
        connect(screen, probe);
        assertEquals("retried on the same connection", 1, probe.getConnectionCount());

        // The stalled step is sent again more than 20 s after the start: the app drops the connection and
        // connects anew.
        scanRow(screen, "P9202").findViewById(R.id.grp_connect_disconnect).performClick();
        // Waits for the first connection attempt, so the backdated start time applies to that
        // attempt.
        assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                return stalled.getConnectionCount() == 1;
            }
        }, 2000));
        ProbeHolder.getProbeDataBySerial("P9202").setConnectionStartMillis(System.currentTimeMillis() - 21000);
        // The probe answers again, so only the forced reconnect has to succeed. The second
        // connection count proves a fresh connection was made.
        stalled.setUnresponsive(false);
        assertTrue(stalled.awaitConnected(8000));
        assertEquals(2, stalled.getConnectionCount());
    }
}
