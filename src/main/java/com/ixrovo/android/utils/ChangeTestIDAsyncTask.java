/*
 * Renames a test in the local database off the main thread and returns a LimitedWordDialogError.
 * Its error flag and message report either success or a name that another test already uses. The
 * new name arrives as the first execute argument and is trimmed before it is stored.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.Test;

/**
 * Async task to change test's ID
 * 
 * For params: 
 * String MUST be a new `clientTestId`.
 */
public class ChangeTestIDAsyncTask extends AsyncTask<String, LimitedWordDialogError, LimitedWordDialogError> {

    public static final String TAG = "ChangeTestIDAsyncTask";

    private Context context;

    private Test test;

    public ChangeTestIDAsyncTask(Context context, Test test) {
        this.context = context;
        this.test = test;
    }

    @Override
    protected LimitedWordDialogError doInBackground(String... params) {

        LimitedWordDialogError handler = new LimitedWordDialogError();

        // Only the first parameter is read; any further parameters are ignored.
        String newClientTestId = params[0];

        TestDatabaseAdapter dbAdapter = new TestDatabaseAdapter(context);
        // If the trimmed new name equals the current name apart from case, as with "duct a "
        // against "Duct A", the rename goes ahead with no lookup, since the only match could be
        // this test itself.
        try {

            // if user only modified uppercase/lowercase of an existing test's name
            if (newClientTestId.trim().equalsIgnoreCase(test.getName())) {
                test.setName(newClientTestId.trim());
                dbAdapter.updateTestName(test);

                handler.setError(false);
            } else {

                final int userId = UserPrefs.getLoggedInUser(context).getId();

                // The lookup is limited to tests of the logged-in user; a match by another test of
                // that user rejects the rename with the duplicate-name message.
                Test duplicate = dbAdapter.findTestByName(userId, newClientTestId);
                if (duplicate != null) {
                    handler.setError(true);
                    handler.setErrorMessage(context.getString(R.string.error_test_name_duplicated));
                } else {
                    test.setName(newClientTestId.trim());
                    dbAdapter.updateTestName(test);

                    handler.setError(false);
                }
            }

        } catch (DuplicateTestNameException e) {
            // The stored name was refused, so the error is marked for the dialog as above.
            Log.d(TAG, "Test name duplicated", e);
            handler.setError(true);
            handler.setErrorMessage(context.getString(R.string.error_test_name_duplicated));
        }

        // The result object is returned in every case, with its error flag set on each path.
        return handler;
    }

}
