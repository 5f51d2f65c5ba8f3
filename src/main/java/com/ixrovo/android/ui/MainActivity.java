package com.ixrovo.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import butterknife.Bind;

import com.ixrovo.android.Constants;
import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.fragments.BaseFragment;
import com.ixrovo.android.ui.fragments.DataFilesFragment;
import com.ixrovo.android.ui.fragments.ProbesFragment;
import com.ixrovo.android.ui.fragments.WorkflowsFragment;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.Callback;
import com.ixrovo.android.utils.CustomDialogBuilder;
import com.ixrovo.android.utils.FakeDataGenerator;
import com.ixrovo.android.utils.Installation;
import com.ixrovo.android.utils.StorageUtils;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.utils.xml.LogFileParser;
import com.ixrovo.android.webservices.Wrapper;
import com.ixrovo.android.webservices.cmn.GetLicenseResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hosts the three main tabs (probes, workflows, data files) in a ViewPager kept in step with a
 * TabLayout. On every resume it re-sends the installation id to the license check and logs out if
 * the server rejects the device token.
 */
public class MainActivity extends BaseActivity {
    private final static String TAG = MainActivity.class.getSimpleName();
    /**
     * These positions serve as both TabLayout insertion indexes and ViewPager page indexes, and
     * TabAdapter.getItem switches on them. They must stay distinct and within 0 to NUMBER_OF_TABS
     * - 1.
     */
    private final static int TAB_POSITION_PROBES = 0;
    private final static int TAB_POSITION_WORKFLOWS = 1;
    private final static int TAB_POSITION_DATA_FILES = 2;
    /**
     * Request codes dispatched in onActivityResult, so each must be unique.
     */
    public final static int REQUEST_DELEGATED_ERROR_MESSAGE = 431;
    public final static int REQUEST_CODE_SHARE_ACTIVITY = 448;
    private static final String STATE_TAB_SELECTED = "tabSelected";
    /**
     * TOTAL_TABS sets the offscreen page limit and NUMBER_OF_TABS sets getCount. Both are 3 and
     * should match the number of tab positions. With a limit of 3 and 3 pages, all three fragments
     * stay alive, so the fragment lookups below can find them.
     */
    private static final int TOTAL_TABS = 3;
    private static final int NUMBER_OF_TABS = 3;

    @Bind(R.id.view_pager)
    ViewPager viewPager;
    @Bind(R.id.tab_layout)
    TabLayout tabLayout;
    /**
     * Stays 0 (probes) when there is no saved state. It is only written in onCreate, before init
     * builds the views that read it.
     */
    private int selectedTab;
    /**
     * These flags outlive menu re-creation. onCreateOptionsMenu reads them so an item stays
     * disabled while its task runs.
     */
    boolean isGeneratingData;
    private boolean isExportingDatabase;

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu so the test-data items reflect the current flags.
        invalidateOptionsMenu();
        // Runs on every resume, not only on first creation.
        updateDeviceOnServer();
    }

    private void testLogFileParser() {
        InputStream is = null;
        try {
            is = getAssets().open("asdf.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }
        new LogFileParser(MainActivity.this, UserPrefs.getLoggedInUser(this).getId()).parseAndInsert(is, new LogFileParser.ParserListener() {
            @Override
            public void onSuccess(Test test) {
                showSuccess(getString(R.string.test_id_inserted, test.getName()));
            }

            @Override
            public void onError(int errorCode) {
                showError("Error " + errorCode);
            }
        });
    }

    private void updateDeviceOnServer() {
        Wrapper.getInstance(this).licenseCheck(Installation.id(this), new Callback<GetLicenseResponse>() {
            @Override
            public void onSuccess(GetLicenseResponse data) {
                Log.d(getClass().getSimpleName(), "Sending device guid succeeded");
            }

            @Override
            public void onError(String error) {
                Log.d(getClass().getSimpleName(), "Sending device guid failed");
                // Only an error equal to the unrecognized-device-token string forces a logout; any
                // other error is just logged.
                if (error.equals(getString(R.string.unrecognized_device_token))) {
                    logout(true, error);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must happen before init(), because initViews selects and pages to selectedTab.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(STATE_TAB_SELECTED);
        }
        init(R.layout.activity_main);
        // Hardware "goldfish" (emulator) is let through without BLE. On any other device lacking
        // BLE the activity finishes after the toast.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && !"goldfish".equals(Build.HARDWARE)) { // For emulators
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live TabLayout position rather than selectedTab, which never changes after
        // onCreate.
        outState.putInt(STATE_TAB_SELECTED, tabLayout.getSelectedTabPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_main, menu);


        MenuItem generateDataItem = menu.findItem(R.id.action_generate_data);
        MenuItem exportDatabaseItem = menu.findItem(R.id.action_export_data);
        // Test-data items are touched only when WITH_TEST_DATA is set. Otherwise they keep
        // whatever visibility the menu resource gives them.
        if (Constants.WITH_TEST_DATA) {
            updateGenerateData(generateDataItem);
            updateExportDatabase(exportDatabaseItem);
        }

        return true;
    }

    /**
     * A null item means the menu has no such entry, and the call does nothing.
     */
    private void updateGenerateData(MenuItem generateDataItem) {
        if (generateDataItem != null) {
            generateDataItem.setVisible(true);
            if (isGeneratingData) {
                generateDataItem.setEnabled(false);
            } else {
                generateDataItem.setEnabled(true);
            }
        }
    }

    private void updateExportDatabase(MenuItem exportDatabaseItem) {
        if (exportDatabaseItem != null) {
            exportDatabaseItem.setVisible(true);
            if (isExportingDatabase) {
                exportDatabaseItem.setEnabled(false);
            } else {
                exportDatabaseItem.setEnabled(true);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not matched here fall through to BaseActivity, and its result is returned.
        boolean isHandlingResult = true;
        int itemId = item.getItemId();

        if (itemId == R.id.action_user_account) {
            startActivity(new Intent(this, UserProfileActivity.class));
        } else if (itemId == R.id.action_preferences) {
            Intent settingIntent = new Intent(this, PreferenceSettingsActivity.class);
            startActivity(settingIntent);
        } else if (itemId == R.id.action_generate_data) {
            onGenerateDataClicked(item);
        } else if (itemId == R.id.action_export_data) {
            onExportDatabaseClicked(item);
        } else if (itemId == R.id.action_logout) {
            showLogoutDialog();
        } else if (itemId == R.id.action_connect) {
            Intent connectActivity = new Intent(this, ProbeConnectionActivity.class);
            startActivity(connectActivity);
        } else if (itemId == R.id.action_logging) {
            // Logging needs both the license flag and at least one visible probe card.
            if (UserPrefs.getActiveLicense(this).getLogData()) {
                if (getProbesFragment().hasVisibleProbeCards()) {
                    startActivity(new Intent(this, DataLoggingActivity.class));
                } else {
                    AlertUtils.showWarning(viewPager, getString(R.string.error_no_probes_for_logging));
                }
            } else {
                AlertUtils.showError(viewPager, getString(R.string.error_license_placeholder));
            }
        } else if (itemId == R.id.action_select) {
            getDataFilesFragment().startSelectMode();
        } else if (itemId == R.id.action_add_test) {
            getDataFilesFragment().showAddTestDialog();
        } else {
            isHandlingResult = super.onOptionsItemSelected(item);
        }
        return isHandlingResult;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super passes the results of the fragments' own requests on to them.
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_DELEGATED_ERROR_MESSAGE:
                    showProbesDisconnectedError(data);
                    break;
                case REQUEST_CODE_SHARE_ACTIVITY:
                    showSuccessSharing(data);
                    // The message is shown first; the file is deleted only when the result asks
                    // for it.
                    deleteSharedFile(data);
                    break;
            }
        }
    }

    /**
     * Needs deleteSharedFile set to true and a fileName. The name is resolved under the download
     * folder. A missing file is a no-op, and the delete result is not checked.
     */
    private void deleteSharedFile(Intent data) {
        boolean deleteSharedFile = data.getBooleanExtra("deleteSharedFile", false);
        String strFileName = data.getStringExtra("fileName");
        if (deleteSharedFile && strFileName != null) {
            File file = new File(StorageUtils.getDownloadFolder(), strFileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void showProbesDisconnectedError(Intent data) {
        boolean showDisconnectedProbeMessage =
                data.getBooleanExtra("showDisconnectedMessage", false);
        if (showDisconnectedProbeMessage) {
            // A multi-probe disconnect replaces the single-probe message carried in the intent.
            if (didMultipleProbesDisconnect()) {
                showError(getString(R.string.error_multiple_probes_are_disconnected));
            } else {
                String errorMessage = data.getStringExtra("disconnectedMessage");
                showError(errorMessage);
            }
        }
    }

    private void showSuccessSharing(Intent data) {
        String strMessage = data.getStringExtra("resultMessage");
        showSuccessNonHide(strMessage);
    }

    /**
     * onPreExecute disables the item and sets the flag; onPostExecute restores both. The flag
     * keeps the item disabled if the menu is rebuilt meanwhile.
     */
    private void onGenerateDataClicked(final MenuItem item) {
        if (Constants.WITH_TEST_DATA) {
            new AutoAsyncTask(true) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showWarning(getString(R.string.generating_fake_data_warning));
                    item.setEnabled(false);
                    isGeneratingData = true;
                }

                @Override
                protected Void doInBackground(Void... params) {
                    FakeDataGenerator.generateData(MainActivity.this);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    showSuccess(getString(R.string.fake_data_generated));
                    item.setEnabled(true);
                    isGeneratingData = false;
                    invalidateOptionsMenu();
                }
            };
        }
    }

    private void onExportDatabaseClicked(final MenuItem item) {
        if (Constants.WITH_TEST_DATA) {
            // Without storage permission nothing runs. The user has to pick the item again after
            // granting it.
            if (StorageUtils.ensureStoragePermission(this)) {
                new AutoAsyncTask(false) {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showWarning("Exporting Database...");
                        item.setEnabled(false);
                        isExportingDatabase = true;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        StorageUtils.exportDatabaseToSD(MainActivity.this);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        showSuccess("Database Exported!");
                        item.setEnabled(true);
                        isExportingDatabase = false;
                        invalidateOptionsMenu();
                    }
                };
            } else {
                Log.d(TAG, "No storage permissions allowed yet");
            }
        }
    }

    private void showLogoutDialog() {
        new CustomDialogBuilder(this)
                .setMessage(R.string.confirm_logout)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        logout(false, "");
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }


    /**
     * Order: clear the login, disconnect the held probes, finish this screen, then open login.
     * When isFromCheckLicense is true, the message is passed to the login screen as an extra.
     */
    private void logout(boolean isFromCheckLicense, String message) {
        UserPrefs.logOut(this);
        ProbeController probeController = ProbeController.getInstance(this);
        for (ProbeData probe : ProbeHolder.getProbes()) {
            probeController.disconnect(probe, false, false);
        }
        finish();
        Intent loginActivityIntent = new Intent(this, LoginActivity.class);
        if (isFromCheckLicense) {
            Bundle bundle = new Bundle();
            bundle.putString("extra_unrecognized_device_token", message);
            loginActivityIntent.putExtras(bundle);
        }
        startActivity(loginActivityIntent);
    }


    @Override
    protected void initFields() {
        super.initFields();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Each tab is inserted at its position constant, so tab index equals page index.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.probes).setIcon(R.drawable.selector_tab_probes), TAB_POSITION_PROBES);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.workflows).setIcon(R.drawable.selector_tab_workflows), TAB_POSITION_WORKFLOWS);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.data_files).setIcon(R.drawable.selector_tab_datafiles), TAB_POSITION_DATA_FILES);
        // Tab and pager are both set from selectedTab so a restored activity shows the same page.
        tabLayout.getTabAt(selectedTab).select();
        viewPager.setAdapter(new TabAdapter());
        viewPager.setCurrentItem(selectedTab);
        viewPager.setOffscreenPageLimit(TOTAL_TABS);
        getSupportActionBar().setLogo(R.drawable.logo_with_padding);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Two-way sync: swiping the pager selects the tab, and selecting a tab moves the pager and
        // dismisses any alert.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                dismissAlert();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Returns the fragment the manager already holds, if any; otherwise a new instance.
     * getFragments can return null before any fragment is added, hence the check.
     */
    @NonNull
    private DataFilesFragment getDataFilesFragment() {
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DataFilesFragment) {
                    return (DataFilesFragment) fragment;
                }
            }
        }
        // The pager attaches this new instance when getItem returns it; a caller outside the
        // adapter gets an unattached fragment.
        return new DataFilesFragment();
    }

    @NonNull
    private WorkflowsFragment getWorkflowsFragment() {
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WorkflowsFragment) {
                    return (WorkflowsFragment) fragment;
                }
            }
        }
        return new WorkflowsFragment();
    }

    @NonNull
    private ProbesFragment getProbesFragment() {
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ProbesFragment) {
                    return (ProbesFragment) fragment;
                }
            }
        }
        return new ProbesFragment();
    }

    public void hideTabs() {
        tabLayout.setVisibility(View.GONE);
    }

    public void showTabs() {
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * FragmentPagerAdapter calls getItem only for positions that have no fragment yet in the
     * manager. After recreation it reattaches the saved fragments instead.
     */
    private class TabAdapter extends FragmentPagerAdapter {

        TabAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment selectedFragment = null;
            switch (position) {
                case TAB_POSITION_PROBES:
                    selectedFragment = getProbesFragment();
                    break;
                case TAB_POSITION_WORKFLOWS:
                    selectedFragment = getWorkflowsFragment();
                    break;
                case TAB_POSITION_DATA_FILES:
                    selectedFragment = getDataFilesFragment();
                    break;
            }
            // Null for any position outside 0..2; getCount keeps requested positions inside that
            // range.
            return selectedFragment;
        }

        @Override
        public int getCount() {
            return NUMBER_OF_TABS;
        }

    }
}
