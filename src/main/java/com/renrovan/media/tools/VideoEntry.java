/*
 * Holds one video's id, title and thumbnail URL, set directly by constructors or read from a JSON
 * object. The JSON constructor reads the id from a nested id object's videoId, while parsePopular
 * reads id as a plain string. Both then read snippet.title and pass the snippet to
 * parseThumbnails. A parse failure is logged, keeping fields set before it and leaving the rest
 * null.
 */
package com.renrovan.media.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoEntry {

    private String title;
    private String id;
    private String thumbUrl;

    /**
     * Title comes first here, whereas the three-argument constructor takes the id first.
     */
    public VideoEntry(String title, String videoId){
        this.title = title;
        this.id = videoId;
    }

    public VideoEntry(JSONObject json) {
        try{
            if(json.has("id")){
                JSONObject jsonId = json.getJSONObject("id");
                if(jsonId.has("videoId"))
                    id = jsonId.getString("videoId");
            }
            if(json.has("snippet")){
                JSONObject jsonSnippet = json.getJSONObject("snippet");
                if(jsonSnippet.has("title"))
                    this.title = jsonSnippet.getString("title");

                parseThumbnails(jsonSnippet);
            }
        } catch (Exception ex){
            Logger.debug(this, ex);
        }
    }

    /**
     * Checks default, then medium, then high, each overwriting thumbUrl, so the largest size
     * present wins; with only default and medium present, the medium URL is kept.
     */
    private void parseThumbnails(JSONObject json) throws JSONException {
        if(json.has("thumbnails")){
            JSONObject jsonThumbnails = json.getJSONObject("thumbnails");
            if(jsonThumbnails.has("default")){
                JSONObject jsonThumbnailsDefault = jsonThumbnails.getJSONObject("default");
                if(jsonThumbnailsDefault.has("url"))
                    thumbUrl = jsonThumbnailsDefault.getString("url");
            }
            if(jsonThumbnails.has("medium")){
                JSONObject jsonThumbnailsMedium = jsonThumbnails.getJSONObject("medium");
                if(jsonThumbnailsMedium.has("url"))
                    thumbUrl = jsonThumbnailsMedium.getString("url");
            }
            if(jsonThumbnails.has("high")){
                JSONObject jsonThumbnailsHigh = jsonThumbnails.getJSONObject("high");
                if(jsonThumbnailsHigh.has("url"))
                    thumbUrl = jsonThumbnailsHigh.getString("url");
            }
        }
    }

    public VideoEntry(){

    }

    public VideoEntry(String id, String title, String thumbUrl){
        this.id = id;
        this.title = title;
        this.thumbUrl = thumbUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    /**
     * Fills this existing object in place, overwriting id, title and thumbUrl only where the keys
     * are present; fields missing from the JSON keep their previous values.
     */
    public void parsePopular(JSONObject json) {

        try{
            if(json.has("id"))
                id = json.getString("id");
            if(json.has("snippet")){
                JSONObject jsonSnippet = json.getJSONObject("snippet");
                if(jsonSnippet.has("title"))
                    this.title = jsonSnippet.getString("title");
                parseThumbnails(jsonSnippet);
            }
        } catch (Exception ex){
            Logger.debug(this, ex);
        }

    }
}
