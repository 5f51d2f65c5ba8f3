/*
 * Base for retained fragments that inflate a layout chosen by the subclass and run a three-step
 * setup (bind views, set up views, attach listeners) as soon as the view exists and an activity is
 * attached, whichever of those two callbacks comes second. Two flags track view creation and
 * attachment, and each callback sets its flag and then tries the setup. onDetach and onDestroyView
 * clear the flags, so the next attach and view creation run the setup again. It also offers
 * keyboard helpers, and alert helpers that show messages through AlertUtils or log them when no
 * activity is attached.
 */
package com.ixrovo.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.utils.AlertUtils;

public abstract class BaseFragment extends Fragment {
    /**
     * Nullable because the binder looks this view up as optional, so getContainerView may return
     * null.
     */
    @Nullable
    @Bind(R.id.grp_container)
    ViewGroup grpContainer;
    /**
     * True from onViewCreated until onDestroyView; together with isAttached it decides whether
     * setup may run.
     */
    private boolean isViewCreated;
    private boolean isAttached;
    private boolean isDestroyed;
    private static final String TAG = "BaseFragment";

    /**
     * A retained instance keeps its field values when the activity is re-created, so the flags
     * must be cleared by onDetach and onDestroyView for setup to run again.
     */
    BaseFragment() {
        setRetainInstance(true);
    }

    protected ViewGroup getContainerView(){
        return grpContainer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A zero layout id falls back to the must_override_layoutid layout instead of failing to
        // inflate. The view is not attached to the container here; the fragment manager adds it.
        return getLayoutResId() != 0 ? inflater.inflate(getLayoutResId(), container, false) : inflater.inflate(R.layout.must_override_layoutid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The flag is set before the check so that, if the activity is already attached, setup
        // runs here before the superclass callback.
        isViewCreated = true;
        tryViewCreatedAndAttached();
        super.onViewCreated(view, savedInstanceState);
    }

    private void tryViewCreatedAndAttached() {
        if (isViewCreated && isAttached) {
            onViewCreatedAndAttached(getView(), getActivity());
        }
    }

    /**
     * Subclasses that override this must call super, or none of the three init steps will run.
     */
    protected void onViewCreatedAndAttached(View view, Activity activity) {
        init();
    }

    @Override
    public void onAttach(Activity activity) {
        isAttached = true;
        super.onAttach(activity);
        // Runs setup only if the view already exists; otherwise onViewCreated will run it later.
        tryViewCreatedAndAttached();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewCreated = false;
    }

    /**
     * The order matters because initViews and initListeners use fields that only initFields binds.
     */
    private void init() {
        initFields();
        initViews();
        initListeners();
    }

    /**
     * Method will be called first step to initialize fields.
     */
    protected void initFields() {
        // Binds the @Bind fields of this class and of the subclass from the fragment's root view;
        // overrides must call super to keep those fields set.
        ButterKnife.bind(this, getView());
    }

    /**
     * method will be called second step to initialize views
     */
    protected abstract void initViews();

    /**
     * method will be called last step to initialize listeners
     */
    protected abstract void initListeners();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nothing here clears this flag, so isDestroyed stays true once onDestroy has run.
        isDestroyed = true;
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    public abstract int getLayoutResId();

    public boolean onBackPressed() {
        return false;
    }

    public void hideKeyboard() {
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, 0);
    }

    protected void showError(String errorMessage) {
        // A null activity means the fragment is detached, so the message is only logged.
        if (getActivity() != null) {
            AlertUtils.showError(getView(), errorMessage);
        } else {
            Log.e(TAG, "Can't show error because fragment is detached - " + errorMessage);
        }
    }
    protected void showErrorDialog(String errorMessage) {
        if (getActivity() != null) {
            AlertUtils.showErrorDialog(getActivity(), errorMessage);
        } else {
            Log.e(TAG, "Can't show error because fragment is detached - " + errorMessage);
        }
    }

    protected void showSuccess(String successMessage) {
        if (getActivity() != null) {
            AlertUtils.showSuccess(getView(), successMessage);
        } else {
            Log.e(TAG, "Can't show success because fragment is detached - " + successMessage);
        }
    }

    protected void showWarning(String warningMessage) {
        if (getActivity() != null) {
            AlertUtils.showWarning(getView(), warningMessage);
        } else {
            Log.e(TAG, "Can't show warning because fragment is detached - " + warningMessage);
        }
    }

    protected void dismissAlert(){
        AlertUtils.hideSnackbar();
    }

    protected void showSuccessNonHide(String warningMessage) {
        if (getActivity() != null) {
            AlertUtils.showSuccessNonHide(getView(), warningMessage);
        } else {
            Log.e(TAG, "Can't show warning because fragment is detached - " + warningMessage);
        }
    }

}
