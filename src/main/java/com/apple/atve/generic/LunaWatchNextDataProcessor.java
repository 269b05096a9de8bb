/*
 * Fetches a user's play-next shelf page by page, turns each playable, entitled item into a
 * WatchNextProgram keyed by id, and sends watchlist deletions. getPrograms gets parameters and
 * headers from the base class, then keeps calling addProgramsToMapFromUtsQuery with each returned
 * nextToken until it gets null. Each page is parsed with Gson into ParserSchema and filtered and
 * mapped by getParsedProgram using the type and context tables. The ETag of each play-next
 * response is kept in a static field, and getQueryHeaders sends it back as If-None-Match on every
 * later request from any instance, deletions included. Every request goes through m_lunaHttp,
 * which is disconnected after each call.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import android.util.Log;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LunaWatchNextDataProcessor extends LunaChannelDataProcessor {
    /**
     * Static, so it is shared by all instances; it is overwritten with the ETag header of each
     * play-next response, and while it is null or empty no If-None-Match header is sent.
     */
    public static String mGetProgramsEtagCache = "";

    private static final String TAG = "LunaWatchNextDataProcessor";

    /**
     * Fixed threshold of 120 seconds of playback; below it a "Continue" episode is skipped.
     */
    private static final double MIN_SECS_TO_ADD_MOVIE_SHOW = 2*60.0;
    /**
     * A fraction, not a percent: 0.03 is 3% of the item's duration in seconds.
     */
    private static final double MIN_PERCENT_TO_ADD_MOVIE = 0.03;

    public LunaWatchNextDataProcessor(Context context) {
        super(context);
    }

    /**
     * Inner class filled only by getParsedProgram. mDuration and mLastPlaybackPositionMillis hold
     * milliseconds, mProgramType and mContext hold codes from mProgramTypeMap and mContextMap, and
     * numeric fields stay 0 when the response omits them.
     */
    public class WatchNextProgram {
        public String mId;
        public String mTitle;
        public Uri mArtURI;
        public Uri mIntentURI;
        public int mDuration;
        public int mProgramType;
        public int mContext;
        public int mLastPlaybackPositionMillis;
        public int mSeasonNumber;
        public int mEpisodeNumber;
        public String mEpisodeTitle;
        public boolean mIsLive = false;
        public long lastEngagementUTCMillis;
    }

    /**
     * Sends the request and disconnects without reading the response, so the caller gets no
     * indication of success.
     */
    public void deleteProgram(UserData data, String idToDelete) {
        Log.d(TAG, "Sending UTS query to delete program");

        // Guard against no user data, no program id to remove, or missing manufacturer/maker info
        if (data == null || idToDelete == null || idToDelete.trim().isEmpty() || m_manufacturer == null || m_maker == null) return;

        String request = "DELETE";
        String url = "https://uts-api.itunes.apple.com/uts/v3/watchlist";

        //  Get base query parameters from base class
        HashMap<String, String> params = getQueryParameters(data);

        // Add the id to remove
        params.put("id", idToDelete);
        Log.d(TAG, "Delete Query Parameters: " + Arrays.asList(params).toString());

        HashMap<String, String> headers = getQueryHeaders(data);
        m_lunaHttp.sendHttpRequest(request, url, params, headers, 5000, 5000);
        m_lunaHttp.disconnect();
    }

    /**
     * Returns an empty map when the guard fails. Headers are built once before the loop, so every
     * page carries the If-None-Match value cached before the first request.
     */
    public HashMap<String, WatchNextProgram> getPrograms(UserData data) {
        HashMap<String, WatchNextProgram> programMap = new HashMap<String, WatchNextProgram>();

        // Guard against no user data, or missing manufacturer/maker info
        if (data == null || m_manufacturer == null || m_maker == null) return programMap;

        //  Get base query parameters from base class
        HashMap<String, String> params = getQueryParameters(data);
        HashMap<String, String> headers = getQueryHeaders(data);
        // A null token ends paging. That covers the last page, a null body, an invalid shape and a
        // parse exception, and programs from earlier pages stay in the map.
        String nextToken = addProgramsToMapFromUtsQuery(programMap, params, headers);
        Log.d(TAG, "Http Response Code is: " + getHttpResponseCode());
        while (nextToken != null) {
            params.put("nextToken", nextToken);
            nextToken = addProgramsToMapFromUtsQuery(programMap, params, headers);
        }
        return programMap;
    }

    /**
     * Adds the cached ETag on top of the base headers so the server can answer a conditional
     * request.
     */
    @Override
    protected HashMap<String, String> getQueryHeaders(UserData userData){
        HashMap<String, String> headers = super.getQueryHeaders(userData);
        if (!TextUtils.isEmpty(mGetProgramsEtagCache)){
            Log.d(TAG, "Etag not empty");
            headers.put("If-None-Match", mGetProgramsEtagCache);
        }
        return headers;
    }

    /**
     * Maps item type names to numeric program-type codes, and several names share one code. Only
     * codes 0 and 3 trigger the playback threshold in getParsedProgram, and types missing from
     * this table are treated as 4.
     */
    private final Map<String, Integer> mProgramTypeMap = new HashMap<String, Integer>() {{
        put("Movie", 0);
        put("MovieBundle", 0);
        put("Show", 1);
        put("EditorialCollection", 1);
        put("Season", 2);
        put("Episode", 3);
        put("SportingEvent", 5);
        put("Promotional", 5);
        put("SpecialEvent", 5);
        put("Channel", 6);
        put("Sport", 6);
        put("Preview", 6);
        put("History", 6);
        put("SportLeague", 6);
        put("EditorialVideoClip", 4);
        put("Trailer", 4);
        put("Person", 4);
        put("LiveService", 4);
        put("Favorite", 4);
        put("EditorialItem", 4);
        put("Room", 4);
        put("ExternalLink", 4);
        put("Canvas", 4);
        put("Genre", 4);
        put("Brand", 4);
        put("League", 4);
        put("Extra", 4);
        put("Tab", 4);
        put("Bonus", 4);
        put("RealityItem", 4);
        put("Root", 4);
        put("RealityVideo", 4);
        put("Role", 4);
        put("iTunesExtra", 4);
    }};

    /**
     * Fetches one page into programMap and returns that page's next token, or null when the body
     * is null, the data, shelf or items are missing, or parsing throws.
     */
    private String addProgramsToMapFromUtsQuery(
            HashMap<String, WatchNextProgram> programMap,
            HashMap<String, String> params,
            HashMap<String, String> headers
    ) {
        String request = "GET";
        String url = "https://uts-api.itunes.apple.com/uts/v3/shelves/play-next";

        Log.d(TAG, "Sending UTS query to get program list");
        m_lunaHttp.sendHttpRequest(request, url, params, headers, 5000, 5000);
        // The ETag is stored before the body is checked, so even a page that later fails to parse
        // replaces the cached value.
        mGetProgramsEtagCache = m_lunaHttp.getHttpResponseHeaderField("ETag");
        Log.d(TAG, "ETag Header Field: " + mGetProgramsEtagCache);
        JSONObject watchNextJson = m_lunaHttp.getHttpResponseBodyJson();
        m_lunaHttp.disconnect();
        if (watchNextJson == null) {
            Log.d(TAG, "Json response from UTS is null. SKIPPED Parsing");
            return null;
        }

        Log.d(TAG, "Response from server: " + watchNextJson.toString());
        try {
            ParserSchema callBackResponse = new Gson().fromJson(watchNextJson.toString(), ParserSchema.class);
            if (callBackResponse.getData() == null || callBackResponse.getData().getShelf() == null || callBackResponse.getData().getShelf().getItems() == null) {
                Log.e(TAG, "Server response is not valid");
                return null;
            }
            List<ParserSchema.Items> items = callBackResponse.getData().getShelf().getItems();
            String nextToken = callBackResponse.getData().getShelf().getNextToken();
            // Items for which getParsedProgram returns null are dropped. Keys are mId, so an item
            // with a show title is keyed by its show id, and a later episode of the same show
            // replaces an earlier one.
            for (ParserSchema.Items item : items){
                WatchNextProgram program = getParsedProgram(item);
                if (program != null) {
                    programMap.put(program.mId, program);
                }
            }
            return nextToken;
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the item's context string to a numeric context code; an item whose context is not in
     * this table is skipped entirely.
     */
    private final Map<String, Integer> mContextMap = new HashMap<String, Integer>() {{
        put("Continue", 0);
        put("NextEpisode", 1);
        put("NextChapter", 1);
        put("NextSeason", 1);
        put("NewEpisode", 2);
        put("NewChapter", 2);
        put("Purchase", 2);
        put("Rental", 2);
        put("AddedToUpNext", 3);
        put("AvailableToOwn", 2);
        put("AvailableToRent", 2);
        put("AvailableNow", 2);
        put("FavoriteActor", 2);
        put("FavoriteTeam", 2);
        put("Live", 2);
        put("ReAir", 2);
        put("ComingSoon", 2);
    }};
    /**
     * Returns null, and the item is skipped, when the playable is missing or not entitled, when
     * context, image, url or timestamp is missing, when the context is unknown, when a "Continue"
     * movie or episode is below the playback threshold, or when any step throws.
     */
    private WatchNextProgram getParsedProgram(ParserSchema.Items item) {
        if (item.getPlayable() == null) {
            if (item.getUrl() != null) {
                Log.e(TAG, "No playable found, skipping adding non entitled program with url: " + item.getUrl());
            }
            return null;
        }

        if (!item.getPlayable().isEntitledToPlayOnDevice()) {
            if (item.getUrl() != null) {
                Log.e(TAG, "Playable found, but not entitled to play on device, skipping adding non entitled program with url: " + item.getUrl());
            }
            return null;
        }

        // All four fields are checked separately so that every missing one is logged before the
        // item is rejected.
        if (item.getContext() == null || item.getImage() == null || item.getUrl() == null || item.getTimestamp() == null) {
            if (item.getContext() == null) {
                Log.e(TAG, "Item context is missing");
            }
            if (item.getImage() == null) {
                Log.e(TAG, "Item image is missing");
            }
            if (item.getUrl() == null) {
                Log.e(TAG, "Item url is missing");
            }
            if (item.getTimestamp() == null) {
                Log.e(TAG, "Item timestamp is missing");
            }
            if (item.getUrl() != null) {
                Log.e(TAG, "Missing information, skipping adding program with url: " + item.getUrl());
            } else {
                Log.e(TAG, "Missing information, skipping adding program");
            }
            return null;
        }
        WatchNextProgram program;
        try {
            program = new WatchNextProgram();
            program.mId = item.getProgramId();
            program.lastEngagementUTCMillis = item.getTimestamp();
            if (mContextMap.containsKey(item.getContext())) {
                program.mContext = mContextMap.get(item.getContext());
                if (mProgramTypeMap.containsKey(item.getType())) {
                    // Programs with a known type get that value
                    program.mProgramType = mProgramTypeMap.get(item.getType());
                } else {
                    // Any unknown program types default to Other (4)
                    program.mProgramType = 4;
                }

                if (item.getContext().toLowerCase().equalsIgnoreCase("Continue")) {
                    if (item.getPlayable().getPlayEvent() != null) {
                        // Example: a movie lasting 3000 s gets min(120, 90) = 90, so a cursor of
                        // 60 s is skipped and 100 s is kept. A 5400 s movie gets min(120, 162) =
                        // 120, so the movie threshold never exceeds two minutes. Other types have
                        // no threshold.
                        if (program.mProgramType == 0  || program.mProgramType == 3) {
                            double minDurationToAdd = MIN_SECS_TO_ADD_MOVIE_SHOW;
                            if (program.mProgramType == 0) {
                                // Episodes use a minimum value, and movies use a percent
                                minDurationToAdd = Math.min(2 * 60.0, MIN_PERCENT_TO_ADD_MOVIE * (double) item.getDuration());
                            }
                            if (item.getPlayable().getPlayEvent().getPlayCursorInSeconds() < minDurationToAdd) {
                                Log.d(TAG, "Playback time less than minimum start threshold.  Skipping adding the program with url: " + item.getUrl());
                                return null;
                            }
                        }
                        // Duration and position are only set when a play event exists; otherwise
                        // both stay 0.
                        program.mDuration = item.getDuration() * 1000;  //convert to milliseconds
                        program.mLastPlaybackPositionMillis = item.getPlayable().getPlayEvent().getPlayCursorInSeconds() * 1000; //convert to milliseconds
                    }
                } else if (item.getContext().toLowerCase().equalsIgnoreCase("Live")) {
                    program.mIsLive = true;
                }
                if (item.getSeasonNumber() != null) {
                    program.mSeasonNumber = item.getSeasonNumber();
                }
                // With a show title, the program is presented as the show: the item's title
                // becomes the episode title and the id is replaced by the show id.
                if (item.getShowTitle() != null) {
                    program.mTitle = item.getShowTitle();
                    program.mEpisodeTitle = item.getTitle();
                    program.mId = item.getShowId();
                } else {
                    program.mTitle = item.getTitle();
                }
                if (item.getEpisodeNumber() != null) {
                    program.mEpisodeNumber = item.getEpisodeNumber();
                }

                // Without a shelf image, mArtURI stays null. A null width or height throws here
                // and ends in the catch below.
                ParserSchema.ShelfImage image = item.getImage().getShelfImage();
                if (image != null) {
                    // Create the Uri by filling in the width, height and format placeholders
                    Uri artUri = Uri.parse(
                            image.getUrl()
                                    .replace("{w}", image.getWidth().toString())
                                    .replace("{h}", image.getHeight().toString())
                                    .replace("{f}", "jpg")
                    );
                    program.mArtURI = artUri;
                }

                // Create the intent uri that the watch next MediaApp will respond to by playing the program
                Uri intentUri = Uri.parse(item.getUrl())
                        .buildUpon()
                        .appendQueryParameter("action", "play")
                        .build();
                program.mIntentURI = intentUri;
            } else {
                Log.e(TAG, "Skipping adding program, unknown context: " + item.getContext() + " with url: " + item.getUrl());
                return null;
            }
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
            return null;
        }
        return program;
    }
}
