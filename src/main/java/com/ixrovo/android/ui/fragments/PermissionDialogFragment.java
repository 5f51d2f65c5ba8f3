package com.ixrovo.android.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.View;

import com.ixrovo.android.R;

/**
 * Dialog to allow showing a message to the user that location permission is going to be requested.
 */
public class PermissionDialogFragment extends AppCompatDialogFragment {
	private static final String TAG = "PermissionDialogFrag";

	/**
	 * Dialog will call onPermissionDialogOK if the OK button is clicked by user.
	 */
	public interface PermissionDialogListener {
		void onPermissionDialogOK();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog built by the superclass is not used. A new one is built and returned below.
		super.onCreateDialog(savedInstanceState);

		AppCompatDialog retVal = new AppCompatDialog(getContext());

		retVal.setContentView(R.layout.dialog_permission);
		retVal.setTitle(R.string.location_required);

		View positiveView = retVal.findViewById(R.id.btn_ok);
		positiveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host activity is looked up at click time, so a recreated activity still gets
				// the call.
				if (getActivity() instanceof PermissionDialogListener) {
					((PermissionDialogListener) getActivity()).onPermissionDialogOK();
				} else {
					// The dialog is still dismissed even when no listener is found.
					Log.e(TAG, "Parent activity MUST implement PermissionDialogListener!");
				}

				dismiss();
			}
		});

		return retVal ;
	}
}
