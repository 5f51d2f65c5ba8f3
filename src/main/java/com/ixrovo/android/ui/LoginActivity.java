/*
 * Signs a user in, or skips straight to MainActivity when a logged-in user is already stored.
 * Login validates email and password, disables the button while Wrapper.login runs with device
 * details, and on success prunes remembered probes beyond the license limit and opens
 * MainActivity. A failure shows the error and re-enables the form. CreateAccountActivity is
 * started for a result, and RESULT_CLOSE_ALL coming back closes this screen too.
 */
package com.ixrovo.android.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;

import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;
import com.ixrovo.android.models.AssociatedProbe;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.Callback;
import com.ixrovo.android.utils.Installation;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.webservices.Wrapper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity which displays a login screen to the user, offering registration as well.
 */
public class LoginActivity extends BaseActivity {

    public static final String EXTRA_UNRECOGNIZED_DEVICE_TOKEN = "extra_unrecognized_device_token";
    /**
     * Used both as the request code for CreateAccountActivity and as the result code that
     * onActivityResult reacts to and passes on to this activity's own caller.
     */
    public static final int RESULT_CLOSE_ALL = 99;
    private static final String TAG = "LoginActivity";

    @Bind(R.id.grp_email) TextInputLayout grpEmail;
    @Bind(R.id.grp_password) TextInputLayout grpPassword;
    @Bind(R.id.btn_login) View btnLogin;
    @Bind(R.id.btn_forgot_password) View btnForgotPassword;
    @Bind(R.id.btn_send_email) View btnCreateAccount;
    @Bind(R.id.progress_bar) View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finish right away when the activity was only brought to front
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Log.w(TAG, "Login activity was brought to front, it's finishing as a workaround.");
            finish();
        } else {
            // With a stored user, the layout is never inflated; the extras check below still runs
            // in both branches.
            if (UserPrefs.getLoggedInUser(this) != null) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                init(R.layout.activity_login);
                getSupportActionBar().hide();
            }
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // A non-empty message under this key is shown as an error; StringUtils.isEmpty
                // treats null and "" alike, so the default of "" skips it.
                String unrecognizedDeviceTokenError = bundle.getString(EXTRA_UNRECOGNIZED_DEVICE_TOKEN, "");
                if (!StringUtils.isEmpty(unrecognizedDeviceTokenError)) {
                    showError(unrecognizedDeviceTokenError);
                }
            }
        }
    }

    @Override
    protected void initFields() {
        super.initFields();
    }

    @Override
    protected void initViews() {
        super.initViews();
        grpEmail.setHint(getString(R.string.email));
        grpPassword.setHint(getString(R.string.password));
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAlert();
                hideKeyboard();
                final String email = grpEmail.getEditText().getText().toString();
                final String password = grpPassword.getEditText().getText().toString();

                // The email is trimmed both for this check and for the call, so " a@b " is sent as
                // "a@b"; the password is not trimmed, so only an empty one is rejected.
                if (email.trim().length() < 1) {
                    showError(getString(R.string.error_email_required));
                } else if (password.length() < 1) {
                    showError(getString(R.string.error_password_required));
                } else {
                    // Disabling the button stops repeat submissions until the callback runs;
                    // onError re-enables it, while onSuccess finishes the activity.
                    btnLogin.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    Wrapper wrapper = Wrapper.getInstance(LoginActivity.this);
                    // Sends the trimmed email, the password, the device manufacturer and model,
                    // and the installation id.
                    wrapper.login(email.trim(), password, Build.MANUFACTURER, Build.MODEL, Installation.id(LoginActivity.this), new Callback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            deleteRememberedProbes();
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        }

                        @Override
                        public void onError(String error) {
                            showError(error);
                            btnLogin.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        grpPassword.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Starts at 0, so the first editor action always passes the time check.
            long lastAction;
            final long MIN_TIME_BETWEEN_ACTIONS = 1000;

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                long now = System.currentTimeMillis();
                // Ignores actions within one second of the last accepted one: at 5000 ms and again
                // at 5600 ms, the second is dropped since 600 is not over 1000. It returns false,
                // so the event is not consumed.
                if (now - lastAction > MIN_TIME_BETWEEN_ACTIONS) {
                    lastAction = now;
                    btnLogin.performClick();
                }
                return false;
            }
        });
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
        btnCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(LoginActivity.this, CreateAccountActivity.class), RESULT_CLOSE_ALL);
            }
        });
    }

    /**
     * Deletes the associated probes that exceed the maximum number of connected probes allowed by the user's license type.
     */
    private void deleteRememberedProbes() {
        new AutoAsyncTask<Void, Void, Void>(true) {
            @Override
            protected Void doInBackground(Void... params) {
                LicenseDatabaseAdapter licenseDatabaseAdapter = new LicenseDatabaseAdapter(LoginActivity.this);
                // The limit comes from the license type of the user now stored as logged in.
                int maxProbeCount = licenseDatabaseAdapter.getLicenseTypeByType(UserPrefs.getLoggedInUser(LoginActivity.this).getLicenseTypeId()).getMaxConnectedProbes();
                AssociatedProbeDatabaseAdapter associatedProbeDatabaseAdapter = new AssociatedProbeDatabaseAdapter(LoginActivity.this);
                List<AssociatedProbe> associatedProbes = associatedProbeDatabaseAdapter.findAll(null);
                int associatedProbesCount = associatedProbes.size();

                if (associatedProbesCount > maxProbeCount) {
                    // Deletes the first (count minus limit) probes in list order: with 5 stored
                    // and a limit of 3, indexes 0 and 1 go and the last three stay.
                    for (int i = 0; i < (associatedProbesCount - maxProbeCount); i++) {
                        AssociatedProbe probeToDelete = associatedProbes.get(i);
                        associatedProbeDatabaseAdapter.delete(probeToDelete.getId());
                    }
                }
                return null;
            }
        };

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches on resultCode rather than requestCode, so any child returning RESULT_CLOSE_ALL
        // closes this activity and sends the same result onward.
        switch (resultCode) {
            case RESULT_CLOSE_ALL:
                setResult(RESULT_CLOSE_ALL);
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
