package com.lorsalin.hezarsharj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the "msg" argument with one button that closes the dialog.
 */
public class NotificationDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Passing null as the listener makes the button only close the dialog. getArguments must
		// not be null here, or this throws.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString("msg"))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
