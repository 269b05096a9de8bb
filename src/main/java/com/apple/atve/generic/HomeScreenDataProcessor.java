/*
 * Fetches the UTS top shelf page by page and turns each usable item into a ProgramItem with a
 * launch URL, an image URL and a type-based priority. getPrograms builds the query parameters and
 * headers once, then calls fetchShelfPage repeatedly. Each call sends one GET through the
 * inherited httpConnection, maps the JSON onto ParserSchema, appends items to the shared list and
 * returns the next token. The loop stops when that token is null. The shelf title is stored as a
 * side effect of each page, so getShelfTitle reflects only pages fetched so far.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonMapper;
import logging.Logger;

import org.json.JSONObject;

public class HomeScreenDataProcessor extends LunaChannelDataProcessor {

    /**
     * Overwritten by every parsed page, so it ends as the title of the last page read. It stays
     * empty if no page parses.
     */
    private String shelfTitle = "";

    /**
     * Appends this page's valid items to programList and returns the page's next token. Returns
     * null when the response is missing, has no shelf items or fails to parse, and a null return
     * ends paging in getPrograms.
     */
    private String fetchShelfPage(List<ProgramItem> programList, HashMap<String, String> queryParams, HashMap<String, String> headers){

        Logger.debug("LunaHomeScreenDataProcessor", "Sending UTS query");

        // On later pages, queryParams already carries the nextToken from the previous page.
        httpConnection.sendRequest("GET", "https://uts-api.example/uts/v3/shelves/top-shelf", queryParams, headers,
                5000, 5000);

        JSONObject utsResponse = httpConnection.getJsonResponse();
        if(utsResponse == null) {
            Logger.error("LunaHomeScreenDataProcessor", "Json response from UTS is null. SKIPPED Parsing");
            return null;
        }

        // The body is turned back into a string so JsonMapper can map it onto ParserSchema.
        final String fileString = utsResponse.toString();
        httpConnection.disconnect();

        try {
            final LunaChannelDataProcessor.ParserSchema shelfList = new JsonMapper().fromJson(fileString, LunaChannelDataProcessor.ParserSchema.class);

            if (shelfList.getData() == null || shelfList.getData().getShelf() == null || shelfList.getData().getShelf().getItems() == null) {
                Logger.error("LunaHomeScreenDataProcessor", "No valid data received from UTS");
                return null;
            }

            List<LunaChannelDataProcessor.ParserSchema.Items> utsItems = shelfList.getData().getShelf().getItems();

            String next_token = shelfList.getData().getShelf().getNextToken();
            Logger.debug("LunaHomeScreenDataProcessor", "nextToken = "+next_token);

            shelfTitle = shelfList.getData().getShelf().getTitle();

            int utsItemSize = utsItems.size();
            for (int i = 0; i < utsItemSize; i++) {
                LunaChannelDataProcessor.ParserSchema.Items utsItem = utsItems.get(i);

                String programId = utsItem.getProgramId();
                String title = utsItem.getTitle();
                String type = utsItem.getType();
                String playUrl = utsItem.getUrl();
                LunaChannelDataProcessor.ParserSchema.Image utsImage = utsItem.getImage();

                // Items missing any of these five fields are dropped without failing the page.
                if(programId == null || title == null || type == null || playUrl == null || utsImage == null) {
                    continue;
                }

                LunaChannelDataProcessor.ParserSchema.ShelfImage utsShelfImage = utsImage.getShelfImage();
                final Integer imageWidth = utsShelfImage.getWidth();
                final Integer imageHeight = utsShelfImage.getHeight();
                String imagePath =  utsShelfImage.getUrl();
                // Fills the image URL template: with width 1920 and height 1080, a path ending in
                // {w}x{h}.{f} becomes 1920x1080.jpg.
                final String finalImagePath = imagePath.replace("{w}", imageWidth.toString())
                        .replace("{h}", imageHeight.toString())
                        .replace("{f}", "jpg");

                ProgramItem singleProgram = new ProgramItem(programId, title, type, finalImagePath, playUrl);
                programList.add(singleProgram);
            }

            // Returned even when every item on the page was skipped, so paging continues as long
            // as the server sends a token.
            return next_token;
        } catch (Exception e) {
            Logger.error("LunaHomeScreenDataProcessor", "Error parsing the Json file");
            e.toString();
            e.printStackTrace();
        }
        return null;
    }


    public String getShelfTitle(){
        return shelfTitle;
    }


    /**
     * Get a list of programs from the UTS top shelf, following next tokens across pages
     *
     * @param userData The user data used to build the query parameters and headers
     *
     * @return A list of program items, or NULL on failure
     */

    public List<ProgramItem> getPrograms(UserData userData) {
        Logger.debug("LunaHomeScreenDataProcessor","getPrograms");

        if(userData == null)
            return null;

        // manufacturer and maker come from LunaChannelDataProcessor, and no request is sent
        // without them.
        if(manufacturer == null || maker == null)
            return null;

        // set up the http request
        HashMap<String, String> queryParams = buildQueryParams(userData);
        HashMap<String, String> headers = buildHeaders(userData);
        List<ProgramItem> programList = new ArrayList<>();

        // send the request
        // get the next token for further request if needed
        String nextToken = fetchShelfPage(programList, queryParams, headers);

        while (nextToken != null) {
            // The same map is reused across pages, so each later request keeps the original
            // parameters plus the latest token.
            queryParams.put("nextToken", nextToken);
            nextToken = fetchShelfPage(programList, queryParams, headers);
        }
        return programList;
    }

    /**
     * One playable program: the constructor rewrites the play URL with launch parameters and
     * derives a priority from the item type.
     */
    public class ProgramItem {

        private String programId;
        public String getTitle() {
            return title;
        }

        private String title;
        private String imageUrl;
        private String playUrl;

        public Integer getPriority() {
            return priority;
        }

        private int priority;

        private final Map<String, Integer> typePriorities;

        {
            // The instance initializer runs before the constructor body, so this map is filled by
            // the time priority is looked up. Movie and MovieBundle map to 0, Show and
            // EditorialCollection to 1, Season to 2, Episode to 3, and the rest to 4, 5 or 6.
            typePriorities = new HashMap<String, Integer>() {{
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
        }

        public String getProgramId(){
            return programId;
        }

        public String getPlayUrl(){
            return playUrl;
        }

        public String getImageUrl(){
            return imageUrl;
        }

        public ProgramItem(String id, String title, String type, String imageUrl, String playUrl){
            this.programId=id;
            this.title=title;
            this.imageUrl=imageUrl;
            Uri.Builder finalPlayUrl = Uri.parse(playUrl).buildUpon();

            // add the play action for programs launched from the preview page
            if("Show".equals(type))
                finalPlayUrl.appendQueryParameter("action", "playSmartEpisode");
            else
                finalPlayUrl.appendQueryParameter("action", "play");
            finalPlayUrl.appendQueryParameter("origin", "preview");
            this.playUrl = finalPlayUrl.build().toString();

            // calculate the priority
            priority = typePriorities.containsKey(type) ? typePriorities.get(type) : 4;
        }
    }
    public HomeScreenDataProcessor(Context appContext) {
        super(appContext);

    }
}
