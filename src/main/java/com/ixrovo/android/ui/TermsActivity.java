package com.ixrovo.android.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovo.android.Constants;
import com.ixrovo.android.R;
import com.ixrovo.android.cmn.UserAccountCreationData;
import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;
import com.ixrovo.android.models.AssociatedProbe;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.Callback;
import com.ixrovo.android.utils.Installation;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.webservices.Wrapper;

import java.util.List;

/**
 * Shows links to the terms and conditions and the privacy policy. Accepting registers the account
 * passed in the "userData" extra. Registration logs the new user in and fetches the license, so
 * success ends like a login: the main screen opens and the login screens are closed. Any error,
 * including a refused license, is shown here and Accept can be tapped again.
 */
public class TermsActivity extends BaseActivity {

    private TextView txtTermsLink;
    private TextView txtPrivacyLink;
    private Button btnAccept;
    private View progressBar;

    private UserAccountCreationData userData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userData = getIntent().getParcelableExtra("userData");

        init(R.layout.activity_terms);

        getSupportActionBar().setTitle(getString(R.string.terms_and_conditions));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void initFields() {
        super.initFields();
        txtTermsLink = (TextView) findViewById(R.id.txt_terms_link);
        txtPrivacyLink = (TextView) findViewById(R.id.txt_privacy_link);
        btnAccept = (Button) findViewById(R.id.btn_accept);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setLink(txtTermsLink, Constants.TERMS_AND_CONDITION_URL, getString(R.string.terms_and_conditions));
        setLink(txtPrivacyLink, Constants.PRIVACY_POLICY_URL, getString(R.string.privacy_policy));
    }

    /**
     * The text opens the url in the browser when tapped.
     */
    private void setLink(TextView textView, String url, String text) {
        textView.setText(Html.fromHtml("<a href=\"" + url + "\">" + TextUtils.htmlEncode(text) + "</a>"));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlert();
                // The button stays disabled until the callback runs; only the error path turns it
                // back on.
                btnAccept.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                Wrapper.getInstance(TermsActivity.this).register(
                        userData.getEmail(),
                        userData.getPassword(),
                        userData.getFirstName(),
                        userData.getLastName(),
                        userData.getBusinessName(),
                        userData.getPhoneNumber(),
                        userData.getRoleId(),
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Installation.id(TermsActivity.this),
                        new Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                deleteRememberedProbes();
                                // Clearing the task closes LoginActivity and CreateAccountActivity
                                // below this screen, so Back from the main screen leaves the app.
                                Intent intent = new Intent(TermsActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onError(String errorMessage) {
                                showError(errorMessage);
                                btnAccept.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            }
        });
    }

    /**
     * Same pruning as after a login: the associated probes beyond the license's maximum number of
     * connected probes are deleted, the first ones in findAll order going first.
     */
    private void deleteRememberedProbes() {
        new AutoAsyncTask(true) {
            @Override
            protected Void doInBackground(Void... params) {
                LicenseDatabaseAdapter licenseDatabaseAdapter = new LicenseDatabaseAdapter(TermsActivity.this);
                int maxProbeCount = licenseDatabaseAdapter.getLicenseTypeByType(UserPrefs.getLoggedInUser(TermsActivity.this).getLicenseTypeId()).getMaxConnectedProbes();
                AssociatedProbeDatabaseAdapter associatedProbeDatabaseAdapter = new AssociatedProbeDatabaseAdapter(TermsActivity.this);
                List<AssociatedProbe> associatedProbes = associatedProbeDatabaseAdapter.findAll(null);
                int associatedProbesCount = associatedProbes.size();

                if (associatedProbesCount > maxProbeCount) {
                    for (int i = 0; i < (associatedProbesCount - maxProbeCount); i++) {
                        associatedProbeDatabaseAdapter.delete(associatedProbes.get(i).getId());
                    }
                }
                return null;
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
