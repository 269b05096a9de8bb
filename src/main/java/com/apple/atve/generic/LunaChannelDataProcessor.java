/*
 * Base class for channel-content processors: it maps a JSON response onto the nested ParserSchema
 * classes (data, then shelf, then items with images and playables) and builds the headers and
 * query parameters for requests sent through one shared HttpClient. The constructor first reads
 * the app version from a manifest under the app's files directory, then creates the client and
 * picks the manufacturer and maker from the package name prefix, throwing for any other package.
 * The app version and maker feed the built user agent. When the account gives no storefront,
 * buildQueryParams looks one up with its own request on the same HttpClient.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.os.Build;

import androidx.annotation.Keep;

import json.JsonKey;
import logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Subclasses get the response schema, the shared httpClient and the header and parameter builders;
 * no instance can exist for a package outside the two prefixes the constructor accepts.
 */
public abstract class LunaChannelDataProcessor {
    private final static String TAG = "LunaChannelDataProcessor";
    /**
     * Caps applied by ShelfImage getters, so reported image sizes never exceed 1920 by 1080
     * whatever the response says.
     */
    protected static final Integer MAX_WIDTH = 1920;
    protected static final Integer MAX_HEIGHT = 1080;
    /**
     * Inner classes whose fields are filled by key through JsonKey; Keep stops code shrinking from
     * removing or renaming them, since they are only reached reflectively.
     */
    @Keep
    protected class ParserSchema {

        @Keep
        public class Shelf {
            @JsonKey("nextToken")
            private String m_nextToken;

            @JsonKey("title")
            private String m_title;

            @JsonKey("items")
            private List<Items> m_items;

            public List<Items> getItems() {
                return m_items;
            }

            public String getNextToken() {
                return m_nextToken;
            }

            public String getTitle() {
                return m_title;
            }
        }

        @Keep
        public class DataObject {
            @JsonKey("shelf")
            private Shelf m_shelf;

            public Shelf getShelf() {
                return m_shelf;
            }
        }

        @Keep
        public class ShelfImage {
            @JsonKey("url")
            private String m_url;

            @JsonKey("width")
            private Integer m_width;

            @JsonKey("height")
            private Integer m_height;

            public Integer getHeight() {
                // Clamps to MAX_HEIGHT: a stored 2160 reads back as 1080, a stored 720 stays 720.
                return Math.min(MAX_HEIGHT, m_height);
            }

            public String getUrl() {
                return m_url;
            }

            public Integer getWidth() {
                // Clamps to MAX_WIDTH the same way: 3840 reads back as 1920, 1280 stays 1280.
                return Math.min(MAX_WIDTH, m_width);
            }
        }

        @Keep
        public class Image {
            @JsonKey("shelfImage")
            private ShelfImage m_shelfImage;

            public ShelfImage getShelfImage() {
                return m_shelfImage;
            }
        }

        @Keep
        public class PlayEvent {
            @JsonKey("playCursorInSeconds")
            Integer m_playCursorInSeconds;

            public Integer getPlayCursorInSeconds() {
                return m_playCursorInSeconds;
            }
        }

        @Keep
        public class Playable {
            @JsonKey("playEvent")
            PlayEvent m_playEvent;

            /**
             * A primitive int, so it stays 0 when the mapper never sets it, unlike the boxed
             * fields elsewhere, which stay null.
             */
            @JsonKey("duration")
            private int m_durationInSeconds;

            public int getDurationInSeconds() {
                return m_durationInSeconds;
            }

            public PlayEvent getPlayEvent() {
                return m_playEvent;
            }
        }

        @Keep
        public class Items {
            @JsonKey("title")
            private String m_title;

            @JsonKey("timestamp")
            private Long m_timeStamp;

            @JsonKey("episodeNumber")
            private Integer m_episodeNumber;

            @JsonKey("seasonNumber")
            private Integer m_seasonNumber;

            @JsonKey("id")
            private String m_programId;

            @JsonKey("context")
            private String m_context;

            @JsonKey("images")
            private Image m_images;

            @JsonKey("playable")
            private Playable m_playable;

            @JsonKey("playables")
            private List<Playable> m_playables;

            @JsonKey("showId")
            private String m_showId;

            @JsonKey("showTitle")
            private String m_showTitle;

            @JsonKey("type")
            private String m_type;

            @JsonKey("url")
            private String m_url;

            public Image getImage() {
                return m_images;
            }

            /**
             * Prefers the first entry of the playables list when the list exists, is non-empty and
             * that entry is non-null; otherwise falls back to the single playable field, which may
             * itself be null.
             */
            public Playable getPlayable() {
                if (m_playables != null && !m_playables.isEmpty() && m_playables.get(0) != null) {
                    return m_playables.get(0);
                }
                return m_playable;
            }

            public List<Playable> getPlayables() {
                return m_playables;
            }

            public String getProgramId() {
                return m_programId;
            }

            public Integer getEpisodeNumber() {
                return m_episodeNumber;
            }

            public Integer getSeasonNumber() {
                return m_seasonNumber;
            }

            public String getShowId() {
                return m_showId;
            }

            public String getShowTitle() {
                return m_showTitle;
            }

            public Long getTimestamp() {
                return m_timeStamp;
            }

            public String getTitle() {
                return m_title;
            }

            public String getType() {
                return m_type;
            }

            public String getUrl() {
                return m_url;
            }

            public String getContext() { return m_context; }
        }

        /**
         * Root of the schema; everything else is reached through data.
         */
        @JsonKey("data")
        private DataObject m_data;

        public DataObject getData() {
            return m_data;
        }
    }
    protected HttpClient httpClient;
    protected String appVersion;
    /**
     * Reads "version" from files/app/manifest.json and drops its last dot-separated part, so
     * "2.3.1" gives "2.3". A missing file, missing key or version with no dot gives "1.0.0". Any
     * exception also ends in "1.0.0", because currentAppVersion changes only at the final step.
     */
    String readAppVersion(Context context) {
        String currentAppVersion = "1.0.0";
        try {
            String fileName = context.getFilesDir().getAbsolutePath();
            fileName = fileName + File.separator + "app" + File.separator + "manifest.json";
            Logger.info(TAG, "Manifest File Path: " + fileName);

            File manifestFile = new File(fileName);
            if (!manifestFile.exists()) {
                Logger.warn(TAG, "Manifest file not found. App version returned is: "+currentAppVersion);
                return currentAppVersion;
            } else {
                Logger.info(TAG, "Found manifest file");
            }
            BufferedReader br = new BufferedReader(new FileReader(manifestFile.getAbsolutePath()));
            // Only the first line is read, so the whole JSON object must sit on one line; an empty
            // file yields null, parsing then throws, and the catch returns the default.
            String appManifestContent = br.readLine();
            br.close();
            Logger.info(TAG, "Manifest file content is: "+appManifestContent);
            // optString with an empty default never returns null here, so the length check below
            // is what catches a missing key.
            String appVersion = new JSONObject(appManifestContent).optString("version", "");

            if (appVersion == null || appVersion.length() == 0) {
                Logger.warn(TAG, "Application version not found in the manifest file. App version returned is: "+currentAppVersion);
                return currentAppVersion;
            } else {
                Logger.info(TAG, "App build version is: "+appVersion);
            }
            int pos = appVersion.lastIndexOf(".");
            if (pos != -1) {
                currentAppVersion = appVersion.substring(0, pos).trim();
            }
            else {
                Logger.warn(TAG, "Unexpected format for version in the manifest file");
            }
        } catch (Exception exc) {
            String exceptionValue = exc.toString();
            exc.printStackTrace();
        }
        Logger.info(TAG, "App version is: "+currentAppVersion);
        return currentAppVersion;
    }
    /**
     * Reads the status of the connection held by httpClient; an IOException is reported as 0,
     * which callers can tell apart from any real HTTP status.
     */
    public int getHttpResponseCode() {
        try {
            int code = httpClient.getConnection().getResponseCode();
            Logger.info(TAG, "Http Response Code is: " + code);
            return code;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Passes httpClient.getMaxAge() through unchanged; no time arithmetic is done here.
     */
    public long getLastRequestTime(){
        return httpClient.getMaxAge();
    }
    /**
     * Both are set only by the constructor; manufacturer is sent as the mfr query parameter and
     * maker goes into the built user agent.
     */
    protected String manufacturer;
    protected String maker;

    /**
     * Content-Type, Host and User-Agent are always present. Cookie and X-Dsid are added only when
     * the account is signed in and all four credential values are non-empty. accountData must not
     * be null here, unlike in buildQueryParams.
     */
    protected HashMap buildHeaders(AccountData accountData) {
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/json");
       headers.put("Host", "uts-api.itunes.apple.com");

        String userAgent = buildUserAgent(accountData);
        headers.put("User-Agent", userAgent);

        if (accountData.isSignedIn()) {
            Logger.info(TAG, "User signed In");

            String clientId = accountData.getClientId();
            String mzAtSsl = accountData.getSslToken();
            String cookieMzat = accountData.getAuthToken();
            String dsId = accountData.getDirectoryServiceId();

            // With any one value empty, no auth headers are sent and the request goes out
            // unpersonalised. Only the names of the missing values are logged, never the values.
            if (!clientId.isEmpty() && !mzAtSsl.isEmpty() && !cookieMzat.isEmpty() && !dsId.isEmpty()) {
                // Builds
                // "pldfltcid=<clientId>;mz_at_ssl-<dsId>=<sslToken>;mz_at0-<dsId>=<authToken>",
                // with the directory service id embedded in two cookie names and no trailing
                // semicolon.
                StringBuilder builder = new StringBuilder();
                builder.append("pldfltcid=");
                builder.append(clientId);
                builder.append(";");

                builder.append("mz_at_ssl-");
                builder.append(dsId);
                builder.append("=");
                builder.append(mzAtSsl);
                builder.append(";");

                builder.append("mz_at0-");
                builder.append(dsId);
                builder.append("=");
                builder.append(cookieMzat);
                headers.put("cookie", builder.toString());

                headers.put("X-Dsid", dsId);
            } else {
                String missingItems = "";
                if(clientId.isEmpty())
                    missingItems += "pldfltcid ";
                if(mzAtSsl.isEmpty())
                    missingItems += "mzAtSsl ";
                if(cookieMzat.isEmpty())
                    missingItems += "mzAt0 ";
                if(dsId.isEmpty())
                    missingItems += "dsid ";
                Logger.info(TAG,"Cannot send personalised query. Some items are missing");
                Logger.info(TAG, "Missing items are : " + missingItems);
            }
        }
        return headers;
    }

    /**
     * Storefront order: first segment of the signed-in account's storefront, else the lookup
     * request, else a fixed default. Rating limits are added only when restrictions are enabled.
     * accountData may be null.
     */
    protected HashMap buildQueryParams(AccountData accountData) {
        HashMap params = new HashMap();
        String storeFrontID = "";

        if(null!=accountData) {
            if (accountData.isSignedIn()) {
                String storefrontVal = accountData.getStoreFrontId();
                // Keeps the text before the first '-' or ',': "12345-1,29" gives "12345". A value
                // starting with '-' gives "", which sends control to the lookup below.
                String[] storefrontItems = storefrontVal.split("[-,]"); //split based on '-' and ','
                storeFrontID = storefrontItems[0];
                Logger.info(TAG, "storeFront ID:" + storeFrontID);
            }
        }
        //Without a store front from the account data, ask the bag for one.
        if(storeFrontID.isEmpty()) {
            //Fetch store front id from BAG
            storeFrontID = fetchStoreFrontFromBag();
            // The lookup returns null when its response lacks the storefront header; only then is
            // the fixed default used.
            if (storeFrontID != null) {
                Logger.info(TAG, "StoreFront received from Bag :" + storeFrontID);
            } else {
                storeFrontID = "143441";
                Logger.info(TAG, "StoreFront set to default value " + storeFrontID);
            }
        }

        // Each rating is sent as "country:value", for example country "US" and movie rating 300
        // give mr=US:300.
        AccountData.Restrictions restrictions = null != accountData ? accountData.getRestrictions() : null;
        if (null!=restrictions && restrictions.isEnabled()) {
            String country = restrictions.getCountryCode();
            String movieRating = country + ":" + String.valueOf(restrictions.getMovieRating());
            String tvRating = country + ":" + String.valueOf(restrictions.getTvRating());
            params.put("mr", movieRating); //Movie ratings
            params.put("tvr", tvRating);
        }

        // Language tag of the device default locale, such as "en-US" or "fr-CA".
        String locale = Locale.getDefault().toLanguageTag();
        if (locale == null) {
            locale = "en-US";
            Logger.info(TAG, "Locale default value used : " + locale);
        } else {
            Logger.info(TAG, "Locale read from the device : " + locale);
        }

        params.put("caller", "vz");
        params.put("v", "76");
        params.put("pfm", "vz");
        params.put("vz", "true");
        params.put("locale", locale);
        params.put("mfr", manufacturer); //Manufacturer of hardware
        params.put("sf", storeFrontID); //StoreFront ID
        // Arrays.asList wraps the whole map as one element, so the log shows it inside brackets.
        Logger.info(TAG, "Query Parameters: " + Arrays.asList(params));
        return params;
    }

    /**
     * Sends a GET with fixed parameters plus the OS release and appVersion, with 5-second connect
     * and read timeouts, then takes the storefront from a response header. It returns the part
     * before the first '-' or ',' of that header, or null when the header is absent.
     */
    public String fetchStoreFrontFromBag()
    {
        String storeFront = null;
        HashMap<String, String> parameters = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();

        final String URL= "https://bag.itunes.apple.com/bag.xml";

        String osVersion = Build.VERSION.RELEASE.trim();

        parameters.put("os", "Android");
        parameters.put("osVersion", osVersion);  /*OS Version*/
        parameters.put("deviceClass", "AndroidTV");
        parameters.put("product", "ATVE");
        parameters.put("productVersion", appVersion);
        parameters.put("profile", "Preview");
        parameters.put("profileVersion", "1");
        parameters.put("format", "json");

        headers.put("Content-Type", "application/json");
        headers.put("Accept-Language", "en-us");
        headers.put("host", "bag.itunes.apple.com");

        int connTimeoutInMillis = 5000;
        int readTimeoutInMillis = 5000;

        Logger.info(TAG, "Sending UTS query for getStoreFrontFromBag");
        httpClient.sendRequest("GET", URL,parameters,headers,connTimeoutInMillis,readTimeoutInMillis);

        // The header has to be read before disconnect closes the connection.
        String storeFrontStr = httpClient.getHeaderField("x-set-apple-store-front");
        httpClient.disconnect();

        if(storeFrontStr != null){ /* store front is determined from x-set-apple-store-front header field from bag response*/
            String[] storefrontItems = storeFrontStr.split("[-,]");//split based on '-' and ','
            storeFront = storefrontItems[0] ;
            Logger.info(TAG, "getStoreFrontFromBag:  StoreFront value (x-set-apple-store-front) is: " + storeFront);
        } else {
            Logger.info(TAG, "getStoreFrontFromBag: No storeFront match found for (x-set-apple-store-front)");
        }

        return storeFront;
    }

    /**
     * Uses the account's user agent when non-empty. Otherwise it composes one from appVersion, the
     * OS release, maker, the model and a firmware string. Model spaces become underscores, so "TV
     * Box 2" becomes "TV_Box_2".
     */
    protected String buildUserAgent(AccountData accountData) {
        String userAgent = accountData.getUserAgent();
        if(!accountData.getUserAgent().isEmpty())
            Logger.info(TAG, "User Agent from the shared data: " + userAgent);
        else {

            String model = Build.MODEL.trim();
            model = model.replaceAll(" ", "_");

            String os = Build.VERSION.RELEASE.trim();

            String firmwareVersion = Build.VERSION.INCREMENTAL.trim();
            // Build.ID and the incremental version are joined with no separator between them.
            String fwVersion = Build.ID+firmwareVersion;
            Logger.info(TAG, "Model: " + model);
            Logger.info(TAG, "OS: " + os);
            Logger.info(TAG, "Firmware Version: "+fwVersion);
            String appVersion = this.appVersion;
            userAgent = "ATVE/"+appVersion+" Android/"+os+" build/1.0.0"+" maker/"+maker+" model/"+model+" FW/"+fwVersion;

            Logger.info(TAG, "User Agent from the manifest: " + userAgent);
        }

        return userAgent;
    }
    /**
     * appVersion is read before anything else because buildUserAgent and the storefront lookup
     * both use it. indexOf(...) == 0 is a prefix test; any package matching neither prefix makes
     * construction throw a RuntimeException.
     */
    protected LunaChannelDataProcessor(Context context) {
        appVersion = readAppVersion(context);
        httpClient = new HttpClient();
        String packageName = context.getPackageName();
        Logger.info(TAG, "Package Name: " + packageName);

        if(packageName.indexOf("com.apple.atve.sony.appletv") == 0) {
            manufacturer = "Sony";
            maker = "Sony";
        } else if(packageName.indexOf("com.apple.atve.androidtv.appletv") == 0) {
            manufacturer = "AndroidTV";
            maker = "Google";
        } else {
            throw new RuntimeException("Home Screen/Watch Next feature may not be supported on this package: " + packageName);
        }

        Logger.info(TAG, "Manufacturer: " + manufacturer + " maker: "+maker);
    }
}
