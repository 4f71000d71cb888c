/*
 * Reads the paging tokens and the pageInfo counts from a list response's JSON. Absent keys leave
 * the tokens null and the counts zero. A parse failure is logged, keeping the values read before
 * it.
 */
package com.renrovan.media.tools;

import org.json.JSONObject;

public class YoutubePageInfo {

    public String nextPageToken;
    public String prevPageToken;
    public int totalResults;
    public int resultsPerPage;

    public YoutubePageInfo(JSONObject json) {
        try{
            if(json.has("nextPageToken"))
                nextPageToken = json.getString("nextPageToken");
            if(json.has("prevPageToken"))
                prevPageToken = json.getString("prevPageToken");
            if(json.has("pageInfo")){
                JSONObject jsonPageInfo = json.getJSONObject("pageInfo");
                if(jsonPageInfo.has("totalResults"))
                    totalResults = jsonPageInfo.getInt("totalResults");
                if(jsonPageInfo.has("resultsPerPage"))
                    resultsPerPage = jsonPageInfo.getInt("resultsPerPage");
            }
        } catch (Exception ex){
            Logger.debug(this, ex);
        }
    }

    /**
     * Returns zero when the response had no pageInfo.totalResults.
     */
    public int getTotal(){
        return totalResults;
    }
}
