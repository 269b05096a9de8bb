/*
 * Wraps one HTTPS connection for a request-then-read sequence. sendHttpRequest builds the URL with
 * an encoded query string, opens the connection, sets method, headers, timeouts and no redirects,
 * and reads the status code, which sends the request. The getters then read that same connection:
 * the body as JSON, all headers, one header, or the Cache-Control max-age. mHttpURLConnection is
 * the only shared state, so the getters must run after sendHttpRequest, and disconnect after they
 * are done. Failures are logged and end in null, 0 or empty results; nothing is thrown.
 */
package com.apple.atve.generic;

import android.text.TextUtils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class LunaHttp {

    /**
     * Compared against the upper-cased input, so "get" is accepted and sent as "GET"; any other
     * method returns before a connection is opened.
     */
    private static final List<String> mValidHttpMethods =
            Arrays.asList("GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE");

    /**
     * Replaced by each sendHttpRequest that gets past the https cast. Every getter reads whichever
     * connection was set last. disconnect does not clear it.
     */
    private HttpsURLConnection mHttpURLConnection = null;

    public void sendHttpRequest(String method, String urlAsString, HashMap<String, String> queryParams,
                                HashMap<String, String> requestHeaders, int connectTimeoutMS,
                                int socketTimeoutMS) {

        Log.d("LunaHttp", "sendHttpRequest()");
        try {
            if (!mValidHttpMethods.contains(method.toUpperCase())) {
                Log.d("LunaHTTP", "Unsupported HTTP method: " + method);
                return;
            }

            URL url = null;
            if (null != queryParams && !queryParams.isEmpty()) {
                String queryString = makeQueryString(queryParams);
                url = new URL(urlAsString + "?" + queryString);
            } else {
                url = new URL(urlAsString);
            }

            // Only https URLs pass this cast; any other scheme is caught below and dropped.
            mHttpURLConnection = (HttpsURLConnection) url.openConnection();
            mHttpURLConnection.setRequestMethod(method.toUpperCase());

            if (null != requestHeaders) {
                for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    mHttpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            mHttpURLConnection.setConnectTimeout(connectTimeoutMS);
            mHttpURLConnection.setReadTimeout(socketTimeoutMS);

            // Redirects are not followed
            mHttpURLConnection.setInstanceFollowRedirects(false);

            // The first getResponseCode call is what connects and sends the request. The branches
            // below only choose what to log, and 304 is kept apart from other non-2xx codes.
            int code = mHttpURLConnection.getResponseCode();
            if (code >= 200 && code < 300) {
                Log.d("LunaHTTP", "HTTP request successful");
            } else if (code == 304) {
                Log.d("LunaHttp", "HTTP response not modified");
            } else {
                String error = readInputStream(mHttpURLConnection.getErrorStream());
                Log.d("LunaHTTP", "HTTP request failed with error: " + error);
            }
        } catch (Exception e) {
            // Also an error without a body, whose null error stream readInputStream cannot read.
            e.printStackTrace();
        }
    }

    /**
     * Reads line by line and appends "\n" after every line, so CRLF endings become "\n" and a
     * non-empty body gains a trailing newline. Uses the platform default charset and closes the
     * reader when done.
     */
    private String readInputStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        StringBuilder body = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            body.append(line).append("\n");
        }
        reader.close();
        return body.toString();
    }

    /**
     * Each entry becomes encodedKey=encodedValue, joined by "&". The order follows HashMap
     * iteration, so it is not stable. {"q":"a b"} gives "q=a+b", because URLEncoder encodes a
     * space as "+". A null key or value makes URLEncoder throw NullPointerException, which this
     * catch does not handle.
     */
    protected String makeQueryString(HashMap<String, String> queryParams)
            throws UnsupportedEncodingException {
        StringBuilder queryString = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                queryString.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                queryString.append("=");
                queryString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                queryString.append("&");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String queryStringAsString = queryString.toString();
        // Cuts the trailing "&" left after the last pair. An empty map yields "".
        if (queryString.length() > 0) {
            queryStringAsString = queryStringAsString.substring(0,queryStringAsString.length() - 1);
        }
        return queryStringAsString;
    }

    /**
     * Returns a JSONObject only for a 2xx response whose body parses. A 304, an error status, no
     * connection, or a read or parse failure all give null. An error body is only logged.
     */
    public JSONObject getHttpResponseBodyJson() {
        JSONObject output = null;
        try {
            if (mHttpURLConnection == null) {
                Log.d("LunaHTTP", "getConnectionHeaderField No active HTTP connection is setup");
            } else {
                String response;
                // HttpURLConnection caches the status, so this does not send the request again.
                int code = mHttpURLConnection.getResponseCode();
                if (code >= 200 && code < 300) {
                    response = readInputStream(mHttpURLConnection.getInputStream());
                    output = new JSONObject(response);
                } else if (code == 304) {
                    Log.d("LunaHttp", "HTTP response not modified");
                } else {
                    response = readInputStream(mHttpURLConnection.getErrorStream());
                    Log.d("LunaHTTP", "HTTP request failed with error: " + response);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Builds one "Name: v1, v2\n" line per named header, in the order getHeaderFields gives them.
     * It returns null only when there is no connection. An exception part-way returns the lines
     * built so far.
     */
    public String getHttpResponseHeaders() {
        Log.d("LunaHttp", "getHttpResponseHeaders()");
        if (mHttpURLConnection == null) {
            Log.d("LunaHttp", "getHttpResponseHeaders No active HTTP connection is setup");
            return null;
        }

        StringBuilder headers = new StringBuilder();
        try {
            for (Map.Entry<String, List<String>> entry : mHttpURLConnection.getHeaderFields().entrySet()) {

                // The HTTP status line is returned with a null key
                if (entry.getKey() == null) {
                    continue;
                }

                headers.append(entry.getKey())
                        .append(": ");

                // Joins the values of a repeated header with ", ". A header with no values still
                // gets its "Name: " line.
                Iterator<String> it = entry.getValue().iterator();
                if (it.hasNext()) {
                    headers.append(it.next());
                    while (it.hasNext()) {
                        headers.append(", ").append(it.next());
                    }
                }
                headers.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return headers.toString();
    }

    /**
     * Returns null when there is no connection, the header is absent, or the lookup throws.
     */
    public String getHttpResponseHeaderField(String key) {
        String output = null;
        try {
            if (mHttpURLConnection == null) {
                Log.d("LunaHttp", "getHttpResponseHeaderField No active HTTP connection is setup");
            } else {
                output = mHttpURLConnection.getHeaderField(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * The lookbehind matches only the digits right after "max-age=", and only the first match
     * counts: "public, max-age=300" gives 300. With no connection, no header, no match, or digits
     * too large for an int, the result is 0. The int is widened to long on return.
     */
    public long getMaxAge() {
        int output = 0;
        try {
            if (mHttpURLConnection == null) {
                Log.d("LunaHttp", "getMaxAge No active HTTP connection is setup");
            } else {
                String cacheControlHeader = getHttpResponseHeaderField("Cache-Control");
                if (TextUtils.isEmpty(cacheControlHeader)) {
                    Log.d("LunaHttp", "getMaxAge Value for Cache-Control header is empty or null");
                } else {
                    Pattern pattern = Pattern.compile("(?<=max-age=)\\d+");
                    Matcher matcher = pattern.matcher(cacheControlHeader);
                    if (matcher.find()) {
                        output = Integer.parseInt(matcher.group(0));
                    } else {
                        Log.d("LunaHttp", "No Match");
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Null until a sendHttpRequest passes the https cast.
     */
    public HttpURLConnection getConnection() {
        Log.d("LunaHttp", "getConnection");
        return mHttpURLConnection;
    }

    /**
     * Not needed before the getters, because sendHttpRequest already connects through
     * getResponseCode.
     */
    public void connect() {
        Log.d("LunaHttp", "connect()");
        try {
            if (mHttpURLConnection == null) {
                Log.d("LunaHttp", "connect No active HTTP connection is setup");
            } else {
                mHttpURLConnection.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        Log.d("LunaHttp", "disconnect()");
        try {
            if (mHttpURLConnection == null) {
                Log.d("LunaHttp", "disconnect No active HTTP connection is setup");
            } else {
                mHttpURLConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
