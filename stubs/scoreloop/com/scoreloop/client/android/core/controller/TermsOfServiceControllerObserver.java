package com.scoreloop.client.android.core.controller;

/**
 * Stand-in for the Scoreloop SDK (not served by any registry): told how the terms dialog ended.
 */
public interface TermsOfServiceControllerObserver {

	/**
	 * accepted is true or false for the user's answer, null when the dialog was cancelled.
	 */
	public void termsOfServiceControllerDidFinish(TermsOfServiceController controller, Boolean accepted);

}
