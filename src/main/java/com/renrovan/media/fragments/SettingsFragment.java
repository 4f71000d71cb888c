/*
 * Builds the settings screen from the MusicApp application object and SettingsManager, and writes
 * each change back as soon as it happens. Check boxes with a fixed id are filled through bind and
 * routed by id in onCheckedChanged to a MusicApp setter. Any other check box in the same parent
 * layout that carries a String tag is taken as a SettingsManager key: it is filled from
 * SettingsManager and written through the default branch. The spinners store on each selection and
 * the path fields on each edit. onCreateView must set mApp and mView before bind runs, since the
 * helpers and every listener use them.
 */
package com.renrovan.media.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import java.util.Arrays;
import java.util.List;

/**
 * The app's settings: MusicApp's flags through its setters, the SettingsManager flags (a check
 * box tagged with its key) through SettingsManager, the scrobble interval, the VK video type, the
 * downloads folders, and the buttons that clear the stored lists.
 */
public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * The SettingsManager flags their readers take as off while never written; the others are on.
     */
    private static final List<String> OFF_BY_DEFAULT = Arrays.asList(SettingsManager.TAG_YOUTUBE_PLAY_FIRST_ON_FULLSCREEN,
            SettingsManager.TAG_REPEAT, SettingsManager.TAG_RANDOM, SettingsManager.TAG_SHOW_BITRATE_IN_VK,
            SettingsManager.VK_IN_POPULAR_ACTIVE, SettingsManager.DOWNLOAD_IMAGES_FOR_VK_ITEMS);

    /**
     * Application object, set in onCreateView; every listener writes to it.
     */
    private MusicApp mApp;
    /**
     * The inflated layout; bind looks its check boxes up in it.
     */
    private View mView;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_SETTINGS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = (MusicApp) getActivity().getApplication();
        mView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Each bind sets the value before attaching the listener, so filling the screen writes
        // nothing back.
        bind(R.id.setByArtist, mApp.getSuggestionByArtist());
        bind(R.id.setByAlbum, mApp.getSuggestionByAlbum());
        bind(R.id.setByTrack, mApp.getSuggestionByTrack());
        bind(R.id.setTopOverall, mApp.getIsTopOverall());
        bind(R.id.setTopRandomGenre, mApp.getIsTopByRandomGenre());
        bind(R.id.setTopFavoriteGenre, mApp.getIsTopByFavoriteGenre());
        bind(R.id.setArtistWithAlbum, mApp.getIsShowArtistNameWithAlbumTitle());
        bind(R.id.setOnlyWifi, mApp.getIsOnlyWifi());
        bind(R.id.setImageLocal, mApp.getIsDownloadImageLocalTrack());
        bind(R.id.setChooseVideoQuality, mApp.getIsChooseVideoQuality());
        bind(R.id.setFullscreen, mApp.getIsFullScreen());
        bind(R.id.setBlur, mApp.getIsBlurEnabled());
        bind(R.id.setBlurBg, mApp.getIsBackgroundBlurEnabled());
        bind(R.id.setUpdateBg, mApp.getIsUpdateBackground());
        bind(R.id.setEqualizer, mApp.getIsEqualizerEnabled());
        bind(R.id.setLockScreen, mApp.getIsShowControlsOnLockScreen());
        bind(R.id.setVKBroadcast, mApp.isSendBroadcastToVK());
        bind(R.id.setProfileServices, mApp.isShowProfileServices());
        bind(R.id.setProfileStat, mApp.isShowProfileStat());
        bind(R.id.setOnBack, mApp.getIsOnBackPress());
        bind(R.id.setAutoUpdate, mApp.getIsAutoUpdate());
        bind(R.id.setReport, mApp.getIsReportOn());
        bind(R.id.setLogToFile, mApp.getIsLogWriteToFile());

        // The parent of the first bound box is taken as the container of the check boxes; tagged
        // boxes outside this one parent are not scanned.
        ViewGroup list = (ViewGroup) mView.findViewById(R.id.setByArtist).getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // A String tag marks a SettingsManager key; its default is off only when the key is in
            // OFF_BY_DEFAULT, so TAG_REPEAT reads false when never written while any other key
            // reads true.
            if (child instanceof CheckBox && child.getTag() instanceof String) {
                String key = (String) child.getTag();
                ((CheckBox) child).setChecked(SettingsManager.isValue(mApp, key, !OFF_BY_DEFAULT.contains(key)));
                ((CheckBox) child).setOnCheckedChangeListener(this);
            }
        }

        final Spinner interval = (Spinner) mView.findViewById(R.id.setScrobbleInterval);
        final List<String> seconds = Arrays.asList(getResources().getStringArray(R.array.scrobble_intervals));
        // The stored interval is in milliseconds and the array entries are seconds as text, so it
        // is divided by 1000 first: 30000 matches "30"; a value not in the array gives -1, which
        // Math.max turns into the first entry.
        interval.setSelection(Math.max(0, seconds.indexOf(String.valueOf(mApp.getLastfmScrobbleTimeInterval() / 1000))));
        // A Spinner reports its initial selection through onItemSelected after layout, so the
        // selected entry is written back once even without a user change.
        interval.setOnItemSelectedListener(new Selection() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Passes whole seconds parsed from the entry text, while the getter above returns
                // milliseconds.
                mApp.setLastfmScrobbleInterval(Integer.parseInt(seconds.get(position)));
            }
        });
        final Spinner videoType = (Spinner) mView.findViewById(R.id.setVKVideoType);
        // The stored position is capped at the last item, so a position past the end selects the
        // last type.
        videoType.setSelection(Math.min(mApp.getVKVideoTypePosition(), videoType.getCount() - 1));
        videoType.setOnItemSelectedListener(new Selection() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mApp.setVKVideoTypePosition(position);
                // The position is what this screen reads back above; the item text is stored
                // alongside it.
                mApp.setVKVideoType(String.valueOf(videoType.getItemAtPosition(position)));
            }
        });

        EditText downloads = (EditText) mView.findViewById(R.id.setDownloadsPath);
        downloads.setText(mApp.getDownloadsPath());
        // The listener is added after setText, so filling the field writes nothing; after that
        // each edit stores the trimmed text, and an emptied field stores an empty path.
        downloads.addTextChangedListener(new Typing() {
            @Override
            public void afterTextChanged(Editable s) {
                mApp.setDownloadsPath(s.toString().trim());
            }
        });
        // The video path follows the same rules as the downloads path above.
        EditText videos = (EditText) mView.findViewById(R.id.setDownloadsVideoPath);
        videos.setText(mApp.getDownloadsVideoPath());
        videos.addTextChangedListener(new Typing() {
            @Override
            public void afterTextChanged(Editable s) {
                mApp.setDownloadsVideoPath(s.toString().trim());
            }
        });

        // The services page is opened through the host activity, which must be MainActivity.
        mView.findViewById(R.id.openServices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openServicesPage();
            }
        });
        // One listener serves the four clear buttons by id; the toast shows for any click routed
        // here.
        View.OnClickListener clear = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.clearGenres:
                        mApp.clearFavoriteGenreList();
                        break;
                    case R.id.clearHistory:
                        mApp.clearHistoryCache();
                        break;
                    case R.id.clearTags:
                        mApp.clearTagList();
                        break;
                    case R.id.clearRadioCountries:
                        mApp.clearRadioCountryList();
                        break;
                }
                Toast.makeText(mApp, R.string.cleared, Toast.LENGTH_SHORT).show();
            }
        };
        mView.findViewById(R.id.clearGenres).setOnClickListener(clear);
        mView.findViewById(R.id.clearHistory).setOnClickListener(clear);
        mView.findViewById(R.id.clearTags).setOnClickListener(clear);
        mView.findViewById(R.id.clearRadioCountries).setOnClickListener(clear);
        return mView;
    }

    /**
     * Value before listener: attaching first would make the initial setChecked call the matching
     * setter.
     */
    private void bind(int id, boolean value) {
        CheckBox box = (CheckBox) mView.findViewById(id);
        box.setChecked(value);
        box.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean value) {
        // Id-bound boxes go to their MusicApp setters; any other box here comes from the tag scan
        // in onCreateView.
        switch (box.getId()) {
            case R.id.setByArtist:
                mApp.setSuggestionByArtist(value);
                break;
            case R.id.setByAlbum:
                mApp.setSuggestionByAlbum(value);
                break;
            case R.id.setByTrack:
                mApp.setSuggestionByTrack(value);
                break;
            case R.id.setTopOverall:
                mApp.setIsTopOverall(value);
                break;
            case R.id.setTopRandomGenre:
                mApp.setIsTopByRandomGenre(value);
                break;
            case R.id.setTopFavoriteGenre:
                mApp.setIsTopByFavoriteGenre(value);
                break;
            case R.id.setArtistWithAlbum:
                mApp.setIsShowArtistNameWithAlbumTitle(value);
                break;
            case R.id.setOnlyWifi:
                mApp.setIsOnlyWifi(value);
                break;
            case R.id.setImageLocal:
                mApp.setIsDownloadImageLocalTrack(value);
                break;
            case R.id.setChooseVideoQuality:
                mApp.setIsChooseVideoQuality(value);
                break;
            case R.id.setFullscreen:
                mApp.setIsFullScreen(value);
                break;
            case R.id.setBlur:
                mApp.setIsBlurEnabled(value);
                break;
            case R.id.setBlurBg:
                mApp.setIsBackgroundBlurEnabled(value);
                break;
            case R.id.setUpdateBg:
                mApp.setIsUpdateBackground(value);
                break;
            case R.id.setEqualizer:
                mApp.setIsEqualizerEnabled(value);
                break;
            case R.id.setLockScreen:
                mApp.setIsShowControlsOnLockScreen(value);
                break;
            case R.id.setVKBroadcast:
                mApp.setSendBroadcastToVK(value);
                break;
            case R.id.setProfileServices:
                mApp.setShowProfileServices(value);
                break;
            case R.id.setProfileStat:
                mApp.setShowProfileStat(value);
                break;
            case R.id.setOnBack:
                mApp.setIsOnBackPress(value);
                break;
            case R.id.setAutoUpdate:
                mApp.setIsAutoUpdate(value);
                break;
            case R.id.setReport:
                mApp.setIsReportOn(value);
                break;
            case R.id.setLogToFile:
                mApp.setIsLogWriteToFile(value);
                break;
            default:
                // The tag is the same SettingsManager key read in onCreateView, so the box and the
                // stored value stay in step.
                SettingsManager.setValue(mApp, (String) box.getTag(), value);
                break;
        }
    }

    /**
     * Gives an empty onNothingSelected so each spinner listener overrides only onItemSelected.
     */
    private abstract static class Selection implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Gives empty before- and on-change hooks so each field watcher acts only in afterTextChanged.
     */
    private abstract static class Typing implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
        }
    }
}
