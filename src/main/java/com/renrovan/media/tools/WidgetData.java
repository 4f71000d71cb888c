/*
 * Copies track name, artist, URI and status extras from an Intent into fields whose strings
 * default to empty. It builds a display title only when both name and artist are non-empty. An
 * exception while reading is logged, leaving the values read so far.
 */
package com.renrovan.media.tools;

import android.content.Intent;

public class WidgetData {

	private String title = "";
	private String uri = "";
	private String artist = "";
	private String name = "";
	private int status;
	
	public WidgetData(Intent intent) {
		try{
            if(intent.hasExtra("track_name"))
                name = intent.getStringExtra("track_name");
            if(intent.hasExtra("track_artist"))
                artist = intent.getStringExtra("track_artist");
            // With artist "A" and name "B" the title becomes "A - B"; if either is empty, the
            // title stays empty.
            if(name.length()>0 && artist.length()>0)
                title = artist+" - "+name;
            if(intent.hasExtra("status"))
                status = intent.getIntExtra("status", -1);
            if(intent.hasExtra("track_uri"))
                uri = intent.getStringExtra("track_uri");
        } catch (Exception ex){
            Logger.debug(this, ex);
        }
	}

	public String getURI() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

    public void setTitle(String value){
        title = value;
    }
	public int getStatus() {
		return status;
	}

    public void setStatus(int value) {
        status = value;
    }

	/**
	 * True only when a combined title was built or setTitle supplied a non-empty value.
	 */
	public boolean isTitleExists() {
		return title.length()>0;
	}

    public String getArtist() {
        return artist;
    }
}
