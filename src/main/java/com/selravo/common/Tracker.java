/*
 * Reports an app installation to the web service until one report succeeds. The constructor
 * records the version code, a debug flag and the package name, then registers this object as the
 * connector's delegate. trackInstallation reads a flag from obscured preferences and, while it is
 * unset, posts an "install" request. handleResultsOfCall sets that flag only when the connector
 * reports success. A failed send is therefore tried again on the next trackInstallation call, and
 * until a success has been stored, each call sends a new request.
 */
package com.selravo.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tracker implements WSConnectorDelegate {

	/**
	 * Preference file for the tracker, kept apart from the score service's file.
	 */
	private static final String TRACKER_SHARED_PREFS = "trackersettings";
	// setting keys
	private static final String KEY_INSTALLATIONSENT = "installationsent";

	private static final String LOGTAG = "TRACKER";

	String appVersion = null;
	String bundleId = null;
	String platform = "Android";

	boolean debugmode = false;
	
	Activity mAppContext = null;

	private WSConnector mWSConnector = new WSConnector();

	public Tracker(Activity mainActivity) {
		// get App context
		mAppContext = mainActivity;

		// get app version
		PackageInfo pinfo;
		try {
			pinfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
			appVersion = "" + pinfo.versionCode;
			// Debuggable builds report their version with a "_DEBUG" suffix.
			debugmode = (0 != (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "unknown";
		}

		// get package name
		bundleId = mainActivity.getApplication().getPackageName();

		mWSConnector.setDelegate(this);
	}

	/**
	 * send new installation
	 */
	public void trackInstallation() {

	    SharedPreferences prefs = new ObscuredSharedPreferences(mAppContext, mAppContext.getSharedPreferences(TRACKER_SHARED_PREFS,
	            Context.MODE_PRIVATE));
	    // Defaults to false, so a fresh install sends the request.
	    boolean alreadysent = prefs.getBoolean(KEY_INSTALLATIONSENT, false);
	    if (!alreadysent) {
	        Log.d(LOGTAG, "send trackInstallation");

	        // build data package
	        JSONObject dataPackage = new JSONObject();
	        JSONObject sendMessage = new JSONObject();
	        try {
	            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	            dataPackage.put("ts", formatter.format(new Date()));
	            
	            if(debugmode){
	                dataPackage.put("v", appVersion + "_DEBUG");
	            } else {
	                dataPackage.put("v", appVersion);
	            }
	            dataPackage.put("b", bundleId);
	            dataPackage.put("p", platform);

	            // wrap with request type
	            sendMessage.put("requestType", "install");
	            sendMessage.put("data", dataPackage);

	        } catch (JSONException e) {
	            Log.d(LOGTAG, "json creation failed");
	            // JSON failure leaves the flag unset, so the next call tries again.
	            return;
	        }

	        // Wrapped in a one-element JSON array, the same framing the score request uses.
	        String sendString = "[" + sendMessage.toString() + "]";
	        Log.d(LOGTAG, "sending: " + sendString);
	        mWSConnector.callWS(sendString);
	    }
	}

	/**
	 * Runs on the connector's worker thread once per request. Only success writes the flag.
	 * Failure leaves it false.
	 */
	@Override
	public void handleResultsOfCall(JSONArray resultArray, boolean success, WSConnector.WSResponseResultCode resultCode) {
		if (success) {
			// save preference to not send installation event again
			SharedPreferences prefs = new ObscuredSharedPreferences(mAppContext, mAppContext.getSharedPreferences(TRACKER_SHARED_PREFS,
					Context.MODE_PRIVATE));
			// Written synchronously, so a trackInstallation call made after this returns sees true
			// and sends nothing.
			prefs.edit().putBoolean(KEY_INSTALLATIONSENT, true).commit();

		} else {
			Log.d(LOGTAG, "send trackinstallation failed.");
		}
	}
}
