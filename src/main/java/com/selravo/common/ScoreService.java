/*
 * Builds and sends a score report for one game type to the web service, tagged with the install's
 * identity and device details. The constructor gathers the fixed fields once: the version code
 * with a debug flag, a random per-install UUID kept in obscured preferences, a device string with
 * screen size, and the package name. It then registers this object as the connector's delegate.
 * sendScore puts these fields, a timestamp, the type name and the score into a JSON request and
 * passes it to the connector, whose reply comes back later on another thread and is only logged.
 */
package com.selravo.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.telmenex.nerdtris.Nerdtris;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreService implements WSConnectorDelegate{

	private static final String SCORE_SHARED_PREFS = "scoresettings";
    private static final String SCORE_UUID = "scoreuuid";
	private static final String LOGTAG = "TRACKER";

	String appVersion = null;
	String bundleId = null;
	String platform = "Android";
	/**
	 * Per-install identifier: read from the obscured preferences, or created and stored the first
	 * time any instance is constructed.
	 */
	String uuid;

	boolean debugmode = false;
	
	Activity mAppContext = null;

	private WSConnector mWSConnector = new WSConnector();
	String deviceType;

	public ScoreService(Activity mainActivity) {
		// get App context
		mAppContext = mainActivity;

		// get app version
		PackageInfo pinfo;
		try {
			pinfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
			// Version code as text, e.g. versionCode 42 gives "42".
			appVersion = "" + pinfo.versionCode;
			// True when the package is marked debuggable, in which case sendScore appends "_DEBUG"
			// to the version.
			debugmode = (0 != (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "unknown";
		}

		// generate UUID
		SharedPreferences prefs = new ObscuredSharedPreferences(mAppContext, mAppContext.getSharedPreferences(SCORE_SHARED_PREFS,
				Context.MODE_PRIVATE));
		
		uuid = prefs.getString(SCORE_UUID, null);
		if (null == uuid) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the stored value is in place before the next
			// ScoreService reads it.
			prefs.edit().putString(SCORE_UUID, uuid).commit();
		}
		
		// get device type
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;
        // Device and model names followed by the default display's width then height in pixels,
        // e.g. "… (1080,1920)".
        deviceType = Build.DEVICE + " " + Build.MODEL + " (" + screenWidth + "," + screenHeight + ")";

		// get package name
		bundleId = mainActivity.getApplication().getPackageName();

		mWSConnector.setDelegate(this);
	}

	/**
	 * send new score
	 */
	public void sendScore(String score, Nerdtris.GameType gameType) {
		Log.d(LOGTAG, "send score");

		// build data package
		JSONObject dataPackage = new JSONObject();
		JSONObject sendMessage = new JSONObject();
		try {
			// Local time with a numeric zone offset such as +0100.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			dataPackage.put("ts", formatter.format(new Date()));
			
			if(debugmode){
				dataPackage.put("v", appVersion + "_DEBUG");
			} else {
				dataPackage.put("v", appVersion);
			}
			dataPackage.put("b", bundleId);
			dataPackage.put("p", platform);
			dataPackage.put("u", uuid);
			dataPackage.put("d", deviceType);
			// gameType must be non-null; a NullPointerException here is not caught by the
			// JSONException handler.
			dataPackage.put("t", gameType.getTypeName());
			dataPackage.put("s", score);

			// wrap with request type
			sendMessage.put("requestType", "score");
			sendMessage.put("data", dataPackage);

		} catch (JSONException e) {
			Log.d(LOGTAG, "json creation failed");
			// On a JSON error nothing is sent and the delegate is never called.
			return;
		}

		// Sent as a one-element array, e.g. [{"requestType":"score","data":{"ts":…,"s":…}}].
		String sendString = "[" + sendMessage.toString() + "]";
		Log.d(LOGTAG, "sending: " + sendString);
		// Returns as soon as the worker thread starts; the result arrives in handleResultsOfCall.
		mWSConnector.callWS(sendString);
	}

	/**
	 * Called on the connector's worker thread; the outcome is logged only, with no retry and no
	 * use of the returned data.
	 */
	@Override
	public void handleResultsOfCall(JSONArray resultArray, boolean success, WSConnector.WSResponseResultCode resultCode) {
		if (success) {
			Log.d(LOGTAG, "send score success.");
		} else {
			Log.d(LOGTAG, "send score failed.");
		}
	}
}
