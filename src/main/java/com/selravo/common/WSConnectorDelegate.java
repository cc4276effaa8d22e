/*
 * Callback through which a connector reports each request's outcome on its worker thread.
 */
package com.selravo.common;

import org.json.JSONArray;

public interface WSConnectorDelegate {
	
	public void handleResultsOfCall(JSONArray resultArray, boolean success, WSConnector.WSResponseResultCode resultCode);

}
