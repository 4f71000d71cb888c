/*
 * Turns an update JSON string into an UpdateInfo. parse rejects empty or null input with
 * UpdateException(3), then reads the nested updateInfo object. parseUpdateInfo copies each field
 * that is present, and updateTips becomes a key-to-string map through parseUpdateTips. Missing
 * fields are skipped and parse errors are logged rather than thrown, so callers may get null or a
 * partly filled object.
 */
package com.renrovan.media.tools.updater;

import android.text.TextUtils;

import com.renrovan.media.tools.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateJsonParser {
	public static final String TAG_UPDATE_INFO = "updateInfo";

	public static final String TAG_APP_NAME  = "appName";
	public static final String TAG_APP_DESCRIPTION  = "appDescription";
	public static final String TAG_PACKAGE_NAME = "packageName";
	public static final String TAG_VERSION_CODE = "versionCode";
	public static final String TAG_VERSION_NAME = "versionName";
	public static final String TAG_FORCE_UPDATE = "forceUpdate";
	public static final String TAG_AUTO_UPDATE= "autoUpdate";
	public static final String TAG_CAN_DOWNLOAD= "canDownload";
	public static final String TAG_APK_URL= "apkUrl";
	public static final String TAG_APK_SIZE = "apkSize";
	public static final String TAG_UPDATE_TIPS = "updateTips";

	public UpdateJsonParser() {
	}

	/**
	 * Only empty or null input throws; malformed JSON, or JSON without an updateInfo key, yields
	 * null.
	 */
	public UpdateInfo parse(String updateJson) throws UpdateException {
		UpdateInfo updateInfo = null;
		if (TextUtils.isEmpty(updateJson))
			throw new UpdateException(3);
		try {
			JSONObject jObj = new JSONObject(updateJson);

			if (jObj.has(TAG_UPDATE_INFO)) {
				updateInfo = parseUpdateInfo(jObj.getJSONObject(TAG_UPDATE_INFO));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return updateInfo;
	}

	/**
	 * When a field holds a value of the wrong type, the remaining fields are skipped, and the
	 * fields already set are kept in the returned object.
	 */
	private UpdateInfo parseUpdateInfo(JSONObject oObj) throws IOException {
		UpdateInfo info = new UpdateInfo();

		try {

			if (oObj.has(TAG_APP_NAME)) {
				info.setAppName(oObj.getString(TAG_APP_NAME));
			}

			if (oObj.has(TAG_APP_DESCRIPTION)) {
				info.setAppDescription(oObj.getString(TAG_APP_DESCRIPTION));
			}

			if (oObj.has(TAG_PACKAGE_NAME)) {
				info.setPackageName(oObj.getString(TAG_PACKAGE_NAME));
			}

			if (oObj.has(TAG_VERSION_CODE)) {
				// versionCode is read as a string, so a numeric JSON value arrives as its text
				// form.
				info.setVersionCode(oObj.getString(TAG_VERSION_CODE));
			}

			if (oObj.has(TAG_VERSION_NAME)) {
				info.setVersionName(oObj.getString(TAG_VERSION_NAME));
			}

			if (oObj.has(TAG_FORCE_UPDATE)) {
				info.setForceUpdate(oObj.getBoolean(TAG_FORCE_UPDATE));
			}

			if (oObj.has(TAG_AUTO_UPDATE)) {
				info.setAutoUpdate(oObj.getBoolean(TAG_AUTO_UPDATE));
			}

			if (oObj.has(TAG_CAN_DOWNLOAD)) {
				info.setCanDownload(oObj.getBoolean(TAG_CAN_DOWNLOAD));
			}

			if (oObj.has(TAG_APK_URL)) {
				info.setApkUrl(oObj.getString(TAG_APK_URL));
			}

			if (oObj.has(TAG_APK_SIZE)) {
				info.setApkSize(oObj.getLong(TAG_APK_SIZE));
			}

			if (oObj.has(TAG_UPDATE_TIPS)) {
				Map<String, String> updateTips = parseUpdateTips(oObj.getJSONObject(TAG_UPDATE_TIPS));
				info.setUpdateTips(updateTips);
			}
		} catch (Exception ex) {
			Logger.debug(this, ex);
		}
		return info;
	}

	/**
	 * A key whose value cannot be read as a string is logged and left out, while the other keys
	 * are still collected.
	 */
	private Map<String, String> parseUpdateTips(JSONObject oUpdateTips) throws IOException {
		Map<String, String> updateTips = new HashMap<String, String>();
		for (Iterator i = oUpdateTips.keys() ; i.hasNext() ;) {
			String key = (String)i.next();
			try {
				String value = oUpdateTips.getString(key);
				updateTips.put(key, value);
			} catch (JSONException ex) {
				Logger.debug(this, ex);
			}
		}
		return updateTips;
	}
}
