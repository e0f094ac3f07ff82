package com.tortavel.makeupcontouring.utilities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.tortavel.makeupcontouring.R;

/**
 * Small comments dialog the feed pages can show; it is given no post, so it shows no comment.
 */
public class CommentsPopup extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The text is a fixed string resource, and the OK button has no listener, so it only
		// closes the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle("Comments")
				.setMessage(R.string.no_comment)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
