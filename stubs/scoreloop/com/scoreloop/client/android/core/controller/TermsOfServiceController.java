package com.scoreloop.client.android.core.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;

/**
 * Stand-in for the Scoreloop SDK (not served by any registry): shows the terms of service in a
 * plain dialog and keeps the answer in the current session.
 */
public class TermsOfServiceController {

	private final TermsOfServiceControllerObserver mObserver;

	public TermsOfServiceController(TermsOfServiceControllerObserver observer) {
		mObserver = observer;
	}

	public void query(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Terms of Service")
				.setMessage("Accept the terms of service to take part in the online leaderboards.")
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish(TermsOfService.Status.ACCEPTED, true);
					}
				})
				.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish(TermsOfService.Status.REJECTED, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mObserver.termsOfServiceControllerDidFinish(TermsOfServiceController.this, null);
					}
				})
				.show();
	}

	private void finish(TermsOfService.Status status, boolean accepted) {
		Session.getCurrentSession().getUsersTermsOfService().setStatus(status);
		mObserver.termsOfServiceControllerDidFinish(this, accepted);
	}
}
