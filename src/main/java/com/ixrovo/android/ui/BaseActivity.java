/*
 * Base activity that the app's screens extend. A subclass calls init with its layout, which builds
 * the shared toolbar layout, inflates the subclass layout into grp_container and then runs the
 * initFields, initViews and initListeners hooks in that order. While the activity is resumed, a
 * probe listener registered with ProbeController records failed and reconnected probes in
 * ProbeHolder, shows snackbar alerts and sets a static flag that didMultipleProbesDisconnect reads
 * once. Back presses go to BaseFragments before default handling, and instance state saving is
 * suppressed.
 */
package com.ixrovo.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.ui.fragments.BaseFragment;
import com.ixrovo.android.utils.AlertUtils;

import java.util.List;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    /**
     * Created once on first resume and reused, so onPause removes the same instance that onResume
     * added.
     */
    private ProbeController.ProbeUpdateListener probeUpdateListener;
    /**
     * True only between onResume and onPause; returned by isInForeground.
     */
    private boolean isResumed;
    /**
     * Fallback used by isDestroyed on API level 16 and lower.
     */
    private boolean isDestroyed;
    /**
     * Filled by ButterKnife in initFields and null before init runs; the show methods anchor their
     * alerts on it.
     */
    @Bind(R.id.grp_container) ViewGroup grpContainer;

    /**
     * Static, so it is shared by every instance; the failure listener sets or clears it, and
     * didMultipleProbesDisconnect clears it when read.
     */
    private static boolean multipleProbesDisconnected = false;

    /**
     * Read-once check: when the flag is true it returns true and resets the flag, so an immediate
     * second call returns false.
     */
    public static boolean didMultipleProbesDisconnect() {
        if (multipleProbesDisconnected) {
            multipleProbesDisconnected = false;
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The non-null promise holds only after init has installed the toolbar through setupActionBar.
     */
    @NonNull
    @Override
    public ActionBar getSupportActionBar() {
        return super.getSupportActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        // Uses the framework's own isDestroyed above API 16 and the flag set in onDestroy
        // otherwise.
        return Build.VERSION.SDK_INT > 16 ? super.isDestroyed() : isDestroyed;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // super is not called, so no instance state is saved
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super is not called, so no instance state is saved
    }

    public boolean isInForeground() {
        return isResumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (probeUpdateListener == null) {
            probeUpdateListener = createProbeUpdateListener();
        }
        // Probe events reach this activity only while it is resumed.
        ProbeController.getInstance(this).addListener(probeUpdateListener);
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ProbeController.getInstance(this).removeListener(probeUpdateListener);
        isResumed = false;
    }

    public void hideKeyboard() {
        // When no view has focus there is no window token to use, so nothing happens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Order matters: the base layout must be set before the toolbar and container can be found,
     * and binding runs after inflation so grp_container exists when initFields binds it.
     */
    protected void init(int contentViewResId) {
        setContentView(R.layout.activity_base);
        setupActionBar();
        inflateInnerLayout(contentViewResId);
        initFields();
        initViews();
        initListeners();
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These four screens hide the toolbar shadow; every other screen keeps it.
        if (this instanceof MainActivity
                || this instanceof DataLoggingActivity
                || this instanceof DuctTraverseActivity
                || this instanceof GraphActivity) {
            View shadow = findViewById(R.id.view_toolbar_shadow);
            shadow.setVisibility(View.GONE);
        }
    }

    private void inflateInnerLayout(int contentViewResId) {
        ViewGroup container = (ViewGroup) findViewById(R.id.grp_container);
        // Passing the container as root attaches the subclass layout inside it.
        View.inflate(this, contentViewResId, container);
    }

    @Override
    public void onBackPressed() {
        // Let the first BaseFragment that handles the back press consume it
        boolean isHandled = false;
        // Skips the loop when the manager returns no fragment list.
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) fragment;
                    // Fragments are asked in list order, and only BaseFragments are asked; the
                    // first that returns true stops the loop, and when none does the default back
                    // behaviour runs.
                    isHandled = baseFragment.onBackPressed();
                    if (isHandled) {
                        break;
                    }
                }
            }
        }
        if (!isHandled) {
            super.onBackPressed();
        }
    }

    protected void initFields() {
        ButterKnife.bind(this);
    }

    protected void initViews() {
    }

    protected void initListeners() {
    }

    /**
     * This and the following show methods all anchor their alerts on grpContainer.
     */
    protected void showError(String message) {
        AlertUtils.showError(grpContainer, message);
    }

    protected void showErrorDialog(String message) {
        AlertUtils.showErrorDialog(this, message);
    }

    protected void showSuccess(String message) {
        AlertUtils.showSuccess(grpContainer, message);
    }

    protected void showWarning(String message) {
        AlertUtils.showWarning(grpContainer, message);
    }

    protected void showSuccessNonHide(String message) {
        AlertUtils.showSuccessNonHide(grpContainer, message);
    }

    protected void dismissAlert() {
        AlertUtils.hideSnackbar();
    }

    protected boolean isSnackbarShown() {
        return AlertUtils.isSnackbarShown();
    }

    protected ViewGroup getContainerView() {
        return grpContainer;
    }

    @NonNull
    private ProbeController.ProbeUpdateListener createProbeUpdateListener() {
        return new ProbeController.ProbeUpdateListener() {

            @Override
            public void onProbeConnected(ProbeData probe) {
                // A probe that comes back is removed from the disconnected set, and the alert is
                // dismissed only if that probe was actually in the set.
                boolean removed = ProbeHolder.removeDisconnectedProbe(probe.getSerialNumber());
                if (removed) {
                    dismissAlert();
                }
            }

            @Override
            public void onProbeFailed(final ProbeData probe) {

                // Recorded before the screen checks below, so the disconnected count stays correct
                // even on screens that show no alert.
                ProbeHolder.addDisconnectedProbe(probe.getSerialNumber());
                Log.d(TAG, "Disconnected probes count = " + ProbeHolder.getDisconnectedProbesCount());

                if (BaseActivity.this == null) {
                    return;
                }

                // Because && binds tighter than ||, this reads as (LoginActivity but not
                // CreateAccountActivity) or ProbeConnectionActivity; those screens show no
                // disconnect alert.
                if (BaseActivity.this instanceof LoginActivity && !(BaseActivity.this instanceof CreateAccountActivity)
                        || BaseActivity.this instanceof ProbeConnectionActivity) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: probe A fails, the count is 1 and its own message is shown with
                        // alias and serial; then probe B fails while that snackbar is still up,
                        // the count is 2 and the combined message replaces it with the flag set.
                        if (ProbeHolder.getDisconnectedProbesCount() > 1 && isSnackbarShown()) {
                            showError(getString(R.string.error_multiple_probes_are_disconnected));
                            multipleProbesDisconnected = true;
                        } else {
                            showError(String.format(getString(R.string.probe_is_disconnected), probe.getDeviceAlias(), probe.getSerialNumber()));
                            multipleProbesDisconnected = false;
                        }
                    }
                });
            }

            @Override
            public void onDataChanged(ProbeData probe) {
            }

            @Override
            public void onMeasurementsChanged(ProbeData probe) {
            }

            @Override
            public void onConfigurationApplied(ProbeData probe) {
            }

            @Override
            public void onSaveButtonShortClicked(ProbeData probe) {
                // A short press and a long press both lead to the same warning.
                Log.d(TAG, "Save button clicked short");
                showSaveInactiveError();
            }

            @Override
            public void onSaveButtonLongClicked(ProbeData probe) {
                Log.d(TAG, "Save button clicked long");
                showSaveInactiveError();
            }

            @Override
            public void onLogsAvailable(ProbeData probe, List<String> logs) {
            }

            private void showSaveInactiveError() {
                // Data logging, duct traverse and login screens show no save warning.
                if (BaseActivity.this == null
                        || BaseActivity.this instanceof DataLoggingActivity
                        || BaseActivity.this instanceof DuctTraverseActivity
                        || BaseActivity.this instanceof LoginActivity) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWarning(getString(R.string.warning_save_is_inactive));
                    }
                });
            }
        };
    }

    /**
     * Sets each dialog button that exists to the primary color; getButton gives null for a button
     * the dialog lacks, and that button is skipped.
     */
    private void colorizeDialogNow(AlertDialog dialog) {
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        if (negativeButton != null) {
            negativeButton.setTextColor(getResources().getColor(R.color.primary));
        }
        if (positiveButton != null) {
            positiveButton.setTextColor(getResources().getColor(R.color.primary));
        }
        if (neutralButton != null) {
            neutralButton.setTextColor(getResources().getColor(R.color.primary));
        }
    }
}
