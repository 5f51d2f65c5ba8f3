/*
 * Hosts a probe's settings screens inside one container, starting with a menu fragment and
 * swapping in one detail fragment per menu choice, each pushed onto the fragment back stack. The
 * probe described by the launching intent sets the toolbar title and subtitle and is matched
 * against failure events from the shared probe controller. Those events are received only between
 * resume and pause. When the same probe fails, the activity returns a disconnect message to its
 * caller and closes.
 */
package com.ixrovo.android.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.ui.fragments.AutoShutOffTimeFragment;
import com.ixrovo.android.ui.fragments.BaseFragment;
import com.ixrovo.android.ui.fragments.CorrectionAndOffsetFragment;
import com.ixrovo.android.ui.fragments.DisplayAndLoggingFragment;
import com.ixrovo.android.ui.fragments.DuctSetupFragment;
import com.ixrovo.android.ui.fragments.KFactorFragment;
import com.ixrovo.android.ui.fragments.LcdScrollingFragment;
import com.ixrovo.android.ui.fragments.LcdSleepTimeFragment;
import com.ixrovo.android.ui.fragments.PrimaryMeasurementFragment;
import com.ixrovo.android.ui.fragments.ProbeSettingsFragment;
import com.ixrovo.android.ui.fragments.SDCardFragment;

import java.util.List;

/**
 * Acts as the menu fragment's listener, so each menu click arrives here as one of the onXxxClicked
 * callbacks.
 */
public class ProbeSettingsActivity extends BaseActivity implements ProbeSettingsFragment.Listener {

    /**
     * Intent extra keys: the first is read on launch, and the other two are written into the
     * result sent back when the probe fails.
     */
    public static final String EXTRA_PROBE_DATA = "probeData";
    public static final String EXTRA_SHOW_DISCONNECTED_MESSAGE =
            "showDisconnectedMessage";
    public static final String EXTRA_DISCONNECTED_MESSAGE =
            "disconnectedMessage";

    /**
     * Last fragment shown or reused by a menu handler; it is reassigned on every navigation and is
     * not cleared when the back stack pops.
     */
    private BaseFragment currentFragment;

    /**
     * Probe this screen was opened for; the intent must carry it, because the title setup and the
     * failure check read it without a null check.
     */
    private ProbeData probeData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_probe_settings);

        probeData = (ProbeData) getIntent().getParcelableExtra(EXTRA_PROBE_DATA);

        // Adds the menu fragment only on a fresh start; after recreation the fragment manager
        // restores the fragments itself, and adding again would stack a second menu.
        if (savedInstanceState == null) {
            openProbeSettings();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing in onPause means probe events are handled only while this
        // screen is in the foreground.
        ProbeController.getInstance(this).addListener(probeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ProbeController.getInstance(this).removeListener(probeListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        switch (item.getItemId()) {

            // The toolbar's up arrow acts like the system back key: it pops the top settings
            // fragment, or finishes the activity when only the menu is left.
            case android.R.id.home:
                this.onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setupActionBar();
    }

    private void setupActionBar() {
        // Both flags are needed so the up arrow appears on the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Dark text on a white bar, so the arrow is tinted dark blue below to match.
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.dark_blue));
        toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.dark_blue));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        setBackArrowColor(R.color.dark_blue);
    }

    @Override
    protected void onDestroy() {
        // The back arrow drawable is shared, so restore its default tint
        setBackArrowColor(R.color.white);
        super.onDestroy();
    }

    /**
     * Tints the back arrow with SRC_ATOP, which keeps its shape and replaces its colour, then
     * installs it as the up indicator.
     */
    private void setBackArrowColor(@ColorRes int colorRes) {
        Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        backArrow.setColorFilter(ContextCompat.getColor(this, colorRes), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
    }

    private void openProbeSettings() {
        // The menu fragment is added rather than replaced and is not put on the back stack, so it
        // stays as the root that back returns to.
        currentFragment = new ProbeSettingsFragment();
        // Every fragment gets the launching intent's extras as its arguments, so they all read the
        // same probe data.
        Bundle args = getIntent().getExtras();
        currentFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.grp_container, currentFragment, "ProbeSettingsFragment")
                .commit();

        // For example, a probe with alias Duct A and serial 1234 shows Duct A as title and 1234 as
        // subtitle.
        getSupportActionBar().setTitle(probeData.getDeviceAlias());
        getSupportActionBar().setSubtitle(probeData.getSerialNumber());

    }

    @Override
    public void onPrimaryMeasurementClicked() {
        // Reuses a fragment already registered under this tag, otherwise creates one; the tag is
        // also the back stack name, so the menu and detail screens pop one level at a time.
        currentFragment = (PrimaryMeasurementFragment) getSupportFragmentManager()
                .findFragmentByTag("PrimaryMeasurementFrag");

        if (currentFragment == null) {
            currentFragment = new PrimaryMeasurementFragment();
        }

        Bundle args = getIntent().getExtras();
        currentFragment.setArguments(args);
        // Replace plus addToBackStack: from the menu, opening this screen and pressing back
        // restores the menu.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.grp_container, currentFragment, "PrimaryMeasurementFrag")
                .addToBackStack("PrimaryMeasurementFrag")
                .commit();
    }

    @Override
    public void onDisplayAndLoggingSetupClicked() {
        // Same find-or-create and push sequence as the primary measurement handler, under the
        // DisplayAndLogging tag.
        currentFragment = (DisplayAndLoggingFragment) getSupportFragmentManager()
                .findFragmentByTag("DisplayAndLogging");

        if (currentFragment == null) {
            currentFragment = new DisplayAndLoggingFragment();
        }

        Bundle args = getIntent().getExtras();
        currentFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.grp_container, currentFragment, "DisplayAndLogging")
                .addToBackStack("DisplayAndLogging")
                .commit();
    }

    @Override
    public void onDuctSetupClicked() {
        // Same navigation pattern for duct setup; tag and back stack name match.
        currentFragment = (DuctSetupFragment) getSupportFragmentManager()
                .findFragmentByTag("DuctSetupFragment");

        if (currentFragment == null) {
            currentFragment = new DuctSetupFragment();
        }

        Bundle args = getIntent().getExtras();
        currentFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.grp_container, currentFragment, "DuctSetupFragment")
                .addToBackStack("DuctSetupFragment")
                .commit();
    }

    @Override
    public void onCorrectionAndOffsetClicked() {
        // Same navigation pattern for correction and offset.
        currentFragment = (CorrectionAndOffsetFragment) getSupportFragmentManager()
                .findFragmentByTag("CorrectionAndOffsetFrag");

        if (currentFragment == null) {
            currentFragment = new CorrectionAndOffsetFragment();
        }

        Bundle args = getIntent().getExtras();
        currentFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.grp_container, currentFragment, "CorrectionAndOffsetFrag")
                .addToBackStack("CorrectionAndOffsetFrag")
                .commit();
    }

    @Override
    public void onLcdScrollingClicked() {
        // Same navigation pattern for LCD scrolling.
        currentFragment = (LcdScrollingFragment) getSupportFragmentManager()
                .findFragmentByTag("LcdScrollingFragment");

        if (currentFragment == null) {
            currentFragment = new LcdScrollingFragment();
        }

        Bundle args = getIntent().getExtras();
        currentFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.grp_container, currentFragment, "LcdScrollingFragment")
                .addToBackStack("LcdScrollingFragment")
                .commit();
    }

    @Override
    public void onLcdSleepTimeClicked() {
        // Same navigation pattern for LCD sleep time.
        currentFragment = (LcdSleepTimeFragment) getSupportFragmentManager()
                .findFragmentByTag("LcdSleepTimeFragment");

        if (currentFragment == null) {
            currentFragment = new LcdSleepTimeFragment();
        }

        Bundle args = getIntent().getExtras();
        currentFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.grp_container, currentFragment, "LcdSleepTimeFragment")
                .addToBackStack("LcdSleepTimeFragment")
                .commit();
    }

    @Override
    public void onAutoShutOffTimeClicked() {
        // Same navigation pattern for auto shut-off time.
        currentFragment = (AutoShutOffTimeFragment) getSupportFragmentManager()
                .findFragmentByTag("AutoShutOffTimeFragment");

        if (currentFragment == null) {
            currentFragment = new AutoShutOffTimeFragment();
        }

        Bundle args = getIntent().getExtras();
        currentFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.grp_container, currentFragment, "AutoShutOffTimeFragment")
                .addToBackStack("AutoShutOffTimeFragment")
                .commit();
    }

    @Override
    public void onKFactorClicked() {
        // Same navigation pattern for the K factor screen.
        currentFragment = (KFactorFragment) getSupportFragmentManager()
                .findFragmentByTag("KFactorFragment");

        if (currentFragment == null) {
            currentFragment = new KFactorFragment();
        }

        Bundle args = getIntent().getExtras();
        currentFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.grp_container, currentFragment, "KFactorFragment")
                .addToBackStack("KFactorFragment")
                .commit();
    }

    @Override
    public void onSDCardClicked() {
        // Same navigation pattern, except that the arguments below also receive the probe field.
        currentFragment = (SDCardFragment) getSupportFragmentManager()
                .findFragmentByTag("SDCardFragment");

        if (currentFragment == null) {
            currentFragment = new SDCardFragment();
        }

        Bundle args = getIntent().getExtras();
        // Puts the probe read in onCreate under the same key it came from, into the bundle that
        // becomes this fragment's arguments.
        args.putParcelable(EXTRA_PROBE_DATA, probeData);
        currentFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.grp_container, currentFragment, "SDCardFragment")
                .addToBackStack("SDCardFragment")
                .commit();
    }

    /**
     * Only the failure callback acts; the other probe events are received and ignored on this
     * screen.
     */
    ProbeController.ProbeUpdateListener probeListener = new ProbeController.ProbeUpdateListener() {
        @Override
        public void onDataChanged(final ProbeData probe) {

        }

        @Override
        public void onMeasurementsChanged(final ProbeData probe) {

        }

        @Override
        public void onProbeConnected(final ProbeData probe) {

        }

        @Override
        public void onConfigurationApplied(final ProbeData probe) {

        }

        @Override
        public void onProbeFailed(final ProbeData probe) {

            // Events for every probe come through the shared controller, so only a failure whose
            // serial number equals this screen's probe closes it.
            if (probe.getSerialNumber().equals(probeData.getSerialNumber())) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SHOW_DISCONNECTED_MESSAGE, true);
                // The format string gets the alias first and the serial number second.
                intent.putExtra(EXTRA_DISCONNECTED_MESSAGE,
                        String.format(getString(R.string.probe_is_disconnected),
                                probe.getDeviceAlias(),
                                probe.getSerialNumber()));
                // The result is RESULT_OK even on disconnect; the caller tells this case apart by
                // the show-message flag and reads the text from the message extra.
                setResult(RESULT_OK, intent);

                // Closes the whole settings screen, including any detail fragment on the back
                // stack.
                finish();
            }
        }

        @Override
        public void onSaveButtonShortClicked(final ProbeData probe) {

        }

        @Override
        public void onSaveButtonLongClicked(final ProbeData probe) {

        }

        @Override
        public void onLogsAvailable(final ProbeData probe, final List<String> fileNames) {

        }
    };
}
