/*
 * Screen where a user asks for a password-reset email. A user who is already logged in is sent on
 * to MainActivity and the screen closes; otherwise the layout is loaded and the action bar hidden.
 * The send button trims and validates the typed email, then disables itself and shows a progress
 * bar while Wrapper.forgotPassword runs. The callback either swaps the button for a success
 * message or re-enables it and shows the error. The keyboard's action key routes to the same
 * button click, throttled to once per second.
 */
package com.ixrovo.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.utils.Callback;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.utils.UserProfileValidator;
import com.ixrovo.android.utils.ValidationException;
import com.ixrovo.android.webservices.Wrapper;

public class ForgotPasswordActivity extends BaseActivity {

    @Bind(R.id.grp_email) TextInputLayout grpEmail;
    @Bind(R.id.txt_reset_password_success) TextView tvResetPasswordSuccess;
    @Bind(R.id.btn_send_email) Button btnSend;
    @Bind(R.id.progress_bar) View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserPrefs.getLoggedInUser(this) != null) {
            // Already logged in - go straight to the main screen
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        else {
            init(R.layout.activity_forgot_password);
            // The action bar is hidden because the layout's own back image, bound to
            // onBackClicked, takes its place.
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        grpEmail.setHint(getString(R.string.email));
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any alert left from an earlier attempt before validating again.
                dismissAlert();

                final String email = grpEmail.getEditText().getText().toString().trim();
                // Invalid input sends nothing; isValidEmail has already shown the error.
                if (isValidEmail(email)) {

                    // Disabled while the request is pending; onError enables it again, while
                    // success hides it instead.
                    btnSend.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);

                    Wrapper.getInstance(ForgotPasswordActivity.this).forgotPassword(email, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            dismissAlert();
                            // INVISIBLE rather than GONE keeps the button's space in the layout.
                            btnSend.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.GONE);
                            tvResetPasswordSuccess.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(String error) {
                            btnSend.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            showError(error);
                        }
                    });
                }
            }
        });

        // The keyboard's action key sends through the button's click handler, so it gets the same
        // validation.
        grpEmail.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            private final long MIN_TIME_BETWEEN_ACTIONS = 1000;
            private long lastAction;

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                final long now = System.currentTimeMillis();
                // Actions within 1000 ms of the last accepted one are ignored. For example,
                // actions at 0 ms and 400 ms click only once, and a third at 1200 ms clicks again.
                // lastAction starts at 0, so the first action passes.
                if (now - lastAction > MIN_TIME_BETWEEN_ACTIONS) {
                    lastAction = now;
                    btnSend.performClick();
                }
                // Returning false leaves the event unconsumed, so the system's default handling
                // for the action still runs.
                return false;
            }
        });
    }

    @OnClick(R.id.img_back)
    void onBackClicked() {
        onBackPressed();
    }

    private boolean isValidEmail(String email) {
        boolean valid = false;
        // A ValidationException shows its message resource and leaves valid false, so the caller
        // sends nothing.
        try {
            valid = UserProfileValidator.isValidEmail(email, email);
        }
        catch (ValidationException e) {
            showError(getString(e.getErrorMessageResource()));
        }
        return valid;
    }
}
