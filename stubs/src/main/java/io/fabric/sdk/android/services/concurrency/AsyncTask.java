/*
 * Stand-in for io.fabric.sdk.android.services.concurrency.AsyncTask, the AsyncTask that comes
 * with the Fabric SDK, which no registry here serves. The app subclasses it anonymously with the
 * usual type arguments, overrides onPreExecute/doInBackground/onPostExecute, and calls execute(),
 * executeOnExecutor(AsyncTask.SERIAL_EXECUTOR) and get(); all of that is android.os.AsyncTask's,
 * so this class hands every call on to it.
 */
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
