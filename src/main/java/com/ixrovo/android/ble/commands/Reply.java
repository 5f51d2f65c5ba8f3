package com.ixrovo.android.ble.commands;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The awaited answer of one probe to one command. Answers are recognised from the
 * ProbeController events about that probe (they arrive on the Bluetooth threads) or from the
 * probe's state, which is checked every POLL_INTERVAL_MILLIS while waiting.
 */
abstract class Reply {
    static final int CONFIGURATION_APPLIED = 1;
    static final int DATA_CHANGED = 2;
    static final int PROBE_CONNECTED = 3;
    static final int PROBE_FAILED = 4;

    private static final long POLL_INTERVAL_MILLIS = 50;

    private static final List<Reply> pendingReplies = new CopyOnWriteArrayList<>();

    /**
     * Registered once and kept, so the listener list of ProbeController is not changed on every
     * command while the Bluetooth threads go through it.
     */
    private static final ProbeController.ProbeUpdateListener eventListener = new ProbeController.ProbeUpdateListener() {
        @Override
        public void onMeasurementsChanged(ProbeData probe) {
        }

        @Override
        public void onConfigurationApplied(ProbeData probe) {
            dispatch(CONFIGURATION_APPLIED, probe);
        }

        @Override
        public void onDataChanged(ProbeData probe) {
            dispatch(DATA_CHANGED, probe);
        }

        @Override
        public void onProbeConnected(ProbeData probe) {
            dispatch(PROBE_CONNECTED, probe);
        }

        @Override
        public void onProbeFailed(ProbeData probe) {
            dispatch(PROBE_FAILED, probe);
        }

        @Override
        public void onLogsAvailable(ProbeData probe, List<String> logs) {
        }

        @Override
        public void onSaveButtonShortClicked(ProbeData probe) {
        }

        @Override
        public void onSaveButtonLongClicked(ProbeData probe) {
        }
    };

    protected final ProbeData probe;
    private boolean answered;

    Reply(ProbeData probe) {
        this.probe = probe;
    }

    static synchronized void listenTo(ProbeController probeController) {
        if (!probeController.hasListener(eventListener)) {
            probeController.addListener(eventListener);
        }
    }

    private static void dispatch(int event, ProbeData probe) {
        if (probe == null || probe.getSerialNumber() == null) {
            return;
        }
        for (Reply reply : pendingReplies) {
            if (probe.getSerialNumber().equals(reply.probe.getSerialNumber())) {
                reply.onEvent(event);
            }
        }
    }

    /**
     * Whether this event about the probe is the answer.
     */
    boolean isAnswer(int event) {
        return false;
    }

    /**
     * Whether the probe's state already shows the answer.
     */
    boolean isAnswerVisible() {
        return false;
    }

    /**
     * Must be called before the command is sent, so a quick answer is not missed.
     */
    void expect() {
        pendingReplies.add(this);
    }

    /**
     * Blocks until the answer came, the probe failed or the time is over. Returns false on timeout.
     */
    boolean await(long timeoutMillis) throws InterruptedException {
        // System time, not SystemClock: the wait must not depend on the main looper's clock.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        try {
            synchronized (this) {
                while (!answered && !isAnswerVisible()) {
                    long leftMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                    if (leftMillis <= 0) {
                        return false;
                    }
                    wait(Math.min(leftMillis, POLL_INTERVAL_MILLIS));
                }
                return true;
            }
        } finally {
            pendingReplies.remove(this);
        }
    }

    private synchronized void onEvent(int event) {
        if (event == PROBE_FAILED || isAnswer(event)) {
            answered = true;
            notifyAll();
        }
    }
}
