package com.ixrovo.android.utils;

import android.os.AsyncTask;

public abstract class AutoAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * The task starts from the constructor. Database tasks run one at a time on the serial
     * executor, and others run in parallel.
     */
    public AutoAsyncTask(boolean isDbTask) {
        if (!isDbTask) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        } else {
            executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[]{});
        }
    }
}
