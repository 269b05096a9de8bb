package com.apple.atve.generic;

import android.content.Context;
import android.net.Uri;

import android.util.Log;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Data processor class for fetching the Luna Home Screen programs data.
 */

public class LunaHomeScreenDataProcessor extends LunaChannelDataProcessor {

    // Constants
    private static final String TAG = LunaHomeScreenDataProcessor.class.getSimpleName();
    /**
     * Every page of results is requested from this one endpoint; later pages differ only by the
     * nextToken parameter.
     */
    private static final String HOME_SCREEN_TOPSHELF_URL = "https://uts-api.itunes.apple.com/uts/v3/shelves/top-shelf";

    // Class constructors
    public LunaHomeScreenDataProcessor(Context context) { super(context); }

    // Public getters & setters
    public String getChannelDisplayName() { return m_channelDisplayName; }

    // Class data
    private String m_channelDisplayName = "";

    // Public class
    public class HomeScreenProgram {

        // Type value to use as a lookup
        private final Map<String, Integer> platformType = new HashMap<String, Integer>() {{
            // Types missing from this map fall back to 4 in the constructor, so the entries mapped
            // to 4 give the same result as leaving them out.
            put("Show", 1);
            put("Movie", 0);
            put("MovieBundle", 0);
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

        // Constructor based on input parameters
        public HomeScreenProgram(String id, String title, String type, String imageUri, String intentUri) {
            m_id = id;
            m_title = title;
            m_artURI = imageUri;

            // Build the intent uri
            Uri.Builder builder = Uri.parse(intentUri).buildUpon();
            // Show cards get action=playSmartEpisode and every other type gets action=play,
            // appended after any query the link already has, e.g. "...?id=7" becomes
            // "...?id=7&action=play".
            if ("Show".equals(type)) {
                builder.appendQueryParameter("action", "playSmartEpisode");
            } else {
                builder.appendQueryParameter("action", "play");
            }
            m_intentURI = builder.build().toString();

            // Did we find this type in our data?
            if(platformType.containsKey(type)) {
                m_type = platformType.get(type);
            } else {
                // Unknown types, including null, map to 4.
                m_type = 4;
            }
        }

        // Public getters & setters
        public String getArtURI() { return m_artURI; }
        public String getId() { return m_id; }
        public String getIntentURI() { return m_intentURI; }
        public String getTitle() { return m_title; }
        public Integer getType() { return m_type; }

        // Private class data
        private String m_artURI;
        private String m_id;
        private String m_intentURI;
        private String m_title;
        private int m_type;
    }

    // Public methods
    public List<HomeScreenProgram> getPrograms(UserData userData) {
        Log.d(TAG, "getPrograms");

        // Stays null when userData, m_manufacturer or m_maker is null, so callers must handle null
        // as well as an empty list.
        ArrayList<HomeScreenProgram> output = null;

        if((userData != null) && (m_manufacturer != null) && (m_maker != null)) {
            // Setup our query resources
            HashMap<String, String> parameters = getQueryParameters(userData);
            HashMap<String, String> headers = getQueryHeaders(userData);

            // Send the first query
            output = new ArrayList<>();
            String nextToken = addProgramsToListFromUtsQuery(output, parameters, headers);

            // If there's a next Token, keep querying until there are no more next tokens
            while (nextToken != null) {
                // The same parameter map is reused, so each request carries only the newest token.
                parameters.put("nextToken", nextToken);

                nextToken = addProgramsToListFromUtsQuery(output, parameters, headers);
            }
        }

        return output;
    }

    // Private methods
    private String addProgramsToListFromUtsQuery(List<HomeScreenProgram> programs, HashMap<String, String> parameters, HashMap<String, String> headers) {
        String nextToken = null;

        // Send the HTTP request
        Log.d(TAG, "Sending UTS query");
        // Request failures are not returned from this call; they show up only as a null body
        // below.
        m_lunaHttp.sendHttpRequest("GET", HOME_SCREEN_TOPSHELF_URL, parameters, headers, 5000, 5000);

        // Read the HTTP response
        JSONObject jsonResponse = m_lunaHttp.getHttpResponseBodyJson();
        if(jsonResponse == null) {
            Log.e(TAG, "Json response from UTS is null. SKIPPED Parsing");
        } else {
            String output = jsonResponse.toString();

            // Done with http object
            m_lunaHttp.disconnect();

            // Use Gson to convert the json data to the ParserSchema format
            try {
                Gson gson = new Gson();
                ParserSchema parser = gson.fromJson(output, ParserSchema.class);
                // If any level is missing, this page adds nothing and returns a null token, which
                // ends paging.
                if ((parser.getData() == null) || (parser.getData().getShelf() == null) || (parser.getData().getShelf().getItems() == null)) {
                    Log.e(TAG,"No valid data received from UTS");
                } else {
                    // Loop through each program and add the values
                    List<ParserSchema.Items> items = parser.getData().getShelf().getItems();
                    nextToken = parser.getData().getShelf().getNextToken();
                    Log.d(TAG, "nextToken = " + nextToken);

                    // Each page overwrites the display name, so the last parsed page's title wins,
                    // even when that title is null.
                    m_channelDisplayName = parser.getData().getShelf().getTitle();

                    int size = items.size();
                    for(int i = 0; i < size; i++) {
                        // Get the necessary components to build the card
                        ParserSchema.Items item = items.get(i);
                        String episodeId = item.getProgramId();
                        String episodeName = item.getTitle();
                        String episodeType = item.getType();
                        String episodeLinkUrl = item.getUrl();
                        ParserSchema.Image image = item.getImage();

                        // Look for broken data and skip if we find any
                        if(episodeId == null || episodeName == null || episodeType == null || episodeLinkUrl == null || image == null) {
                            continue;
                        } else {
                            // Get the image url, substituting the width, height and format
                            ParserSchema.ShelfImage shelfImage = image.getShelfImage();
                            // An item without a shelf image, size or URL is broken data too.
                            if (shelfImage == null || shelfImage.getWidth() == null || shelfImage.getHeight() == null || shelfImage.getUrl() == null) {
                                continue;
                            }
                            Integer width = shelfImage.getWidth();
                            Integer height = shelfImage.getHeight();
                            // With url ".../{w}x{h}.{f}", width 400 and height 225, the result is
                            // ".../400x225.jpg".
                            String poster = shelfImage.getUrl().replace("{w}",width.toString()).replace("{h}",height.toString()).replace("{f}","jpg");

                            // Build the program
                            programs.add(new HomeScreenProgram(episodeId, episodeName, episodeType, poster, episodeLinkUrl));
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends paging, but programs already added stay in the list.
                nextToken = null;
                Log.e(TAG, "Error parsing the Json file");
                e.toString();
                e.printStackTrace();
            }
        }

        return nextToken;
    }
}
