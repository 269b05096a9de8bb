package com.apple.atve.generic;

import android.text.TextUtils;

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
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;

import org.json.JSONObject;

/**
 * This is a class for setting up Http connection
 */
public class HttpConnection {
    // HTTP methods accepted by sendRequest
    private static final List<String> HTTP_METHODS = Arrays.asList("GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE");
    /**
     * Holds only the most recent request. Each sendRequest replaces it, and all the getters act on
     * whichever request was sent last.
     */
    private HttpsURLConnection connection = null;

    /***
     * Read all the data from an InputStream and place into a String
     * @param inputStream InputStream to be converted into a String
     * @return          the stream's contents, each line followed by a newline
     * @throws IOException I/O exception
     */
    private String readStream(InputStream inputStream) throws IOException {
        // Uses the platform default charset. Every line, including the last, ends up terminated by
        // "\n" whatever terminator the server sent.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder buffer = new StringBuilder();

        String line;
        while ((line = reader.readLine()) != null) {
            buffer.append(line).append("\n");
        }

        // Closing the reader also closes the connection's stream.
        reader.close();
        return buffer.toString();
    }

    /**
     * Disconnect and close any active HTTP connections.
     */
    public void disconnect() {
        Logger.debug("LunaHttp", "disconnect()");
        try {
            if(connection == null) {
                Logger.debug("LunaHttp", "disconnect No active HTTP connection is setup");
                return;
            }

            connection.disconnect();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Getter to return HttpsURLConnection
     * @return connection HttpsURLConnection
     */
    public HttpURLConnection getConnection() {
        Logger.debug("LunaHttp", "getConnection");
        return connection;
    }

    /**
     *  Get a JSON object from the HTTP connection.
     *
     * @return          JSONObject corresponding to an established connection or
     *                  null if the response is not successful or when an error occurs
     */

    public JSONObject getJsonResponse() {
        try {
            if(connection == null) {
                Logger.debug("LunaHTTP", "getConnectionHeaderField No active HTTP connection is setup");
                return null;
            }
            // The request was already sent by sendRequest, so this returns the stored status
            // rather than sending the request again.
            int httpResponseCode = connection.getResponseCode();

            if (httpResponseCode >= 200 && httpResponseCode < 300) {
                final String response = readStream(connection.getInputStream());
                // A body that is not a JSON object throws, and the catch then returns null.
                return new JSONObject(response);
            } else if(httpResponseCode == 304) {
                Logger.debug("LunaHttp", "HTTP response not modified");
                return null;
            }
            // getErrorStream can return null when the server sent no body. readStream then throws,
            // and the catch below returns null.
            Logger.debug("LunaHTTP", "HTTP request failed with error: " + readStream(connection.getErrorStream()));
            return null;

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Get Http response header for a specific Field.
     * @param   httpResponseFieldName String to fetch the value for a specific field returned in the request response.
     * @return  String value of the requested field.
     *          NULL if the value is non-existent.
     */
    public String getHeaderField(String httpResponseFieldName) {
        try {
            if(connection == null) {
                Logger.debug("LunaHttp", "getHttpResponseHeaderField No active HTTP connection is setup");
                return null;
            }

            return connection.getHeaderField(httpResponseFieldName);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Returns max-age value from Cache-Control field in HTTP Response Header
     * @return  value of max-age, or 0 if it is missing
     */
    public long getMaxAge() {
        // An int is used, so a max-age beyond its range throws NumberFormatException and the
        // method returns 0.
        int maxAge = 0;
        try {
            if(connection == null) {
                Logger.debug("LunaHttp", "getMaxAge No active HTTP connection is setup");
                return 0;
            }

            final String cacheControl = getHeaderField("Cache-Control");
            if(TextUtils.isEmpty(cacheControl)) {
                Logger.debug("LunaHttp", "getMaxAge Value for Cache-Control header is empty or null");
                return 0;
            }

            // The lookbehind takes the first run of digits right after "max-age=". For example,
            // "public, max-age=3600" gives 3600, and "s-maxage=60" does not match.
            Pattern pattern = Pattern.compile("(?<=max-age=)\\d+");
            Matcher matcher = pattern.matcher(cacheControl);
            if(matcher.find()) {
                maxAge = Integer.parseInt(matcher.group(0));
            } else {
                Logger.debug("LunaHttp", "No Match");
            }
        }catch (NumberFormatException exception) {
            exception.printStackTrace();
        }
        return maxAge;
    }

    /**
     * Helper function to encode parameters for HTTP Request Parameters
     * @param parameters HashMap<String, String> parameters such as query, or any additional set of parameters for HTTP Request
     * @return encoded String value of a given set of Request Parameters
     */
    protected String encodeParams(final HashMap<String, String> parameters) {
        // Keys and values are form-encoded and joined in HashMap iteration order, so the order of
        // the pairs is not fixed. For example, {"q":"a b"} gives "q=a+b".
        StringBuilder encodedQueryParameters = new StringBuilder();

        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                encodedQueryParameters.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                        .append("&");
            }
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }

        String encoded = encodedQueryParameters.toString();
        // Drops the trailing "&". An empty map yields "".
        if (encoded.length() > 0) {
            encoded = encoded.substring(0, encoded.length() - 1);
        }
        return encoded;
    }

    /**
     * Sending an HTTP request to passing in parameters to server and set up an HTTP connection.
     * @param httpMethod HTTP Method String, one of HTTP_METHODS (case-insensitive)
     * @param httpUrl HTTP End Point/Base URL String
     * @param parameters HashMap<String, String> set of parameters for this HTTP request
     * @param headers HashMap<String, String> header information for this HTTP request
     * @param connectTimeout Timeout setting for connecting the request
     * @param readTimeout Timeout setting for reading the request
     */
    public void sendRequest(String httpMethod,
                            String httpUrl,
                            HashMap<String, String> parameters,
                            HashMap<String, String> headers,
                            final int connectTimeout, final int readTimeout) {
        Logger.debug("LunaHttp", "sendHttpRequest()");
        try {
            // The method name is matched case-insensitively, and an unknown method leaves the
            // previous connection in place.
            if (!HTTP_METHODS.contains(httpMethod.toUpperCase())) {
                Logger.debug("LunaHTTP", "Unsupported HTTP method: " + httpMethod);
                return;
            }

            // Append the encoded parameters to the URL as a query string
            URL url;
            // The query string is joined with "?", so httpUrl must not already contain a query.
            if (parameters != null && !parameters.isEmpty()) {
                final String queryString = encodeParams(parameters);
                url = new URL(httpUrl + "?" + queryString);
            } else {
                url = new URL(httpUrl);
            }
            // httpUrl must be https: for any other scheme the cast fails and the request is
            // dropped, like an unsupported method.
            connection = (HttpsURLConnection) url.openConnection();

            // Set the request method
            connection.setRequestMethod(httpMethod.toUpperCase());

            // Set headers if provided
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Set timeout settings for the request
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);

            // Disable redirection
            connection.setInstanceFollowRedirects(false);

            // This is where the request is actually sent. The call blocks for up to connectTimeout
            // plus readTimeout, so it must run off the main thread.
            int httpResponseCode = connection.getResponseCode();
            if(httpResponseCode >= 200 && httpResponseCode < 300) {
                Logger.debug("LunaHTTP", "HTTP request successful");
            } else if(httpResponseCode == 304) {
                Logger.debug("LunaHttp", "HTTP response not modified");
            } else {
                Logger.debug("LunaHTTP", "HTTP request failed with error: " + readStream(connection.getErrorStream()));
            }
        } catch (Exception e) {
            // Also a response without a body, whose null error stream readStream cannot read.
            e.printStackTrace();
        }
    }
}
