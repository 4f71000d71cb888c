/*
 * Binds the service sign-in screen to the MusicApp application object, which stores every value
 * and runs the sign-ins. The fields and check boxes are filled from MusicApp when the view is
 * built. Typed user names and passwords are saved back only when VK sync is turned on, when
 * Last.fm sync is toggled either way, or from the VK credentials dialog. Sign-in results come back
 * through the listener methods, which are registered on MusicApp in onResume. Those callbacks
 * reset the sync boxes with setQuietly, so a change made in code does not re-enter
 * onCheckedChanged and start another sign-in or sign-out.
 */
package com.renrovan.media.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.ui.AppDialog;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;
import com.renrovan.media.ui.SpacesSearch;
import com.renrovan.media.ui.YandexDisk;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;

/**
 * Sign-in to the services: VK and Last.fm (user name, password and a sync switch that signs in
 * when turned on and out when turned off; VK's trusted-app mode signs in with the password
 * directly), Zaycev, and the entries to Yandex Disk and the Spaces search.
 */
public class ServicesFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
        MusicApp.OnVKAuthListener, MusicApp.OnLastFMSessionExistsListener {

    /**
     * Cast from the activity's application in onCreateView; every listener and callback uses it.
     */
    private MusicApp mApp;
    private View mView;
    /**
     * Kept so the sign-in callbacks can reset the sync boxes after a result.
     */
    private CheckBox mVKSync;
    private CheckBox mLastFMSync;

    public static ServicesFragment newInstance() {
        return new ServicesFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_SERVICES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = (MusicApp) getActivity().getApplication();
        mView = inflater.inflate(R.layout.fragment_services, container, false);
        // The fields are filled but not watched; their text reaches MusicApp only through a sync
        // toggle or the dialog.
        text(R.id.vkUsername).setText(mApp.getVKUsername());
        text(R.id.vkPassword).setText(mApp.getVKPassword());
        text(R.id.lastfmUsername).setText(mApp.getLastFMUsername());
        text(R.id.lastfmPassword).setText(mApp.getLastFMPassword());
        CheckBox trusted = (CheckBox) mView.findViewById(R.id.vkTrusted);
        trusted.setChecked(mApp.isTrustedApp());
        // The value is set before the listener is attached, so the initial setChecked does not
        // write it back.
        trusted.setOnCheckedChangeListener(this);
        mVKSync = (CheckBox) mView.findViewById(R.id.vkSync);
        // Set quietly so that restoring a saved on state does not start a new sign-in.
        setQuietly(mVKSync, mApp.isSyncVK());
        mLastFMSync = (CheckBox) mView.findViewById(R.id.lastfmSync);
        setQuietly(mLastFMSync, mApp.isSyncLastFM());

        mView.findViewById(R.id.zaycevSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mApp.runZaycevAuth();
            }
        });
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons; any id other than openYandexDisk opens the
                // search screen.
                startActivity(new Intent(getActivity(),
                        v.getId() == R.id.openYandexDisk ? YandexDisk.class : SpacesSearch.class));
            }
        };
        mView.findViewById(R.id.openYandexDisk).setOnClickListener(open);
        mView.findViewById(R.id.openSpaces).setOnClickListener(open);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, after the view exists, so MusicApp's callbacks reach this
        // instance; each callback checks isAdded before touching the UI.
        mApp.setOnVKAuthListener(this);
        mApp.setOnLastFMSessionExistsListener(this);
    }

    private EditText text(int id) {
        return (EditText) mView.findViewById(id);
    }

    /**
     * Sets a sync switch without signing in or out.
     */
    private void setQuietly(CheckBox box, boolean checked) {
        // Removing the listener first keeps setChecked from calling onCheckedChanged.
        box.setOnCheckedChangeListener(null);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean checked) {
        switch (box.getId()) {
            case R.id.vkTrusted:
                mApp.setIsTrustApp(checked);
                break;
            case R.id.vkSync:
                // Turning VK sync off clears the flag and removes the saved VK token stored under
                // that key.
                if (!checked) {
                    mApp.setVKSync(false);
                    VKAccessToken.removeTokenAtKey(mApp, "VK_ACCESS_TOKEN");
                } else if (mApp.checkConnection()) {
                    // The user name is trimmed; the password is stored exactly as typed, spaces
                    // included.
                    mApp.setVKUsername(text(R.id.vkUsername).getText().toString().trim());
                    mApp.setVKPassword(text(R.id.vkPassword).getText().toString());
                    mApp.runVKAuth();
                } else {
                    setQuietly(mVKSync, false);
                }
                break;
            case R.id.lastfmSync:
                // Unlike VK, Last.fm saves the credentials and the flag on every toggle, with no
                // connection check, and turning it off clears the session by passing null.
                mApp.setLastFMUsername(text(R.id.lastfmUsername).getText().toString().trim());
                mApp.setLastFMPassword(text(R.id.lastfmPassword).getText().toString());
                mApp.setLastFMSync(checked);
                if (checked)
                    mApp.runLastFMAuth();
                else
                    mApp.setLastFMSession(null);
                break;
        }
    }

    @Override
    public void onVKAuthSuccess() {
        if (isAdded()) {
            // The quiet set marks the box on without calling runVKAuth again.
            setQuietly(mVKSync, true);
            Toast.makeText(mApp, R.string.vk_signed_in, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onVKAuthFail(VKError error) {
        // Cleared before the isAdded check, so the stored flag goes off even when the screen is
        // gone.
        mApp.setVKSync(false);
        if (isAdded()) {
            setQuietly(mVKSync, false);
            // Uses the error message when it is present and non-empty, otherwise the error code as
            // text, or an empty string for a null error; a code of 5 with no message shows "5".
            String reason = error != null && error.errorMessage != null && error.errorMessage.length() > 0
                    ? error.errorMessage : String.valueOf(error != null ? error.errorCode : "");
            Toast.makeText(mApp, getString(R.string.vk_sign_in_failed, reason), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the VK user name and password and signs in with them.
     */
    @Override
    public void onVKAuthNeedCredentials() {
        if (!isAdded())
            return;
        // Built on each call, with its own fields separate from the screen's.
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setContentView(R.layout.dialog_credentials);
        dialog.setTitle(R.string.vk_spin);
        final EditText username = (EditText) dialog.findViewById(R.id.dlgUsername);
        final EditText password = (EditText) dialog.findViewById(R.id.dlgPassword);
        username.setText(mApp.getVKUsername());
        dialog.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel quietly puts the box back to the stored sync flag.
                setQuietly(mVKSync, mApp.isSyncVK());
            }
        });
        dialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Copies the dialog values into the screen fields as well, so they match what is
                // saved before runVKAuth starts again.
                text(R.id.vkUsername).setText(username.getText().toString().trim());
                text(R.id.vkPassword).setText(password.getText().toString());
                mApp.setVKUsername(username.getText().toString().trim());
                mApp.setVKPassword(password.getText().toString());
                mApp.runVKAuth();
            }
        });
        dialog.show();
    }

    @Override
    public void onLastFMSessionExists() {
        if (isAdded())
            Toast.makeText(mApp, R.string.lastfm_signed_in, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLastFMSessionFail(Exception ex) {
        // As with VK, the flag is cleared even when detached; the box and toast are updated only
        // while attached.
        mApp.setLastFMSync(false);
        if (isAdded()) {
            setQuietly(mLastFMSync, false);
            Toast.makeText(mApp, getString(R.string.lastfm_sign_in_failed, Tools.getExceptionMessage(ex)),
                    Toast.LENGTH_LONG).show();
        }
    }
}
