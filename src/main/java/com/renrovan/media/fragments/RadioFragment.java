/*
 * Lists radio stations from an online directory, where the user picks countries and favourites.
 * refresh works out country codes, either the chosen countries in MusicApp or, with the favourites
 * box checked, the countries of the favourite stations. It then fetches every country's stations
 * in one background task into StationAdapter. chooseCountries fetches the directory's country
 * list, adds the already chosen codes, and on OK replaces MusicApp's list and calls refresh. Each
 * row's star adds or removes a favourite in MusicApp and saves the list straight away; a tap on
 * the row starts playback through RadioService.
 */
package com.renrovan.media.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.player.RadioService;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.CountryItem;
import com.renrovan.media.tools.HttpTools;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.RadioInfo;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The radio stations of the chosen countries from the station directory (Const), or with the
 * favourites switch on only the favourite stations. A tap makes the station the current radio and
 * starts RadioService; the row's star adds or removes the favourite.
 */
public class RadioFragment extends BaseListFragment {

    private MusicApp mApp;
    /**
     * Its checked state picks the favourites mode read by refresh, and it is stored in settings.
     */
    private CheckBox mFavorites;
    /**
     * The list's empty view, whose text also reports loading and the reason a list is empty.
     */
    private TextView mEmpty;
    private StationAdapter mAdapter;

    public static RadioFragment newInstance() {
        return new RadioFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_RADIO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_radio, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mApp = (MusicApp) getActivity().getApplication();
        mEmpty = (TextView) view.findViewById(android.R.id.empty);
        mFavorites = (CheckBox) view.findViewById(R.id.radioFavorites);
        // The stored state is restored before the listener is attached, so restoring it neither
        // writes the setting back nor triggers a refresh.
        mFavorites.setChecked(SettingsManager.isValue(mApp, SettingsManager.TAG_TOGGLE_RADIO_FAVORITES, false));
        mFavorites.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.setValue(mApp, SettingsManager.TAG_TOGGLE_RADIO_FAVORITES, isChecked);
                refresh();
            }
        });
        view.findViewById(R.id.btnRadioCountries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCountries();
            }
        });
        mAdapter = new StationAdapter(getActivity());
        setListAdapter(mAdapter);
        // refresh reads mFavorites and fills mAdapter, so it runs after both are set.
        refresh();
    }

    /**
     * Loads the stations of the chosen countries; in favourites mode those of the favourites'
     * countries, keeping only the favourites.
     */
    @Override
    public void refresh() {
        final boolean favoritesOnly = mFavorites.isChecked();
        ArrayList<String> countries = new ArrayList<>();
        if (favoritesOnly) {
            for (RadioInfo info : mApp.getFavoriteRadioList()) {
                // Favourites without a country are skipped, and each code is added once. For
                // example, three favourites from "de" give a single request for "de".
                if (info.getCountry() != null && !countries.contains(info.getCountry().getShortName()))
                    countries.add(info.getCountry().getShortName());
            }
        } else {
            countries.addAll(mApp.getRadioCountryList());
        }
        // The list is cleared before the empty-case check, so old stations disappear in that case
        // too.
        mAdapter.clear();
        // For example, favourites mode with no favourites, or no country chosen yet, needs no
        // request at all.
        if (countries.isEmpty()) {
            mEmpty.setText(favoritesOnly ? R.string.radio_no_favorites : R.string.radio_no_countries);
            return;
        }
        mEmpty.setText(R.string.loading);
        // All countries are fetched in one task, one request after another, and the stations are
        // added together at the end.
        new AsyncTask<String, Void, ArrayList<RadioInfo>>() {
            @Override
            protected ArrayList<RadioInfo> doInBackground(String... codes) {
                ArrayList<RadioInfo> result = new ArrayList<>();
                for (String code : codes) {
                    try {
                        JSONArray stations = new JSONArray(HttpTools.getContent(
                                String.format(Const.RADIO_STATIONS_BY_COUNTRY_URL, code.toUpperCase(Locale.US))));
                        for (int i = 0; i < stations.length(); i++) {
                            JSONObject station = stations.getJSONObject(i);
                            RadioInfo info = new RadioInfo();
                            info.setName(station.optString("name").trim());
                            info.setCountry(new CountryItem(code));
                            String url = station.optString("url_resolved");
                            // url_resolved is preferred. When it is missing or empty, the plain
                            // url is used.
                            info.setURL(url.length() > 0 ? url : station.optString("url"));
                            // In favourites mode only stations that MusicApp already holds as
                            // favourites are kept, and this check runs on the background thread.
                            if (!favoritesOnly || mApp.containsFavoriteRadio(info))
                                result.add(info);
                        }
                    } catch (JSONException ex) {
                        Logger.debug(RadioFragment.this, ex);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<RadioInfo> stations) {
                if (isAdded()) {
                    mAdapter.addAll(stations);
                    // The text is set after the stations are added, so it shows only when none
                    // came back.
                    mEmpty.setText(R.string.radio_no_stations);
                }
            }
        }.execute(countries.toArray(new String[countries.size()]));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        RadioInfo info = mAdapter.getItem(position);
        // The station is stored in MusicApp before the service is started with ACTION_PLAY.
        mApp.setRadio(info);
        Intent intent = new Intent(mApp, RadioService.class);
        intent.setAction(RadioService.ACTION_PLAY);
        mApp.startService(intent);
    }

    /**
     * The directory's countries with the chosen ones checked; OK keeps the checked ones.
     */
    private void chooseCountries() {
        new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> codes = new ArrayList<>();
                try {
                    JSONArray all = new JSONArray(HttpTools.getContent(Const.RADIO_COUNTRY_CODES_URL));
                    for (int i = 0; i < all.length(); i++) {
                        // Only countries with at least one station are offered, and their names
                        // are lower-cased, e.g. "DE" becomes "de", to match the stored codes.
                        if (all.getJSONObject(i).optInt("stationcount") > 0)
                            codes.add(all.getJSONObject(i).getString("name").toLowerCase(Locale.US));
                    }
                } catch (JSONException ex) {
                    Logger.debug(RadioFragment.this, ex);
                }
                return codes;
            }

            @Override
            protected void onPostExecute(final ArrayList<String> codes) {
                if (!isAdded())
                    return;
                ArrayList<String> chosen = mApp.getRadioCountryList();
                // Chosen codes that the directory does not list, or all of them when the fetch
                // failed, are appended so they can still be unchecked.
                for (String code : chosen) {
                    if (!codes.contains(code))
                        codes.add(code);
                }
                String[] names = new String[codes.size()];
                final boolean[] checked = new boolean[codes.size()];
                for (int i = 0; i < codes.size(); i++) {
                    // A Locale with an empty language and this country code gives the country's
                    // name in the device language, e.g. "de" shows as "Germany (de)" on an English
                    // device.
                    names[i] = new Locale("", codes.get(i)).getDisplayCountry() + " (" + codes.get(i) + ")";
                    checked[i] = chosen.contains(codes.get(i));
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.radio_countries)
                        .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // The dialog writes into this array, which OK reads. Cancel
                                // discards it, leaving MusicApp's list as it was.
                                checked[which] = isChecked;
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen list is replaced as a whole, then saved, and only
                                // then reloaded.
                                mApp.clearRadioCountryList();
                                for (int i = 0; i < codes.size(); i++) {
                                    if (checked[i])
                                        mApp.putRadioCountry(codes.get(i));
                                }
                                mApp.saveRadioCountriesList();
                                refresh();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        }.execute();
    }

    private class StationAdapter extends ArrayAdapter<RadioInfo> {

        StationAdapter(Context context) {
            // ArrayAdapter needs a text view id for its default binding, and getView then
            // overwrites that text with the station name.
            super(context, R.layout.radio_item, R.id.title);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            final RadioInfo info = getItem(position);
            ((TextView) row.findViewById(R.id.title)).setText(info.getName());
            CheckBox favorite = (CheckBox) row.findViewById(R.id.radioFavorite);
            // Rows are recycled, so the star is set for this station each time. Because the
            // listener is a click listener and not a change listener, this setChecked does not add
            // or remove favourites.
            favorite.setChecked(mApp.containsFavoriteRadio(info));
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At click time the checkbox already shows its new state, so checked means add
                    // and unchecked means remove.
                    if (((CheckBox) v).isChecked())
                        mApp.putFavoriteRadio(info);
                    else
                        mApp.removeFavoriteRadio(info);
                    mApp.saveFavoriteRadioList();
                }
            });
            return row;
        }
    }
}
