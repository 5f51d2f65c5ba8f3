package com.ixrovo.android.utils;

import android.os.AsyncTask;

/**
 * The type parameters are bounded by Void, so both new AutoAsyncTask(true) and
 * new AutoAsyncTask<Void, Void, Void>(true) see doInBackground(Void...) and onPostExecute(Void).
 */
public abstract class AutoAsyncTask<Params extends Void, Progress extends Void, Result extends Void>
        extends AsyncTask<Params, Progress, Result> {

    /**
     * The task starts from the constructor. Database tasks run one at a time on the serial
     * executor, and others run in parallel.
     */
    @SuppressWarnings("unchecked")
    public AutoAsyncTask(boolean isDbTask) {
        if (!isDbTask) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Params[]) new Void[]{});
        } else {
            executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Params[]) new Void[]{});
        }
    }

    @Override
    protected abstract Result doInBackground(Params... params);

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
    }
}
