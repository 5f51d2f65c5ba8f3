/*
 * Hosts one container in which the profile, edit-profile and change-password fragments replace one
 * another. onCreate adds the profile fragment only on a fresh start, passing the launching
 * intent's extras as its arguments. goToEdit and goToChangePassword each swap the container's
 * content and push the swap onto the back stack. Back, the up arrow and cancelEdit all go through
 * onBackPressed, which hides the keyboard and restores the profile title before popping.
 */
package com.ixrovo.android.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrovo.android.R;
import com.ixrovo.android.models.Role;
import com.ixrovo.android.ui.fragments.ChangePasswordFragment;
import com.ixrovo.android.ui.fragments.EditUserProfileFragment;
import com.ixrovo.android.ui.fragments.UserProfileFragment;
import com.ixrovo.android.webservices.cmn.GetUserProfileData;

import java.util.ArrayList;

public class UserProfileActivity extends BaseActivity implements UserProfileFragment.Listener,
        EditUserProfileFragment.Listener, ChangePasswordFragment.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init(R.layout.activity_user_profile);

        // Only on first creation: after a restore the fragment manager brings back the existing
        // fragments, and adding here again would put a second profile fragment in the container.
        if (savedInstanceState == null) {
            UserProfileFragment userProfileFragment = new UserProfileFragment();
            Bundle args = getIntent().getExtras();

            userProfileFragment.setArguments(args);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.grp_container, userProfileFragment, "UserProfileFragment")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The up arrow's clicks arrive as android.R.id.home in onOptionsItemSelected, which routes
        // them to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void goToEdit(GetUserProfileData user, ArrayList<Role> roles) {
        // Looks up an instance by the same tag that the replace call below registers, and creates
        // one only if none is found.
        EditUserProfileFragment editUserProfileFragment = (EditUserProfileFragment)
                getSupportFragmentManager().findFragmentByTag("EditUserProfileFragment");

        if (editUserProfileFragment == null) {
            editUserProfileFragment = new EditUserProfileFragment();
        }

        // The edit screen receives its data under the keys USER_DATA and ROLES, so any code
        // reading these arguments must use the same keys.
        Bundle args = new Bundle();
        args.putParcelable("USER_DATA", user);
        args.putParcelableArrayList("ROLES", roles);
        editUserProfileFragment.setArguments(args);

        // Pushing onto the back stack means a later back press pops this transaction and shows the
        // profile fragment again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.grp_container, editUserProfileFragment, "EditUserProfileFragment")
                .addToBackStack("EditUserProfileFragment")
                .commit();
    }

    @Override
    public void goToChangePassword() {
        ChangePasswordFragment changePasswordFragment = (ChangePasswordFragment)
                getSupportFragmentManager().findFragmentByTag("ChangePasswordFragment");

        if (changePasswordFragment == null) {
            changePasswordFragment = new ChangePasswordFragment();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.grp_container, changePasswordFragment, "ChangePasswordFragment")
                .addToBackStack("ChangePasswordFragment")
                .commit();
    }

    @Override
    public void cancelEdit() {
        // Cancelling takes the same path as the back key, so the keyboard is hidden and the title
        // is reset here too.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // Every pushed screen pops back to the profile, so its title is set before popping; with
        // an empty back stack the super call finishes the activity instead.
        setTitle(R.string.user_profile);
        super.onBackPressed();
    }
}
