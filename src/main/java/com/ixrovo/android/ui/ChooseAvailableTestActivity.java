/*
 * Launched for a result, the screen reads the current test and user ids from its Intent, then,
 * once its views are set up, starts an AutoAsyncTask whose background step asks
 * TestDatabaseAdapter for that user's available tests. The task disables the list and shows the
 * progress bar before the query and restores both after it. It then fills the RecyclerView and
 * shows the empty text when nothing came back. Tapping a row ends the activity with that test's
 * id.
 */
package com.ixrovo.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.adapters.AvailableTestsAdapter;
import com.ixrovo.android.utils.AutoAsyncTask;

import java.util.List;

/**
 * Picks the test the next samples are logged to: one of the user's tests that has no samples yet
 * (other than the current test, given in "CurrentTestId"), such as those added in the data files
 * tab. The chosen test's id is returned in "NewTestId" with RESULT_OK; Back returns nothing.
 */
public class ChooseAvailableTestActivity extends BaseActivity implements AvailableTestsAdapter.OnItemClickHandler {

    private RecyclerView recyclerView;
    private View txtEmpty;
    private View progressBar;

    /**
     * Both ids are read only in onCreate and passed unchanged to findAllAvailableTests.
     */
    private int currentTestId;
    private int currentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a current test no test is excluded, since ids start at 1.
        currentTestId = getIntent().getIntExtra("CurrentTestId", 0);
        currentUserId = getIntent().getIntExtra("CurrentUserId", 0);

        init(R.layout.activity_choose_available_test);

        getSupportActionBar().setTitle(getString(R.string.test_id));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void initFields() {
        super.initFields();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        txtEmpty = findViewById(R.id.txt_empty);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void initViews() {
        super.initViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        loadAvailableTests();
    }

    private void loadAvailableTests() {
        new AutoAsyncTask(true) {
            // doInBackground fills this list and onPostExecute reads it, so it is set by the time
            // the adapter is built from it.
            private List<Test> availableTests;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                containerEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                availableTests = new TestDatabaseAdapter(ChooseAvailableTestActivity.this)
                        .findAllAvailableTests(currentTestId, currentUserId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The activity is both the adapter's context and its click handler, so a row tap
                // arrives at onAvailableTestClicked.
                recyclerView.setAdapter(new AvailableTestsAdapter(ChooseAvailableTestActivity.this,
                        ChooseAvailableTestActivity.this, availableTests));
                txtEmpty.setVisibility(availableTests.isEmpty() ? View.VISIBLE : View.GONE);
                containerEnabled(true);
            }
        };
    }

    @Override
    public void onAvailableTestClicked(Test test) {
        returnTest(test);
    }

    private void returnTest(Test test) {
        Intent data = new Intent();
        data.putExtra("NewTestId", test.getId());
        setResult(RESULT_OK, data);
        finish();
    }

    private void containerEnabled(boolean enabled) {
        recyclerView.setEnabled(enabled);
        // The progress bar is visible exactly while the list is disabled, that is, from
        // onPreExecute until onPostExecute has set the adapter.
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves as Back: no result is set, so the caller receives RESULT_CANCELED with no
            // data.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
