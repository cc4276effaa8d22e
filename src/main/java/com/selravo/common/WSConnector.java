/*
 * Each request is posted as UTF-8 text, and only an HTTP 200 reply is parsed, as a JSON object.
 * Its "respid" field decides success and its "respdata" field holds the result, either an array or
 * a single object wrapped into one. Every outcome is mapped to a WSResponseResultCode and passed
 * to the delegate once, together with a success flag and the data array, which is null unless the
 * reply was accepted. The delegate is shared by every call on the instance and is read when the
 * reply is handled. makeCall being synchronized only serializes the thread start, so several
 * requests can be in flight at once.
 */
package com.selravo.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts a text body to the service URL on a new thread and reports the outcome to the
 * delegate on that thread.
 */
public class WSConnector {

    private static final String LOGTAG = "WSCONNECTOR";

    /**
     * The query string carries application and credential parameters; makeCall strips it before
     * logging.
     */
    private static final String wsUrlString = "https://www.scoreservice.example/webservices/appservice/ajaxdispatch.php?application=app&user=USER_PLACEHOLDER&password=PASSWORD_PLACEHOLDER";

    /**
     * Codes set here: OK when "respid" is "ok". FAIL_URLCONNECTION for a non-200 status or
     * ClientProtocolException. FAIL_JSON_PARSE when the body is not a JSON object.
     * FAIL_DATA_ELEMENT when "respid" or a usable "respdata" is missing. FAIL for a non-"ok"
     * respid or an IOException.
     */
    public enum WSResponseResultCode {
        WS_RESPONSE_RESULT_CODE_OK, WS_RESPONSE_RESULT_CODE_FAIL_INIT, WS_RESPONSE_RESULT_CODE_FAIL_URLCONNECTION, WS_RESPONSE_RESULT_CODE_FAIL_JSON_PARSE, WS_RESPONSE_RESULT_CODE_FAIL_DATA_ELEMENT, WS_RESPONSE_RESULT_CODE_FAIL
    }

    /**
     * Reset to false when a call starts and set true in the worker thread's finally block,
     * whatever the outcome.
     */
    boolean finished = false;

    /**
     * Read on the worker thread when a reply is handled; if null, the outcome is dropped.
     */
    private WSConnectorDelegate delegate = null;

    public WSConnectorDelegate getDelegate() {
        return this.delegate;
    }

    public void setDelegate(WSConnectorDelegate delegate) {
        this.delegate = delegate;
    }

    public WSConnector() {
        // host names are checked by the platform's default verifier
    }

    /**
     * Returns true once the thread has started. The outcome reaches only the delegate. The system
     * property scoreservice.url, where set, takes the place of the built-in URL.
     */
    public boolean callWS(String content) {
        // The property is looked up on every call, so changing it affects later requests only.
        return makeCall(content, System.getProperty("scoreservice.url", wsUrlString));
    }

    private synchronized boolean makeCall(final String content, final String urlstring) {
        finished = false;

        // log the url without its query, which holds the credentials
        int queryStart = urlstring.indexOf('?');
        Log.d(LOGTAG, "makeCall: " + (queryStart < 0 ? urlstring : urlstring.substring(0, queryStart)));
        try {

            // The network work runs off the calling thread, because Android throws
            // NetworkOnMainThreadException for network I/O on the main thread.
            final Runnable r = new Runnable() {

                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        final URL serverURL = new URL(urlstring);

                        connection = (HttpURLConnection) serverURL.openConnection();

                        connection.setRequestMethod("POST");

                        connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        // A reply slower than 1000 ms raises SocketTimeoutException, an
                        // IOException, reported as FAIL; the connect timeout keeps its default.
                        connection.setReadTimeout(1000);

                        // The body has to be written and closed before getResponseCode, which
                        // completes the request and reads the status.
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.write(content.getBytes("UTF-8"));
                        wr.flush();
                        wr.close();

                        boolean callHasBeenSuccessful = false;
                        WSResponseResultCode callResultCode = WSResponseResultCode.WS_RESPONSE_RESULT_CODE_FAIL;
                        JSONArray responses = null;

                        int statusCode = connection.getResponseCode();

                        // Only 200 is parsed; any other status, including other 2xx codes, is
                        // reported as FAIL_URLCONNECTION with null data.
                        if (statusCode == HttpURLConnection.HTTP_OK) {

                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

                            final StringBuilder builder = new StringBuilder();
                            // Each line gets a trailing newline, which the JSON parser ignores as
                            // whitespace.
                            for (String line = null; (line = reader.readLine()) != null;) {
                                builder.append(line).append("\n");
                            }
                            reader.close();

                            try {
                                JSONTokener tokener = new JSONTokener(builder.toString());
                                // A body that is a top-level array or not JSON throws here and is
                                // caught below as FAIL_JSON_PARSE.
                                JSONObject finalResult = new JSONObject(tokener);

                                try {
                                    // Case-insensitive, so "OK" also counts; a missing "respid"
                                    // throws and gives FAIL_DATA_ELEMENT.
                                    if ("ok".equalsIgnoreCase(finalResult.getString("respid"))) {
                                        callResultCode = WSResponseResultCode.WS_RESPONSE_RESULT_CODE_OK;
                                        try {
                                            // If "respdata" is not an array, it is retried as an
                                            // object. If it is absent or a plain value,
                                            // getJSONObject throws, which replaces OK with
                                            // FAIL_DATA_ELEMENT.
                                            responses = finalResult.getJSONArray("respdata");
                                        } catch (JSONException e) {
                                            // was a single JSONObject
                                            final ArrayList<JSONObject> l = new ArrayList<JSONObject>();
                                            l.add(finalResult.getJSONObject("respdata"));
                                            responses = new JSONArray(l);
                                        }
                                        callHasBeenSuccessful = true;
                                    } else {
                                        // TODO: add error handling
                                        callHasBeenSuccessful = false;
                                    }
                                } catch (JSONException e) {
                                    callResultCode = WSResponseResultCode.WS_RESPONSE_RESULT_CODE_FAIL_DATA_ELEMENT;
                                }
                            } catch (Exception e) {
                                callResultCode = WSResponseResultCode.WS_RESPONSE_RESULT_CODE_FAIL_JSON_PARSE;
                            }
                            // Reached for every 200 reply, so the delegate hears exactly once
                            // whatever parsing did.
                            if (delegate != null) {
                                delegate.handleResultsOfCall(responses, callHasBeenSuccessful, callResultCode);
                            }

                        } else {
                            Log.e(LOGTAG, "sending failed. HTTP-Status: " + statusCode);
                            if (delegate != null) {
                                delegate.handleResultsOfCall(null, false, WSResponseResultCode.WS_RESPONSE_RESULT_CODE_FAIL_URLCONNECTION);
                            }
                        }
                    } catch (final ClientProtocolException e) {
                        if (delegate != null) {
                            delegate.handleResultsOfCall(null, false, WSResponseResultCode.WS_RESPONSE_RESULT_CODE_FAIL_URLCONNECTION);
                        }
                        Log.e(LOGTAG, "sending failed ClientProtocolException: " + e.getLocalizedMessage());
                    } catch (final IOException e) {
                        if (delegate != null) {
                            delegate.handleResultsOfCall(null, false, WSResponseResultCode.WS_RESPONSE_RESULT_CODE_FAIL);
                        }
                        Log.e(LOGTAG, "sending failed IOException: " + e.getLocalizedMessage());
                    } finally {
                        if (connection != null) {
                            // Releases the connection on every path, including failures after it
                            // was opened.
                            connection.disconnect();
                        }
                        finished = true;
                    }

                }

            };

            final Thread t = new Thread(r);
            t.start();
            // Always true once the thread is started; it says nothing about the request's outcome.
            return true;

        } finally {
            Log.d(LOGTAG, "exiting WSConnector send");
        }
    }

    /**
     * Passes checks to the verifier given by setDefault; with none set, verify returns false for
     * every host.
     */
    class HostnameVerifierCustom implements HostnameVerifier {

        HostnameVerifier mDefaultVerifier = null;

        public void setDefault(HostnameVerifier defaultVerifier) {
            mDefaultVerifier = defaultVerifier;
        }

        public boolean verify(String hname, SSLSession session) {

            if (mDefaultVerifier != null)
                return mDefaultVerifier.verify(hname, session);
            else
                return false;
        }

    }
}
