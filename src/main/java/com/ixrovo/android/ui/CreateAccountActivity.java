package com.ixrovo.android.ui;

import android.os.Bundle;
import android.view.ViewGroup;

import com.ixrovo.android.R;
import com.ixrovo.android.ui.fragments.CreateAccountFragment;

/**
 * Hosts the sign-up form. It is a LoginActivity, so it keeps the login screen's start checks and
 * hidden action bar, and it passes RESULT_CLOSE_ALL on to LoginActivity, which then closes too.
 * The form fragment has its own back button.
 */
public class CreateAccountActivity extends LoginActivity {

    private static final String TAG_CREATE_ACCOUNT = "CreateAccountFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LoginActivity.onCreate may already have finished this screen, for example when a user is
        // logged in. The fragment is added once, to the container BaseActivity inflated.
        if (!isFinishing() && getSupportFragmentManager().findFragmentByTag(TAG_CREATE_ACCOUNT) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.grp_container, new CreateAccountFragment(), TAG_CREATE_ACCOUNT)
                    .commit();
        }
    }

    /**
     * LoginActivity.onCreate asks for the login layout; this screen shows its own instead.
     */
    @Override
    protected void init(int contentViewResId) {
        super.init(R.layout.activity_create_account);
    }

    /**
     * The login form's binder is not used here, since this layout has none of its views. Only the
     * container that alerts are shown in is looked up.
     */
    @Override
    protected void initFields() {
        grpContainer = (ViewGroup) findViewById(R.id.grp_container);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initListeners() {
    }
}
