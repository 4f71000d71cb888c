/*
 * Static helpers read and write typed values under the string keys declared here, all in one
 * private SharedPreferences file. Every getter reopens that file by name and returns a fixed
 * fallback when the key is absent, unless its overload takes an explicit default: true for
 * booleans, null for strings, and -1 for ints and longs. Each setter writes a single key and
 * commits synchronously, so a read made right after a set sees the new value.
 */
package com.renrovan.media.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {

    /**
     * Every key below is stored in this one preferences file, so changing this name makes all
     * previously saved settings unreachable.
     */
    private static final String PREFS_NAME = "abc_music_settings";
    
    /**
     * Lookups go by the string value rather than the constant name, so changing any key's text
     * loses the value already stored under the old text.
     */
    public static final String TAG_FIRST_LAUNCH = "first_launch";
    public static final String TAG_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    public static final String TAG_USER_LEARNED_YOUTUBE_BUTTON = "btn_youtube_learned";
    public static final String TAG_YOUTUBE_ONLY = "youtube_only";
    public static final String TAG_TOGGLE_RADIO_FAVORITES = "toggle_radio_favorites";
    public static final String TAG_BG_LINK = "bg_link";
    public static final String TAG_AQ_CACHE_DIR = "aq_cache_dir";
    public static final String TAG_OWNED = "is_owned";
    public static final String TAG_RANDOM = "media_player_random";
    public static final String TAG_REPEAT = "media_player_repeat";
    public static final String TAG_TRANSLATE_GENRES = "not_translate_genre";
    public static final String TAG_MUCH_GENRES = "lastfm_much_genres";
    public static final String TAG_YOUTUBE_PLAY_FIRST = "youtube_play_first";
    public static final String TAG_YOUTUBE_PLAY_FIRST_ON_FULLSCREEN = "youtube_play_first_fullscreen";
    public static final String TAG_YOUTUBE_TOKEN = "youtube_access_token";
    public static final String TAG_RADIO_QUALITY = "radio_quality";
    public static final String TAG_SHOW_TRACK_NOT_FOUND_MSG = "show_track_not_found";
    public static final String TAG_SHOW_BITRATE_IN_VK = "show_bitrate_in_vk";

    public static final String TAG_SPACES_BLOCK_ADULT = "spaces_block_adult";

    public static final String TAG_NAV_PAGE_STORE = "nav_page_stored";
    public static final String YANDEX_DISK_TOKEN = "yandex_disk_token";
    public static final String YANDEX_DISK_USERNAME = "yandex_disk_username";

    public static final String DOWNLOAD_IMAGES_FOR_VK_ITEMS = "popular_vk_images";


    public static final String NOTIFICATION_BIG = "big_notification";

    public static final String VK_IN_POPULAR_ACTIVE = "vk_in_popular";

    /**
     * An absent key reads as true, so a flag such as TAG_FIRST_LAUNCH reads true on a fresh
     * install until something stores false. SharedPreferences throws ClassCastException if the key
     * holds a non-boolean value.
     */
    public static boolean isValue(Context context, String name){
        SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return data.getBoolean(name, true);
    }

    public static boolean isValue(Context context, String name, boolean defaultValue){
        SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return data.getBoolean(name, defaultValue);
    }

    /**
     * Returns null when the key is absent, so callers must null-check the result or use the
     * overload that takes a default.
     */
    public static String getString(Context context, String name){
        SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return data.getString(name, null);
    }

    public static String getString(Context context, String name, String defaultValue){
        SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return data.getString(name, defaultValue);
    }

    /**
     * Returns -1 for an absent key, so a stored -1 cannot be told apart from a missing one.
     */
    public static int getInt(Context context, String name){
        SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return data.getInt(name, -1);
    }

    public static int getInt(Context context, String name, int defaultValue){
        SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return data.getInt(name, defaultValue);
    }

    /**
     * Also falls back to -1, and there is no overload with a caller-chosen default for longs.
     */
    public static long getLong(Context context, String name){
        SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return data.getLong(name, -1);
    }

    /**
     * commit() writes to disk on the calling thread before returning; its boolean success result
     * is ignored here.
     */
    public static void setValue(Context context, String name, boolean value){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * In SharedPreferences, storing null removes the key, so a later getString returns its
     * fallback.
     */
    public static void setValue(Context context, String name, String value){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(name, value);
        editor.commit();
    }

    public static void setValue(Context context, String name, int value){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public static void setValue(Context context, String name, long value){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(name, value);
        editor.commit();
    }
}
