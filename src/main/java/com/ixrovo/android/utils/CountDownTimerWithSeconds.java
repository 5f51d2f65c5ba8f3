/*
 * Counts down in whole seconds on top of Android's CountDownTimer, calling the abstract onTick
 * with the seconds left and onFinish at the end. The requested duration is increased by one. A
 * single CountDownTimer run is capped at MAX_INTERVAL_SECONDS, and a longer duration is covered by
 * restarting the same timer from its onFinish. timeDifferenceSeconds holds the seconds left beyond
 * the current run. isStarted becomes true on start and false on cancel or on the final finish.
 */
package com.ixrovo.android.utils;

import android.os.CountDownTimer;

public abstract class CountDownTimerWithSeconds {

    private static final long COUNT_DOWN_INTERVAL_MILLIS = 1000;

    /**
     * At 1000 ms per second, 2147483 s is 2147483000 ms, which still fits in the int product
     * computed for the CountDownTimer.
     */
    private static final int MAX_INTERVAL_SECONDS = 2147483;

    private CountDownTimer countDownTimer;

    private int timerDurationSeconds;

    private int timeDifferenceSeconds;

    private int secondsUntilFinish;

    private boolean isStarted;

    public CountDownTimerWithSeconds(int durationSeconds) {
        // One second is added to the requested duration, so asking for 5 gives a countdown of 6
        // seconds.
        timerDurationSeconds = durationSeconds + 1;
        secondsUntilFinish = timerDurationSeconds;
        setupTimer();
    }

    public boolean isStarted() {
        return isStarted;
    }

    private void setupTimer() {
        // For a duration within the cap, the difference is 0; for 3000001 seconds, it is 3000001 -
        // 2147483 = 852518.
        timeDifferenceSeconds = getTimeDifferenceSeconds();
        countDownTimer = new CountDownTimer(getTimerIntervalSeconds() * 1000, COUNT_DOWN_INTERVAL_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The seconds left are the whole seconds of the current run plus the seconds
                // beyond it, and the timer cancels itself once this reaches 0.
                secondsUntilFinish = getSecondsUntilFinished(millisUntilFinished);
                CountDownTimerWithSeconds.this.onTick(secondsUntilFinish);
                if (secondsUntilFinish <= 0) {
                    countDownTimer.cancel();
                }
            }

            @Override
            public void onFinish() {
                // When a run ends with seconds still left, the same capped run is started again
                // after recomputing the difference; otherwise the subclass's onFinish fires.
                secondsUntilFinish--;
                if (secondsUntilFinish > 0) {
                    CountDownTimerWithSeconds.this.onTick(secondsUntilFinish);
                    timeDifferenceSeconds = getTimeDifferenceSeconds();
                    countDownTimer.start();
                } else {
                    CountDownTimerWithSeconds.this.onFinish();
                    isStarted = false;
                }

            }
        };
    }

    private int getTimeDifferenceSeconds() {
        // The difference is clamped at 0, so runs shorter than the cap carry nothing extra.
        return secondsUntilFinish - getTimerIntervalSeconds() >= 0 ? secondsUntilFinish - getTimerIntervalSeconds() : 0;
    }

    private int getTimerIntervalSeconds() {
        int tmpDurationSeconds = timerDurationSeconds;
        if (tmpDurationSeconds > MAX_INTERVAL_SECONDS) {
            tmpDurationSeconds = MAX_INTERVAL_SECONDS;
        }
        return tmpDurationSeconds;
    }

    private int getSecondsUntilFinished(long millisUntilFinished) {
        // Integer division truncates, so 2999 ms left counts as 2 seconds.
        return (int) (millisUntilFinished / COUNT_DOWN_INTERVAL_MILLIS) + timeDifferenceSeconds;
    }

    public void start() {
        // Each start resets the remaining seconds to the full, increased duration.
        secondsUntilFinish = timerDurationSeconds;
        countDownTimer.start();
        isStarted = true;
    }

    public void cancel() {
        countDownTimer.cancel();
        isStarted = false;
    }

    public int getSecondsUntilFinish() {
        return secondsUntilFinish;
    }

    public abstract void onTick(int secondsUntilFinish);

    public abstract void onFinish();
}
