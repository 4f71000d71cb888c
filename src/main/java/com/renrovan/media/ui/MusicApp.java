/*
 * Holds process-wide state for the media app: preferences, a current radio station, analytics
 * trackers, and several text-backed lists (favourite genres, favourite radios, radio countries,
 * tags, play history) kept in memory and written to files under getAppHomePath. onCreate runs the
 * init steps and then primes most lists, so later getters and put/remove methods work on an
 * already loaded list. Each list is created lazily by its getter and changes stay in memory until
 * its save or flush method writes it back. Sign-in flows for Last.fm, VK and runZaycevAuth run
 * asynchronously and report results through the listener fields set by UI code, or store a token
 * or session in fields.
 */
package com.renrovan.media.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renrovan.media.R;
import com.renrovan.media.fragments.BaseFragment;
import com.renrovan.media.fragments.BaseListFragment;
import com.renrovan.media.tasks.LastFMAuthTask;
import com.renrovan.media.tasks.ZaycevAuthTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.CountryItem;
import com.renrovan.media.tools.GlobalErrorHandler;
import com.renrovan.media.tools.HistoryItem;
import com.renrovan.media.tools.LastFMTag;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.RadioInfo;
import com.renrovan.media.tools.SecurePreferences;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.StoreHashList;
import com.renrovan.media.tools.StoreList;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.tools.Track;
import com.renrovan.media.tools.ZException;
import com.vk.ex.VKApiConstEx;
import com.vk.ex.VKDirectAuthTask;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import de.umass.lastfm.Caller;
import de.umass.lastfm.Session;
import de.umass.lastfm.Tag;
import de.umass.lastfm.cache.FileSystemCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Suppressed because PreferenceManager and the ICE_CREAM_SANDWICH checks are deprecated APIs.
 */
@SuppressWarnings("deprecation")
public class MusicApp extends Application {

    /**
     * Default shared preferences, assigned in initSettings; every setting getter and setter reads
     * it, so none of them may run before onCreate.
     */
    private SharedPreferences mSettings;
    /**
     * Holds only the VK and Last.fm passwords; the matching usernames live in mSettings.
     */
    private SecurePreferences mSecureSettings;

    /**
     * Each StoreList stays null until its getter first loads it from file; put, remove and
     * contains methods dereference the field directly, so a getter must have run first, which
     * onCreate does for all but mTagList.
     */
    private StoreList mFavoriteGenreList;
    private StoreList mFavoriteRadioList;
    private StoreList mRadioCountryList;
    private StoreList mTagList;
    /**
     * History entries keyed by "artist - title", with "duration;millis" values; created only by
     * getHistory.
     */
    private StoreHashList mHistory;

    private Session mLastFMSession;

    /**
     * Not persisted here; a non-null value alone makes isSyncOn true.
     */
    private String mZaycevToken;

    /**
     * Volatile so a station set on one thread is seen by readers on another.
     */
    private volatile RadioInfo mRadioInfo;

    /**
     * Stops runLastFMAuth from starting a second task while one is running; each callback and the
     * catch block reset it.
     */
    private boolean mIsLastFMAuthAlready = false;
    private String mCurrentFragmentName;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Never returns null: on first use, or after setRadio(null), an empty RadioInfo is created and
     * kept.
     */
    public RadioInfo getRadio() {
        if (mRadioInfo == null)
            mRadioInfo = new RadioInfo();

        return mRadioInfo;
    }

    public void setRadio(RadioInfo info) {
        this.mRadioInfo = info;
    }

    /**
     * initSettings must run first, because the Logger flags and every later settings read depend
     * on mSettings; the list getters then load or seed their files, and their results are
     * discarded. super.onCreate runs last.
     */
    @Override
    public void onCreate() {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        initSettings();
        initAQuerySettings();
        initUncaughtCatcher();
        initLastfmCache();
        // Missing genre and country files are seeded with defaults and written here; the radio
        // list and history are only read.
        getFavoriteGenreList();
        getFavoriteRadioList();
        getRadioCountryList();
        getHistory();
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        // Drops AQuery's in-memory bitmap cache so the system can reclaim memory before the app is
        // killed.
        BitmapAjaxCallback.clearCache();
        super.onLowMemory();
    }

    private void initUncaughtCatcher() {
        Thread.setDefaultUncaughtExceptionHandler(new GlobalErrorHandler(this));
    }

    private void initAQuerySettings() {
        // Allows at most 8 AQuery network requests at once.
        AjaxCallback.setNetworkLimit(8);

        // Memory cache sizes: 20 small icons and 40 other bitmaps.
        BitmapAjaxCallback.setIconCacheLimit(20);
        BitmapAjaxCallback.setCacheLimit(40);

        // ICE_CREAM_SANDWICH is API 14; older devices get smaller caps. A per-image cap of 1024000
        // pixels admits a 1280x800 bitmap, while 40000 is about a 200x200 bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            BitmapAjaxCallback.setPixelLimit(1024000);
        } else {
            BitmapAjaxCallback.setPixelLimit(40000);
        }

        // Total pixel budget for the memory cache: 2097152 is 2048x1024 pixels on newer devices
        // and 262144 is 512x512 on older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            BitmapAjaxCallback.setMaxPixelLimit(2097152);
        } else {
            BitmapAjaxCallback.setMaxPixelLimit(262144);
        }
    }

    /**
     * Returns the instance created at the start of onCreate; null only if called before that.
     */
    public synchronized FirebaseAnalytics getAnalytics(){
        return mFirebaseAnalytics;
    }

    /**
     * Keys for getTracker; each name maps to one cached Tracker.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Cache filled lazily by getTracker; reads and writes happen only inside that synchronized
     * method.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Builds each tracker once per name and caches it: APP_TRACKER from a property id string, the
     * others from XML tracker configs. Advertising-id collection is switched on again for every
     * call, cached trackers included.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker("UA-XXXXXXXX-X");
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }

            mTrackers.put(trackerId, t);
        }

        Tracker result = mTrackers.get(trackerId);
        result.enableAdvertisingIdCollection(true);

        return result;
    }

    /**
     * Returns false and shows a long toast when Tools.isOnline reports no connection, so callers
     * can just stop; returns true otherwise with no side effect.
     */
    public boolean checkConnection() {

        boolean result = true;
        if (!Tools.isOnline(this)) {
            Toast.makeText(MusicApp.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    public Session getLastFMSession() {
        return mLastFMSession;
    }

    public void setLastFMSession(Session session) {
        mLastFMSession = session;
    }

    /**
     * Starts an asynchronous Last.fm login only when sync_lastfm is on and no login is running.
     * Success stores the session and calls the listener; failure calls onLastFMSessionFail. Both
     * paths clear the in-progress flag so a later call can retry.
     */
    public void runLastFMAuth() {
        try {
            if (isSyncLastFM() && !mIsLastFMAuthAlready) {
                mIsLastFMAuthAlready = true;
                String username = getLastFMUsername();
                String password = getLastFMPassword();
                LastFMAuthTask task = new LastFMAuthTask();
                task.setOnLoginEventListener(new LastFMAuthTask.LastFMLoginEvent() {

                    @Override
                    public void onLoginSuccess(Session session) {
                        // A null session is treated as a failure, so the listener gets
                        // onLastFMSessionFail with the cant_get_lastfm_session message rather than
                        // a success.
                        if (session == null) {
                            onLoginFail(new Exception(getString(R.string.cant_get_lastfm_session)));
                        } else {
                            mLastFMSession = session;
                            if (mLastfmSessionExistsListener != null)
                                mLastfmSessionExistsListener.onLastFMSessionExists();
                        }
                        mIsLastFMAuthAlready = false;
                    }

                    @Override
                    public void onLoginFail(Exception ex) {
                        if (mLastfmSessionExistsListener != null)
                            mLastfmSessionExistsListener.onLastFMSessionFail(ex);
                        mIsLastFMAuthAlready = false;
                    }
                });
                task.execute(username, password);
            }
        } catch (Exception ex) {
            Logger.error(this, ex);
            mIsLastFMAuthAlready = false;
        }
    }

    /**
     * No in-progress guard: each call starts a new task. Success only stores the token used by
     * isSyncOn and getZaycevToken; failure shows the error as a toast. Neither case calls the auth
     * listeners.
     */
    public void runZaycevAuth() {
        ZaycevAuthTask loginTask = new ZaycevAuthTask(this);
        loginTask.setOnLoginEventListener(new ZaycevAuthTask.ZaycevLoginEvent() {
            @Override
            public void onLoginSuccess(String token) {
                mZaycevToken = token;
            }

            @Override
            public void onLoginFail(ZException ex) {
                showAuthException(ex);
            }
        });
        loginTask.execute();
    }

    /**
     * Does nothing while offline. A token saved under "VK_ACCESS_TOKEN" is reused at once: the SDK
     * is initialised with it, sync_vk is set and onVKAuthSuccess fires with no server check. With
     * no saved token it chooses direct login or the web view.
     */
    public void runVKAuth() {

        if (Tools.isOnline(this)) {
            VKAccessToken vkAccessToken = VKAccessToken.tokenFromSharedPreferences(this, "VK_ACCESS_TOKEN");
            if (vkAccessToken == null) {
                // Direct login needs isTrustedApp and both credentials non-empty; for example,
                // isTrustedApp at its default true with an empty password still goes to the web
                // view.
                if (isTrustedApp() && getVKUsername().length() > 0 && getVKPassword().length() > 0)
                    runVKAuthDirect();
                else
                    runVKAuthInWebView();
            } else {
                setVKSync(true);
                VKSdk.initialize(vkSdkListener, "YOUR_VK_APP_ID", vkAccessToken);
                if (mVKAuthListener != null)
                    mVKAuthListener.onVKAuthSuccess();
            }
        }
    }

    /**
     * The token from this flow arrives in vkSdkListener.onReceiveNewToken, which saves it and
     * calls runVKAuth again to take the saved-token branch.
     */
    private void runVKAuthInWebView() {
        VKSdk.initialize(vkSdkListener, "YOUR_VK_APP_ID");
        VKSdk.authorize(Const.VK_SCOPE, true, true);
    }

    /**
     * Logs in with the stored VK username and password on a background task; with either value
     * empty it asks the listener for credentials instead of starting the task.
     */
    private void runVKAuthDirect() {
        if (getVKUsername().length() > 0 && getVKPassword().length() > 0) {
            final VKDirectAuthTask vkDirectAuthTask = new VKDirectAuthTask();
            vkDirectAuthTask.setOnDirectVKExistsListener(new VKDirectAuthTask.OnDirectVKAuthExistsListener() {
                @Override
                public void onReceiveNewToken(VKAccessToken newToken) {
                    // A null token with no error is reported as ERROR_DIRECT_AUTH so the UI still
                    // receives a failure.
                    if (newToken == null) {
                        if (mVKAuthListener != null)
                            mVKAuthListener.onVKAuthFail(new VKError(VKApiConstEx.ERROR_DIRECT_AUTH));
                    } else {
                        VKSdk.initialize(vkSdkListener, "YOUR_VK_APP_ID", newToken);
                        // Saved under the key runVKAuth reads, so later launches skip the login
                        // and reuse this token.
                        newToken.saveTokenToSharedPreferences(getApplicationContext(), "VK_ACCESS_TOKEN");
                        setVKSync(true);
                        if (mVKAuthListener != null)
                            mVKAuthListener.onVKAuthSuccess();
                    }
                }

                @Override
                public void onFail(VKError error) {
                    if (mVKAuthListener != null)
                        mVKAuthListener.onVKAuthFail(error);
                }
            });
            vkDirectAuthTask.execute(getVKUsername(), getVKPassword());
        } else {
            if (mVKAuthListener != null)
                mVKAuthListener.onVKAuthNeedCredentials();
        }
    }

    /**
     * One listener shared by every VKSdk.initialize call in this class; it handles captchas, token
     * expiry, denial and new tokens.
     */
    VKSdkListener vkSdkListener = new VKSdkListener() {
        // Captcha whose dialog is showing; null when none is pending. Any other captcha arriving
        // meanwhile goes to mCaptchaErrorList.
        public VKError mCaptchaError;
        public ArrayList<VKError> mCaptchaErrorList = new ArrayList<>();

        // Only the first captcha opens a dialog, and opens it again when its answer was wrong.
        // Captcha errors of other requests that arrive while it is pending are queued in
        // mCaptchaErrorList, and their requests are repeated once it resolves. The request's
        // own listener then gets its response or error.
        @Override
        public void onCaptchaError(VKError captchaError) {
            if (captchaError != null) {
                // Requests are compared by reference, so only the same request object reporting
                // again counts as a wrong answer that reopens the dialog.
                if (mCaptchaError == null || mCaptchaError.request == captchaError.request) {
                    new VKCaptchaDialog(captchaError).show();
                    mCaptchaError = captchaError;
                    // The request's current listener is captured before being replaced and is
                    // called after the captcha state is released. After a wrong answer the
                    // listener captured is the previous wrapper, so wrappers chain; the inner ones
                    // find the state already cleared and the queue empty.
                    final VKRequest.VKRequestListener listener = mCaptchaError.request.requestListener;
                    mCaptchaError.request.setRequestListener(new VKRequest.VKRequestListener() {

                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            // Cleared before the queue is repeated, so a repeated request that
                            // hits a new captcha opens its own dialog instead of being queued
                            // again.
                            mCaptchaError = null;
                            reloadCaptchaRequests();
                            if (listener != null)
                                listener.onComplete(response);
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            // Any error, a canceled captcha among them, releases the pending
                            // captcha and repeats the queue.
                            mCaptchaError = null;
                            reloadCaptchaRequests();
                            if (listener != null)
                                listener.onError(error);
                        }

                        private void reloadCaptchaRequests() {
                            // Works on a copy and empties the shared list first, so errors queued
                            // while the loop runs wait for the next release instead of changing
                            // the list being iterated.
                            ArrayList<VKError> queued = new ArrayList<>(mCaptchaErrorList);
                            mCaptchaErrorList.clear();
                            for (VKError error : queued) {
                                error.request.repeat();
                            }
                        }
                    });
                } else {
                    mCaptchaErrorList.add(captchaError);
                }
            }
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            // When isTrustedApp is set, expiry is only reported to the listener as
            // ERROR_DIRECT_TOKEN_EXPIRED and no new login starts here; otherwise the SDK
            // authorization flow is started again.
            if (isTrustedApp()) {
                if (mVKAuthListener != null)
                    mVKAuthListener.onVKAuthFail(new VKError(VKApiConstEx.ERROR_DIRECT_TOKEN_EXPIRED));
            } else {
                VKSdk.authorize(Const.VK_SCOPE);
            }
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            if (mVKAuthListener != null)
                mVKAuthListener.onVKAuthFail(authorizationError);
        }


        // A null token is ignored. Otherwise the token is saved and runVKAuth runs again; when
        // online it takes the saved-token branch, which reinitialises the SDK and calls
        // onVKAuthSuccess.
        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            if (newToken != null) {
                newToken.saveTokenToSharedPreferences(getApplicationContext(), "VK_ACCESS_TOKEN");
                setVKSync(true);
                runVKAuth();
            }
        }
    };

    /**
     * The VK part comes from the stored sync_vk flag, but the token part is only in memory, so
     * after a restart only VK counts until a token is set again.
     */
    public boolean isSyncOn() {
        return isSyncVK() || mZaycevToken != null;
    }

    /**
     * Shows nothing when the exception or its message is null.
     */
    public void showAuthException(ZException ex) {
        if (ex != null && ex.getMessage() != null)
            Toast.makeText(MusicApp.this, ex.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Single listener per field; a new set call replaces the old one, and every call site checks
     * for null first.
     */
    public interface OnLastFMSessionExistsListener {
        void onLastFMSessionExists();

        void onLastFMSessionFail(Exception ex);
    }

    public interface OnVKAuthListener {
        void onVKAuthSuccess();

        void onVKAuthFail(VKError error);

        void onVKAuthNeedCredentials();
    }

    protected OnLastFMSessionExistsListener mLastfmSessionExistsListener;
    protected OnVKAuthListener mVKAuthListener;

    /**
     * Logger flags are copied from preferences once here, so later calls to setIsReportOn or
     * setIsLogWriteToFile only change the stored value until the next process start. The AQuery
     * cache directory is read through SettingsManager, and a null value keeps AQuery's default.
     */
    private void initSettings() {
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        mSecureSettings = new SecurePreferences(this);
        Logger.SEND_LOG = getIsReportOn();
        Logger.WRITE_TO_FILE = getIsLogWriteToFile();
        Logger.DEBUG = isDebug();
        AQUtility.setDebug(Logger.DEBUG);
        String aqCacheDir = SettingsManager.getString(this, "aq_cache_dir");
        if (aqCacheDir != null) {
            AQUtility.setCacheDir(new File(aqCacheDir));
        }
    }

    /**
     * Returns a boolean indicating whether this application is running in debug
     * mode
     */
    public boolean isDebug() {
        // Reads the FLAG_DEBUGGABLE bit of the installed package's flags; a failed lookup is
        // logged and yields false.
        boolean debug = false;
        try {
            debug = (getPackageManager().getPackageInfo(
                    getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ex) {
            Logger.error(this, ex);
        }
        return debug;
    }

    /**
     * Gives the Last.fm library's shared Caller a file cache in the app's private cache directory.
     */
    private void initLastfmCache() {
        Caller caller = Caller.getInstance();
        FileSystemCache cache = new FileSystemCache(getCacheDir());
        caller.setCache(cache);
    }

    /**
     * The first call creates the list, writes the default genres to file if the file is missing,
     * then loads the file, so the defaults come back through load. Later calls return the
     * in-memory list without rereading the file.
     */
    public ArrayList<String> getFavoriteGenreList() {
        ArrayList<String> all;
        if (mFavoriteGenreList == null) {
            mFavoriteGenreList = new StoreList();
            File file = new File(getFavoriteGenreListPath());
            if (!file.exists()) {
                fillDefaultGenres();
            }
            all = mFavoriteGenreList.load(getFavoriteGenreListPath());
        } else
            all = mFavoriteGenreList.getAll();

        return all;
    }

    /**
     * Loads the list the same way as getFavoriteGenreList, then pairs each stored code with the
     * text Tools.getGenreArrayValueByCode returns for it from the code and name array resources.
     */
    public ArrayList<LastFMTag> getFavoriteGenreTags() {
        ArrayList<LastFMTag> tags = new ArrayList<>();
        ArrayList<String> items;
        if (mFavoriteGenreList == null) {
            mFavoriteGenreList = new StoreList();
            File file = new File(getFavoriteGenreListPath());
            if (!file.exists()) {
                fillDefaultGenres();
            }
            items = mFavoriteGenreList.load(getFavoriteGenreListPath());
        } else
            items = mFavoriteGenreList.getAll();

        for (String item : items) {
            String value = Tools.getGenreArrayValueByCode(this,
                    item, R.array.all_genres_codes, R.array.all_genres_array);

            tags.add(new LastFMTag(item, value));
        }

        return tags;
    }


    /**
     * True only when first_run is still at its default true and the genre file is missing; it then
     * stores first_run as false, so later calls return false.
     */
    private boolean isFirstRun() {
        boolean result = false;
        if (mSettings.getBoolean("first_run", true)) {
            File file = new File(getFavoriteGenreListPath());
            if (!file.exists()) {
                result = true;
                saveBoolSetting("first_run", false);
            }
        }

        return result;
    }

    public String[] getAllGenreCodes() {
        return getResources().getStringArray(R.array.all_genres_codes);
    }

    /**
     * Codes written as the favourites file when it does not exist yet, kept in the order shown.
     */
    private String[] mDefaultGenres = {
            "awesome", "acoustic", "alternative", "german", "guitar", "reggae",
            "relax", "easy listening", "instrumental", "indie pop", "sexy",
            "spanish", "summer", "jazz", "blues", "trance", "beautiful",
            "classical", "club", "pop", "cool", "dance", "disco", "dnb",
            "dreamy", "dubstep", "electro", "happy", "hip-hop", "metal",
            "rock", "rnb", "russian", "russian rock", "soundtrack", "soul",
            "usa", "uk", "world music"};

    /**
     * Needs mFavoriteGenreList already created, because putFavoriteGenre dereferences it; both
     * genre getters create it before calling here.
     */
    private void fillDefaultGenres() {
        for (int i = 0; i < mDefaultGenres.length; i++) {
            putFavoriteGenre(mDefaultGenres[i]);
        }
        saveFavoriteGenreList();
    }

    /**
     * The stored current genre is reset first, whatever happens next. The in-memory list is
     * cleared only when the file delete succeeds, so if the file is absent the list stays in
     * memory and the getters keep returning it instead of the defaults.
     */
    public void clearFavoriteGenreList() {
        setCurrentAlbumGenre("");
        File file = new File(getFavoriteGenreListPath());
        if (file.delete()) {
            if (mFavoriteGenreList != null)
                mFavoriteGenreList.clear();
        }
    }

    /**
     * No-op until a getter has created the list.
     */
    public void saveFavoriteGenreList() {
        if (mFavoriteGenreList != null)
            mFavoriteGenreList.flush(getFavoriteGenreListPath(), this);
    }

    public void putFavoriteGenre(String genre) {
        mFavoriteGenreList.put(genre);
    }

    public void removeFavoriteGenre(String genre) {
        mFavoriteGenreList.remove(genre);
    }

    public boolean containsFavoriteGenre(String genre) {
        return mFavoriteGenreList.contains(genre);
    }

    /**
     * No default entries; each call builds new RadioInfo objects from the stored "name;country"
     * strings.
     */
    public ArrayList<RadioInfo> getFavoriteRadioList() {
        ArrayList<RadioInfo> all;
        if (mFavoriteRadioList == null) {
            mFavoriteRadioList = new StoreList();
            all = fromRadioList(mFavoriteRadioList.
                    load(getFavoriteRadioListPath()));
        } else
            all = fromRadioList(mFavoriteRadioList.getAll());

        return all;
    }

    /**
     * "Name;ua" gives name "Name" and CountryItem("ua"); a string without ';' sets only the name.
     * Parts after the second are ignored, so names must not contain ';'.
     */
    private ArrayList<RadioInfo> fromRadioList(ArrayList<String> all) {
        ArrayList<RadioInfo> result = new ArrayList<>();
        for (String item : all) {
            String[] parts = item.split(";");
            RadioInfo info = new RadioInfo();
            if (parts.length > 0)
                info.setName(parts[0]);
            if (parts.length > 1)
                info.setCountry(new CountryItem(parts[1]));
            result.add(info);
        }

        return result;
    }

    public void saveFavoriteRadioList() {
        if (mFavoriteRadioList != null)
            mFavoriteRadioList.flush(getFavoriteRadioListPath(), this);
    }

    public void putFavoriteRadio(RadioInfo info) {
        mFavoriteRadioList.put(toStringRadio(info));
    }

    /**
     * Inverse of fromRadioList; needs a non-null country. contains and remove match this exact
     * string, so two stations with the same name and country count as one entry.
     */
    private String toStringRadio(RadioInfo info) {

        return info.getName() + ";" + info.getCountry().getShortName();
    }

    public void removeFavoriteRadio(RadioInfo info) {
        mFavoriteRadioList.remove(toStringRadio(info));
    }

    public boolean containsFavoriteRadio(RadioInfo info) {
        return mFavoriteRadioList.contains(toStringRadio(info));
    }

    /**
     * As with the other clear methods, memory is cleared only when the file delete succeeds.
     */
    public void clearRadioCountryList() {
        File file = new File(getRadioCountryListPath());
        if (file.delete()) {
            if (mRadioCountryList != null)
                mRadioCountryList.clear();
        }
    }

    /**
     * Seeds the list only for a "ua" or "ru" locale country; in any other locale the file is not
     * written, so the check repeats at the next start.
     */
    private void fillDefaultRadioCountry() {
        String shortCountryName = getDefaultCountryShortName();
        if ((shortCountryName.compareTo("ua") == 0)
                || (shortCountryName.compareTo("ru") == 0)) {
            putRadioCountry(shortCountryName);
            saveRadioCountriesList();
        }

    }

    /**
     * Locale country is a two-letter code or an empty string, lowercased here to match the stored
     * entries.
     */
    public String getDefaultCountryShortName() {
        return Locale.getDefault().getCountry().toLowerCase();
    }

    public void saveRadioCountriesList() {
        if (mRadioCountryList != null)
            mRadioCountryList.flush(getRadioCountryListPath(), this);
    }

    /**
     * Same lazy pattern as the genre list, with the locale-based default in place of the fixed
     * genres.
     */
    public ArrayList<String> getRadioCountryList() {
        ArrayList<String> all;
        if (mRadioCountryList == null) {
            mRadioCountryList = new StoreList();
            File file = new File(getRadioCountryListPath());
            if (!file.exists()) {
                fillDefaultRadioCountry();
            }
            all = mRadioCountryList.load(getRadioCountryListPath());
        } else
            all = mRadioCountryList.getAll();

        return all;
    }

    public void putRadioCountry(String shortCountryName) {
        mRadioCountryList.put(shortCountryName);
    }

    public void clearTagList() {
        File file = new File(getTagListPath());
        if (file.delete()) {
            if (mTagList != null)
                mTagList.clear();
        }
    }

    /**
     * A file older than 14 days by Tools.isFileOldByDays is deleted and the field dropped, so the
     * list reloads from the path; for example, a file written 15 days ago is discarded on this
     * call.
     */
    public ArrayList<String> getStoredTagList() {
        if (Tools.isFileOldByDays(getTagListPath(), 14)) {
            clearTagList();
            mTagList = null;
        }
        ArrayList<String> all;
        if (mTagList == null) {
            mTagList = new StoreList();
            all = mTagList.load(getTagListPath());
        } else
            all = mTagList.getAll();

        return all;
    }

    /**
     * Adds each tag name to the in-memory list, writes the list to file and returns all entries,
     * old ones included. mTagList must already exist, so getStoredTagList has to run first.
     */
    public ArrayList<String> saveTagList(Collection<Tag> tags) {
        for (Tag tag : tags) {
            mTagList.put(tag.getName());
        }
        if (mTagList != null)
            mTagList.flush(getTagListPath(), this);

        return mTagList.getAll();
    }

    /**
     * String version of the Collection<Tag> overload, with the same need for getStoredTagList to
     * have run first.
     */
    public ArrayList<String> saveTagList(String[] tags) {
        for (String tag : tags) {
            mTagList.put(tag);
        }
        if (mTagList != null)
            mTagList.flush(getTagListPath(), this);

        return mTagList.getAll();
    }

    /**
     * Changes memory only; flushTagList writes the change.
     */
    public void removeTag(String tag) {
        mTagList.remove(tag);
    }

    public void flushTagList() {
        if (mTagList != null)
            mTagList.flush(getTagListPath(), this);
    }

    /**
     * File paths under getAppHomePath, whose trailing separator lets the file name be appended
     * directly.
     */
    public String getTagListPath() {
        return getAppHomePath() + getString(R.string.tag_list_file_name);
    }

    public String getFavoriteGenreListPath() {
        return getAppHomePath() + getString(R.string.favorite_genre_list_file_name);
    }

    public String getFavoriteRadioListPath() {
        return getAppHomePath() + getString(R.string.favorite_radio_list_file_name);
    }

    public String getRadioCountryListPath() {
        return getAppHomePath() + getString(R.string.radio_country_list_file_name);
    }

    /**
     * Shaped like "<external storage root>/<app_path>/", always with a trailing separator.
     */
    public String getAppHomePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + getString(R.string.app_path) + File.separator;
    }

    public String getZaycevToken() {
        return mZaycevToken;
    }

    public void setZaycevToken(String token) {
        this.mZaycevToken = token;
    }

    /**
     * Ends with a separator; getDownloadsPlaylistPath appends the downloads name and ".local".
     */
    public String getPlaylistHome() {
        return getAppHomePath() + getString(R.string.playlist_home)
                + File.separatorChar;
    }

    public String getDefaultMusicFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + getString(R.string.default_music_folder);
    }

    public String getDefaultVideoFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + getString(R.string.default_video_folder);
    }

    public String getYandexDiskThumbFolder() {
        return getAppHomePath() + getString(R.string.default_yandex_thumb_folder);
    }

    public String getYandexDiskLocalFolder() {
        return getAppHomePath() + getString(R.string.default_yandex_disk_folder);
    }

    public boolean getIsVibrateOn() {
        return true;
    }

    /**
     * commit() writes synchronously and blocks until done; every setter below goes through these
     * three helpers.
     */
    public void saveBoolSetting(String key, boolean value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveStringSetting(String key, String value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void saveIntSetting(String key, Integer value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Empty string when unset, and again after clearFavoriteGenreList.
     */
    public String getCurrentAlbumGenre() {
        return mSettings.getString("current_genre", "");
    }

    public void setCurrentAlbumGenre(String genre) {
        saveStringSetting("current_genre", genre);
    }

    /**
     * The ";;" separator is set before load so the file is split with it, leaving single ';' free
     * inside values. Each call returns new HistoryItem objects in HashMap order, not by time.
     */
    public ArrayList<HistoryItem> getHistory() {
        ArrayList<HistoryItem> result;
        if (mHistory == null) {
            mHistory = new StoreHashList(100);
            mHistory.setSeparator(";;");
            HashMap<String, String> all = mHistory.load(getHistoryAppPath());
            result = convertHistory(all);
        } else
            result = convertHistory(mHistory.getAll());

        return result;
    }

    /**
     * Key "Artist - Song" gives artist "Artist" and name "Song"; a key without " - " sets both to
     * the whole key, and "A - B - C" keeps only "A" and "B". Value "215;123456" gives duration 215
     * and date text "123456". A non-numeric duration throws NumberFormatException.
     */
    private ArrayList<HistoryItem> convertHistory(HashMap<String, String> loadedList) {
        ArrayList<HistoryItem> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : loadedList.entrySet()) {
            HistoryItem item = new HistoryItem();
            String key = entry.getKey();
            String value = entry.getValue();
            String[] names = key.split(" - ");
            item.setArtist(names[0]);
            item.setName(names.length > 1 ? names[1] : names[0]);
            String[] values = value.split(";");
            String sDuration = values.length > 0 ? values[0] : "";
            if (sDuration != null && sDuration.length() > 0)
                item.setDuration(Integer.valueOf(sDuration));
            String date = values.length > 1 ? values[1] : null;
            if (date != null && date.length() > 0)
                item.setDate(date);
            result.add(item);
        }
        return result;
    }

    /**
     * Memory is cleared only when the history file delete succeeds.
     */
    public void clearHistoryCache() {
        File file = new File(getHistoryAppPath());
        if (file.delete()) {
            if (mHistory != null)
                mHistory.clear();
        }
    }

    /**
     * The HistoryItem only formats the key; the value stored is the duration and the current time
     * in milliseconds. History is loaded first if needed, and the change stays in memory until
     * saveHistoryList.
     */
    public void putTrackToHistory(Track track) {
        HistoryItem item = new HistoryItem(new Date());
        item.setArtist(track.getArtist());
        item.setName(track.getName());
        item.setDuration(track.getDuration());
        if (mHistory == null)
            getHistory();

        String value = String.valueOf(track.getDuration()) + ";" + String.valueOf((new Date()).getTime());
        mHistory.add(item.getArtist() + " - " + item.getName(), value);
    }

    /**
     * Same as the Track overload, reading the artist, title and duration fields of the VK audio
     * item.
     */
    public void putTrackToHistory(VKApiAudio track) {
        HistoryItem item = new HistoryItem(new Date());
        item.setArtist(track.artist);
        item.setName(track.title);
        item.setDuration(track.duration);
        if (mHistory == null)
            getHistory();


        String value = String.valueOf(track.duration) + ";" + String.valueOf((new Date()).getTime());
        mHistory.add(item.getArtist() + " - " + item.getName(), value);
    }

    /**
     * Writes only after getHistory has created the list.
     */
    public void saveHistoryList() {
        if (mHistory != null && getApplicationContext() != null)
            mHistory.flush(getHistoryAppPath(), getApplicationContext());
    }

    private String getHistoryAppPath() {
        return getAppHomePath() + getString(R.string.app_history);
    }

    /**
     * Defaults: suggestions by artist on, by album and by track off.
     */
    public boolean getSuggestionByArtist() {
        return mSettings.getBoolean("byArtist", true);
    }

    public boolean getSuggestionByAlbum() {
        return mSettings.getBoolean("byAlbum", false);
    }

    public boolean getSuggestionByTrack() {
        return mSettings.getBoolean("byTrack", false);
    }

    public void setSuggestionByAlbum(boolean value) {
        saveBoolSetting("byAlbum", value);
    }

    public void setSuggestionByArtist(boolean value) {
        saveBoolSetting("byArtist", value);
    }

    public void setSuggestionByTrack(boolean value) {
        saveBoolSetting("byTrack", value);
    }

    /**
     * Default true; copied into Logger.SEND_LOG only at startup.
     */
    public boolean getIsReportOn() {
        return mSettings.getBoolean("acra.enable", true);
    }


    public void setIsReportOn(boolean value) {
        saveBoolSetting("acra.enable", value);
    }

    public boolean getIsLogWriteToFile() {
        return mSettings.getBoolean("log_to_file", false);
    }


    public void setIsLogWriteToFile(boolean value) {
        saveBoolSetting("log_to_file", value);
    }

    public void setIsOnlyWifi(boolean value) {
        saveBoolSetting("only.wifi", value);
    }

    /**
     * Default true, so downloads are limited to Wi-Fi until the user changes it.
     */
    public boolean getIsOnlyWifi() {
        return mSettings.getBoolean("only.wifi", true);
    }

    public String getDownloadsPlaylistPath() {
        return getPlaylistHome().concat(getString(R.string.downloads)).concat(".local");
    }

    public boolean getIsDownloadImageLocalTrack() {
        return mSettings.getBoolean("download.image.track.local", true);
    }

    public void setIsDownloadImageLocalTrack(boolean value) {
        saveBoolSetting("download.image.track.local", value);
    }

    public boolean getIsAutoUpdate() {
        return mSettings.getBoolean("auto_update", true);
    }


    public void setIsAutoUpdate(boolean value) {
        saveBoolSetting("auto_update", value);
    }

    public boolean getIsFullScreen() {
        return mSettings.getBoolean("fullscreen", true);
    }


    public void setIsFullScreen(boolean value) {
        saveBoolSetting("fullscreen", value);
    }


    public boolean getIsBlurEnabled() {
        return mSettings.getBoolean("blur", true);
    }


    public void setIsBlurEnabled(boolean value) {
        saveBoolSetting("blur", value);
    }


    public boolean getIsBackgroundBlurEnabled() {
        return mSettings.getBoolean("blur_bg", false);
    }


    public void setIsBackgroundBlurEnabled(boolean value) {
        saveBoolSetting("blur_bg", value);
    }


    /**
     * The default folder is computed at read time and not stored, so it follows the current
     * external storage root.
     */
    public String getDownloadsPath() {
        return mSettings.getString("downloads_path", getDefaultMusicFolder());
    }

    public void setDownloadsVideoPath(String path) {
        saveStringSetting("downloads_video_path", path);
    }

    public String getDownloadsVideoPath() {
        return mSettings.getString("downloads_video_path", getDefaultVideoFolder());
    }

    public void setDownloadsPath(String path) {
        saveStringSetting("downloads_path", path);
    }

    public int getEqualizerPreset() {
        return mSettings.getInt("eq_type", 0);
    }

    public void setEqualizerPreset(int value) {
        saveIntSetting("eq_type", value);
    }

    public int getLastStoredVideoQuality() {
        return mSettings.getInt("last_video_q", 0);
    }

    public void setLastStoredVideoQuality(int value) {
        saveIntSetting("last_video_q", value);
    }


    public String getVKVideoType() {
        return mSettings.getString("vk_video_type", "mp4");
    }

    public void setVKVideoType(String value) {
        saveStringSetting("vk_video_type", value);
    }

    public int getVKVideoTypePosition() {
        return mSettings.getInt("vk_video_type_position", 1);
    }

    public void setVKVideoTypePosition(int value) {
        saveIntSetting("vk_video_type_position", value);
    }


    public String getEqualizerSettings() {
        return mSettings.getString("eq_state", "");
    }

    public void setEqualizerSettings(String value) {
        saveStringSetting("eq_state", value);
    }

    public int getSearchTypePosition() {
        return mSettings.getInt("search_type_position", 0);
    }

    public void setSearchTypePosition(int value) {
        saveIntSetting("search_type_position", value);
    }

    /**
     * Set true by each successful VK path in this class; only setVKSync(false) turns it off.
     */
    public boolean isSyncVK() {
        return mSettings.getBoolean("sync_vk", false);
    }

    public void setVKSync(boolean set) {
        saveBoolSetting("sync_vk", set);
    }

    public String getVKUsername() {
        return mSettings.getString("vk_username", "");
    }

    public void setVKUsername(String username) {
        saveStringSetting("vk_username", username);
    }

    public String getVKPassword() {
        // Read through mSecureSettings, unlike the username, which is in mSettings.
        return mSecureSettings.getString("vk_password", "");
    }

    public void setVKPassword(String password) {
        SecurePreferences.Editor editor = mSecureSettings.edit();
        editor.putString("vk_password", password);
        editor.commit();
    }


    public boolean isSyncLastFM() {
        return mSettings.getBoolean("sync_lastfm", false);
    }

    public void setLastFMSync(boolean set) {
        saveBoolSetting("sync_lastfm", set);
    }

    public String getLastFMUsername() {
        return mSettings.getString("lastfm_username", "");
    }

    public void setLastFMUsername(String username) {
        saveStringSetting("lastfm_username", username);
    }

    public String getLastFMPassword() {
        return mSecureSettings.getString("lastfm_password", "");
    }

    public void setLastFMPassword(String password) {
        SecurePreferences.Editor editor = mSecureSettings.edit();
        editor.putString("lastfm_password", password);
        editor.commit();
    }

    public boolean isShowProfileServices() {
        return mSettings.getBoolean("show_profile_services", true);
    }

    public void setShowProfileServices(boolean value) {
        saveBoolSetting("show_profile_services", value);
    }

    public boolean isShowProfileStat() {
        return mSettings.getBoolean("show_profile_stat", true);
    }

    public void setShowProfileStat(boolean value) {
        saveBoolSetting("show_profile_stat", value);
    }


    /**
     * Two overloads because BaseFragment and BaseListFragment are separate types that both expose
     * getFragmentName; null clears the current name.
     */
    public void setCurrentPlayFragment(BaseFragment fragment) {
        if (fragment == null)
            mCurrentFragmentName = null;
        else
            mCurrentFragmentName = fragment.getFragmentName();
    }

    public void setCurrentPlayFragment(BaseListFragment fragment) {
        if (fragment == null)
            mCurrentFragmentName = null;
        else
            mCurrentFragmentName = fragment.getFragmentName();
    }

    /**
     * Example: current "top" and argument "top" gives true; argument "unknown" gives false even
     * when the current name is also "unknown"; a null on either side gives false.
     */
    public boolean compareFragmentToPlay(String fragmentName) {
        return fragmentName != null &&
                mCurrentFragmentName != null
                && fragmentName.compareTo("unknown") != 0
                && fragmentName.compareTo(mCurrentFragmentName) == 0;
    }


    public void setIsTopOverall(boolean value) {
        saveBoolSetting("top_overall", value);
    }

    public boolean getIsTopOverall() {
        return mSettings.getBoolean("top_overall", false);
    }

    public void setIsChooseVideoQuality(boolean value) {
        saveBoolSetting("video_quality", value);
    }

    public boolean getIsChooseVideoQuality() {
        return mSettings.getBoolean("video_quality", true);
    }


    public boolean getIsShowControlsOnLockScreen() {
        return mSettings.getBoolean("show_controls_on_lock_screen", true);
    }


    public void setIsShowControlsOnLockScreen(boolean value) {
        saveBoolSetting("show_controls_on_lock_screen", value);
    }


    public void setIsEqualizerEnabled(boolean value) {
        saveBoolSetting("is_equalizer", value);
    }

    public boolean getIsEqualizerEnabled() {
        return mSettings.getBoolean("is_equalizer", true);
    }


    public void setIsTopByRandomGenre(boolean value) {
        saveBoolSetting("top_random_genre", value);
    }

    public boolean getIsTopByRandomGenre() {
        return mSettings.getBoolean("top_random_genre", true);
    }


    public void setCanDownload(boolean value) {
        saveBoolSetting("is_ch_d", value);
    }

    public boolean isCanDownload() {
        return mSettings.getBoolean("is_ch_d", false);
    }

    public void setIsShowArtistNameWithAlbumTitle(boolean value) {
        saveBoolSetting("is_show_artist_name_with_album", value);
    }

    public boolean getIsShowArtistNameWithAlbumTitle() {
        return mSettings.getBoolean("is_show_artist_name_with_album", false);
    }


    public void setSendBroadcastToVK(boolean value) {
        saveBoolSetting("vk_broadcast", value);
    }

    public boolean isSendBroadcastToVK() {
        return mSettings.getBoolean("vk_broadcast", false);
    }

    /**
     * Default true; chooses direct login over the web view in runVKAuth and decides how
     * onTokenExpired reacts.
     */
    public boolean isTrustedApp() {
        return mSettings.getBoolean("trust_app", true);
    }

    public void setIsTrustApp(boolean value) {
        saveBoolSetting("trust_app", value);
        // Removing the saved token makes the next runVKAuth log in again using the newly chosen
        // mode.
        VKAccessToken.removeTokenAtKey(getApplicationContext(), "VK_ACCESS_TOKEN");
    }


    public void setIsTopByFavoriteGenre(boolean value) {
        saveBoolSetting("top_favorite_genre", value);
    }

    public boolean getIsTopByFavoriteGenre() {
        return mSettings.getBoolean("top_favorite_genre", false);
    }

    public void setLastLocalPath(String value) {
        saveStringSetting("last_local_path", value);
    }

    public String getLastLocalPath() {
        return mSettings.getString("last_local_path", getDefaultMusicFolder());
    }


    public void setLastVKGroupMode(int value) {
        saveIntSetting("group_mode", value);
    }

    public int getLastVKGroupMode() {
        return mSettings.getInt("group_mode", 0);
    }


    public void setLastVKWallMode(int value) {
        saveIntSetting("wall_mode", value);
    }

    public int getLastVKWallMode() {
        return mSettings.getInt("wall_mode", 0);
    }


    public int getLastfmScrobbleTimeInterval() { // stored in seconds, returned in milliseconds
        // The default 30 gives 30000; a stored 45 gives 45000.
        return mSettings.getInt("last_fm_interval", 30) * 1000;
    }


    public void setLastfmScrobbleInterval(int seconds) {
        saveIntSetting("last_fm_interval", seconds);
    }


    public void setIsUpdateBackground(boolean value) {
        saveBoolSetting("set_bg", value);
    }


    public boolean getIsUpdateBackground() {
        return mSettings.getBoolean("set_bg", false);
    }


    public boolean getIsOnBackPress() {
        return mSettings.getBoolean("on_back", false);
    }


    public void setIsOnBackPress(boolean value) {
        saveBoolSetting("on_back", value);
    }


    /**
     * Replaces any previous listener; null stops Last.fm notifications.
     */
    public void setOnLastFMSessionExistsListener(
            OnLastFMSessionExistsListener listener) {
        this.mLastfmSessionExistsListener = listener;
    }

    /**
     * Replaces any previous listener; null stops VK auth notifications.
     */
    public void setOnVKAuthListener(
            OnVKAuthListener listener) {
        this.mVKAuthListener = listener;
    }

}
