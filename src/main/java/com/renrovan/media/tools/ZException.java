/*
 * Exception carrying a numeric error code, plus a static check that turns server response text
 * into a thrown ZException when the text signals an error.
 */
package com.renrovan.media.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class ZException extends Exception {

	private static final long serialVersionUID = -9132597113150709664L;

    private static final int ERROR_CAPTCHA = 403;

	public static final int EXPIRED_TOKEN = 4;
    public static final int NO_DATA = 555;

    private static final String ERROR_TOKEN = "error";
    private static final String MSG_TOKEN = "text";
	private static final String CODE_TOKEN = "code";


	/**
	 * Stays 0 for instances built with the no-argument constructor.
	 */
	protected int mErrorCode;
	
	public ZException(){
		super();
	}
	
	public ZException(int code, String message){
		super(message);
		mErrorCode = code;
	}
	
	/**
	 * Empty content throws NO_DATA. A response with an error entry throws that entry's code and
	 * text. A top-level code throws only when it equals 403. Any other response returns normally.
	 */
	public static void check(String content) throws ZException{

        try{
            if(content.length() == 0)
                throw new ZException(NO_DATA, "Server did not return any response. Try later.");

            JSONObject jObj = new JSONObject(content);
            if(jObj.has(ERROR_TOKEN)) {

                // The error value is read as a string and parsed a second time, so its code and
                // text live one level down.
                JSONObject json = new JSONObject( jObj.getString(ERROR_TOKEN ));
                int code = Integer.parseInt(json.getString(CODE_TOKEN));
                String message = json.getString(MSG_TOKEN);
                throw new ZException(code, message);

            } else if(jObj.has(CODE_TOKEN)){
                int code = Integer.parseInt(jObj.getString(CODE_TOKEN));
                if( code == ERROR_CAPTCHA){
                    String message = jObj.getString(MSG_TOKEN);
                    throw new ZException(code, message);
                }
            }
        } catch (JSONException e) {
            Logger.error(new ZException(), "JSON parser error parsing data "+e.toString());
        }
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
