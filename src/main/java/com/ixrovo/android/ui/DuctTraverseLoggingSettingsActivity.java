package com.ixrovo.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.models.DuctTraverseScreenData;
import com.ixrovo.android.ui.fragments.BaseFragment;
import com.ixrovo.android.ui.fragments.CorrectionAndOffsetFragment;
import com.ixrovo.android.ui.fragments.DuctTraverseLoggingSettingsFragment;
import com.ixrovo.android.ui.fragments.PrimaryMeasurementFragment;
import com.ixrovo.android.utils.DuctTraverseLoggingSettingsCallback;

/**
 * Hosts the duct traverse logging settings in grp_container, with the launching intent's extras
 * (the "ductTraverseScreenData" from the setup screen) as the fragment's arguments. The probe's
 * primary measurement and corrections screens are added on top of it with a back stack entry,
 * while the settings fragment is only hidden, so its choices survive. Next starts the traverse
 * itself; when that ends with RESULT_LOGGING_DONE the result is passed back and this screen closes.
 */
public class DuctTraverseLoggingSettingsActivity extends BaseActivity implements DuctTraverseLoggingSettingsCallback {

    public static final int REQUEST_DUCT_TRAVERSE = 1;

    private static final String TAG_LOGGING_SETTINGS = "DuctTraverseLoggingSettingsFragment";
    private static final String TAG_PRIMARY_MEASUREMENT = "PrimaryMeasurementFrag";
    private static final String TAG_CORRECTION_AND_OFFSET = "CorrectionAndOffsetFrag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_duct_traverse_logging_settings);

        // No instance state is saved (see BaseActivity), so the fragment is looked up rather than
        // relying on savedInstanceState being null.
        if (getLoggingSettingsFragment() == null) {
            openLoggingSettings();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void openLoggingSettings() {
        BaseFragment fragment = new DuctTraverseLoggingSettingsFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.grp_container, fragment, TAG_LOGGING_SETTINGS)
                .commit();
    }

    private DuctTraverseLoggingSettingsFragment getLoggingSettingsFragment() {
        return (DuctTraverseLoggingSettingsFragment) getSupportFragmentManager().findFragmentByTag(TAG_LOGGING_SETTINGS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // action_next is handled by DuctTraverseLoggingSettingsFragment and hidden by the probe
        // settings fragments.
        getMenuInflater().inflate(R.menu.activity_duct_traverse_logging_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            // Up acts like Back, so a probe settings screen returns to the settings first.
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super hands the probe selection result on to the fragment that asked for it.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DUCT_TRAVERSE && resultCode == DuctTraverseActivity.RESULT_LOGGING_DONE) {
            setResult(DuctTraverseActivity.RESULT_LOGGING_DONE);
            finish();
        }
    }

    @Override
    public void onOptionsNext(Bundle bundle) {
        Intent intent = new Intent(this, DuctTraverseActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_DUCT_TRAVERSE);
    }

    @Override
    public void onStartPrimaryMeasurement(ProbeData probeData) {
        Bundle args = new Bundle();
        args.putParcelable(ProbeSettingsActivity.EXTRA_PROBE_DATA, probeData);
        args.putBoolean(PrimaryMeasurementFragment.EXTRA_IS_MEASUREMENT_TYPE_FOR_DUCT_TRAVERSE, true);
        showProbeRelatedSettingsFragment(new PrimaryMeasurementFragment(), args, TAG_PRIMARY_MEASUREMENT);
    }

    @Override
    public void onStartCorrectionsAndOffset(ProbeData probeData) {
        Bundle args = new Bundle();
        args.putParcelable(ProbeSettingsActivity.EXTRA_PROBE_DATA, probeData);
        args.putBoolean(CorrectionAndOffsetFragment.EXTRA_IS_DUCT_TRAVERSE, true);
        showProbeRelatedSettingsFragment(new CorrectionAndOffsetFragment(), args, TAG_CORRECTION_AND_OFFSET);
    }

    private void showProbeRelatedSettingsFragment(Fragment fragment, Bundle args, String tag) {
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .hide(getLoggingSettingsFragment())
                .add(R.id.grp_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Called by the probe settings fragments on back, before the back stack pops them. The
     * settings fragment is not resumed again, so its title and subtitle are put back here.
     */
    @Override
    public void onRemoveProbeRelatedSettingsFragment() {
        restoreTitle();
    }

    private void restoreTitle() {
        getSupportActionBar().setTitle(getString(R.string.duct_traverse_logging_settings));
        DuctTraverseScreenData screenData = getIntent().getParcelableExtra(DuctTraverseActivity.EXTRA_DUCT_TRAVERSE_SCREEN_DATA);
        if (screenData != null) {
            getSupportActionBar().setSubtitle(screenData.isRectangular() ? R.string.rectangular : R.string.circular);
        }
    }

    @Override
    public void onPrimaryMeasurementChanged(ProbeData probeData) {
        DuctTraverseLoggingSettingsFragment fragment = getLoggingSettingsFragment();
        if (fragment != null) {
            fragment.updateProbPrimaryMeasurementType(probeData);
        }
    }

    /**
     * Comes on the Bluetooth thread when the selected probe fails. The settings fragment clears
     * the selection itself; a probe settings screen of that probe is closed.
     */
    @Override
    public void onProbeDisconnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (!isDestroyed() && !fragmentManager.isStateSaved() && fragmentManager.getBackStackEntryCount() > 0) {
                    restoreTitle();
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });
    }
}
