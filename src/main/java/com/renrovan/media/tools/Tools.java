package com.renrovan.media.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: network state, files, formatting and date ranges.
 */
public class Tools {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final String[] MUSIC_EXTENSIONS = {
            ".mp3", ".m4a", ".aac", ".ogg", ".oga", ".opus", ".flac", ".wav", ".wma", ".amr"};

    /**
     * True when there is an active network connection.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The name at the code's index in the parallel names array; "" when the code is not in the
     * codes array or the names array is shorter.
     */
    public static String getGenreArrayValueByCode(Context context, String code, int codesArrayId, int namesArrayId) {
        String[] codes = context.getResources().getStringArray(codesArrayId);
        String[] names = context.getResources().getStringArray(namesArrayId);
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code))
                return i < names.length ? names[i] : "";
        }
        return "";
    }

    /**
     * True when the file exists and was last changed more than the given number of days ago.
     */
    public static boolean isFileOldByDays(String path, int days) {
        File file = new File(path);
        return file.exists() && System.currentTimeMillis() - file.lastModified() > days * DAY_MILLIS;
    }

    /**
     * The exception's message, or its class name when it has none; null only for a null exception.
     */
    public static String getExceptionMessage(Exception ex) {
        if (ex == null)
            return null;
        String msg = ex.getLocalizedMessage();
        return msg != null ? msg : ex.getClass().getSimpleName();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, e.g. md5("") = "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            Logger.error(Tools.class.getSimpleName(), ex);
            return "";
        }
    }

    /**
     * Upper-case ISO 3166 country code: the SIM's, else the network's, else the locale's, else
     * "US".
     */
    public static String getCountry(Context context) {
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                if (country == null || country.length() != 2)
                    country = tm.getNetworkCountryIso();
            }
        } catch (RuntimeException ex) {
            Logger.debug(Tools.class.getSimpleName(), ex);
        }
        if (country == null || country.length() != 2)
            country = Locale.getDefault().getCountry();
        if (country == null || country.length() != 2)
            country = "US";
        return country.toUpperCase(Locale.US);
    }

    /**
     * The folder part of a disk path, without a "disk:" prefix: "disk:/Music/A/x.mp3" gives
     * "/Music/A", "/x.mp3" and "x.mp3" give "".
     */
    public static String getFilePath(String remotePath) {
        if (remotePath == null)
            return "";
        String path = remotePath.startsWith("disk:") ? remotePath.substring(5) : remotePath;
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : "";
    }

    public static boolean getIsMP4File(File file) {
        return file.getName().toLowerCase(Locale.US).endsWith(".mp4");
    }

    /**
     * By name only, so it also answers for files that no longer exist. Videos (.mp4) are not music.
     */
    public static boolean getIsMusicFile(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        for (String ext : MUSIC_EXTENSIONS) {
            if (name.endsWith(ext))
                return true;
        }
        return false;
    }

    /**
     * 512 gives "512 B", 1536 gives "1.50 KB", 7549747 gives "7.20 MB".
     */
    public static String toHumanSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /**
     * Digits grouped the locale's way, e.g. 1234567 gives "1,234,567" in English.
     */
    public static String toHumanBigInteger(int value) {
        return NumberFormat.getIntegerInstance(Locale.getDefault()).format(value);
    }

    /**
     * 185 gives "3:05", 3725 gives "1:02:05"; negative values count as 0.
     */
    public static String toHumanStringDuration(int seconds) {
        if (seconds < 0)
            seconds = 0;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Short date and time in the default locale; "" for null.
     */
    public static String toHumanSimpleDate(Date date) {
        if (date == null)
            return "";
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    // The four ranges below do not overlap, so a history entry lands in one section at most:
    // today, yesterday, the 5 days before yesterday, and the 23 days before those.

    public static boolean isDateToday(Date date) {
        return isBetween(date, startOfDay(0), startOfDay(-1));
    }

    public static boolean isDateYesterday(Date date) {
        return isBetween(date, startOfDay(1), startOfDay(0));
    }

    public static boolean isDateLastWeek(Date date) {
        return isBetween(date, startOfDay(6), startOfDay(1));
    }

    public static boolean isDateLastMonth(Date date) {
        return isBetween(date, startOfDay(29), startOfDay(6));
    }

    /**
     * Midnight (local time) that starts the day daysAgo days before today; -1 is tomorrow.
     */
    private static long startOfDay(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.getTimeInMillis();
    }

    private static boolean isBetween(Date date, long fromInclusive, long toExclusive) {
        if (date == null)
            return false;
        long t = date.getTime();
        return t >= fromInclusive && t < toExclusive;
    }
}
