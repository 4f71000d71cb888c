/*
 * Hosts a YouTube player fragment above or beside a video list fragment and reacts to search,
 * fullscreen changes and orientation changes. It hides the action bar, then tells the music and
 * radio services to give up playback once content is set. layout() then sizes the video box and
 * list: full screen, stacked in portrait, or a quarter-width list beside the video in landscape.
 * The video box starts invisible, slides out on close and is hidden on pause. Back first leaves
 * fullscreen, then closes the video, then exits. Subclasses must call setContentView after
 * super.onCreate, with a layout that contains the video and list fragments and the video box.
 */
package com.renrovan.media.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.renrovan.media.R;
import com.renrovan.media.fragments.YoutubeIntroVideoListFragment;
import com.renrovan.media.fragments.YoutubeRelatedVideoListFragment;
import com.renrovan.media.fragments.YoutubeSearchVideoListFragment;
import com.renrovan.media.fragments.YoutubeVideoFragment;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.player.RadioService;
import com.renrovan.media.tools.Logger;

public class BaseYoutubeActivity extends BaseSearchActivity implements
        YouTubePlayer.OnFullscreenListener {

    /**
     * Request code that ties the YouTube recovery dialog to onActivityResult.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private static final int LANDSCAPE_VIDEO_PADDING_DP = 5;
    /**
     * Mirrors the player's fullscreen state, which onFullscreen updates; layout() and
     * onBackPressed read it.
     */
    protected boolean isFullscreen;

    protected ListFragment listFragment;
    protected FragmentManager mFragmentManager;

    private View videoBox;
    private View controlPanel;
    private YoutubeVideoFragment videoFragment;
    private LinearLayout topPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate, since super may set content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // setContentView depends on this field, so it must run after super.onCreate has returned.
        mFragmentManager = getSupportFragmentManager();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Both fragments must be declared in the layout; layout() and the click handlers
        // dereference them without null checks.
        videoFragment = (YoutubeVideoFragment)
                mFragmentManager.findFragmentById(R.id.video_fragment_container);
        listFragment =
                (ListFragment) mFragmentManager.findFragmentById(R.id.list_fragment);

        videoBox = findViewById(R.id.video_box);
        controlPanel = findViewById(R.id.controlPanel);
        topPanel = (LinearLayout) findViewById(R.id.topPanel);

        // Starts invisible, so isVideoBoxOnScreen stays false until a subclass shows the video
        // box.
        videoBox.setVisibility(View.INVISIBLE);

        checkYouTubeApi();
        letMusicServiceGiveUpAudio();
        letRadioServiceStop();

        layout();

        // Up to and including Honeycomb the top panel is removed from the layout entirely.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB && topPanel != null) {
            topPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Each press handles only one step, so leaving fullscreen and closing the video each need
        // a separate back press.
        if (isFullscreen) {
            videoFragment.toggleFullscreen();
        } else if (isVideoBoxOnScreen()) {
            closeVideo();
        } else {
            super.onBackPressed();
        }
    }

    protected void centerTitleInParent(TextView tv, boolean value) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        if (value) {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            tv.setLayoutParams(layoutParams);
        } else {
            // A value of 0 for the rule removes CENTER_IN_PARENT from the parameters.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            tv.setLayoutParams(layoutParams);
        }
    }

    public void letMusicServiceGiveUpAudio() {
        Intent serviceIntent = new Intent(this, MusicService.class);
        serviceIntent.setAction("com.renrovan.media.player.action.GIVE_UP_AUDIO_FOCUS");
        startService(serviceIntent);
    }

    private void letRadioServiceStop() {
        Intent serviceIntent = new Intent(this, RadioService.class);
        serviceIntent.setAction("com.renrovan.radio.action.STOP");
        startService(serviceIntent);
    }

    private void checkYouTubeApi() {
        YouTubeInitializationResult errorReason =
                YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
        // Recoverable errors show the YouTube dialog, whose result returns to onActivityResult;
        // any other non-success result is only reported in a long toast.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else if (errorReason != YouTubeInitializationResult.SUCCESS) {
            String errorMessage =
                    String.format(getString(R.string.error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result of the recovery dialog recreates the activity, so the API check runs again
        // through setContentView.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            recreate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug(this, "onConfigurationChanged:" + newConfig.toString());
        layout();
    }

    @Override
    public void recreate() {
        // Activity.recreate exists only from Honeycomb; older devices restart by relaunching the
        // same intent and finishing this instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.recreate();
        } else {
            startActivity(getIntent());
            finish();
        }
    }

    /**
     * Called by the player when fullscreen changes; layout() then re-sizes or hides the panels to
     * match.
     */
    @Override
    public void onFullscreen(boolean isFullscreen) {
        Logger.debug(this, "onFullscreen: " + isFullscreen);
        this.isFullscreen = isFullscreen;
        layout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState.isEmpty()) {
            // Keep outState non-empty
            outState.putBoolean("bug:fix", true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Clears the list highlight, stops and clears the video and hides the box, so after
        // resuming no stale video or selection remains and back does not try to close a video.
        if (listFragment != null) {
            ListView lv = listFragment.getListView();
            if (lv != null) {
                lv.clearChoices();
                lv.requestLayout();
            }
        }

        if (videoFragment != null) {
            videoFragment.pause();
            videoFragment.clearVideo();
        }
        videoBox.setVisibility(View.GONE);
        super.onPause();
    }

    /**
     * Chooses one of three arrangements from the fullscreen flag and orientation, and also shows
     * or hides the control panel, list and list label. The video fragment, its view and the list
     * view must all exist.
     */
    public void layout() {
        boolean isPortrait =
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        videoFragment.setCurrentFullscreenState(isFullscreen);

        if (controlPanel != null) {
            controlPanel.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
        }

        if (listFragment.getView() != null) {
            listFragment.getView().setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
        }

        if (listFragment instanceof YoutubeIntroVideoListFragment) {
            ((YoutubeIntroVideoListFragment) listFragment).setLabelVisibility(isPortrait);
        }
        if (listFragment instanceof YoutubeSearchVideoListFragment) {
            ((YoutubeSearchVideoListFragment) listFragment).setLabelVisibility(isPortrait);
        }
        if (listFragment instanceof YoutubeRelatedVideoListFragment) {
            ((YoutubeRelatedVideoListFragment) listFragment).setLabelVisibility(isPortrait);
        }

        Logger.debug(this, "onLayout:fullscreen: " + isFullscreen);
        Logger.debug(this, "onLayout:portrait: " + isPortrait);

        if (isFullscreen) {
            hideAd();
            // Resets any downward translation left by closeVideo so a reopened box is not off
            // screen.
            ViewHelper.setTranslationY(videoBox, 0);
            setLayoutSize(videoFragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setLayoutSizeAndGravity(videoBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP);
        } else if (isPortrait) {
            setLayoutSize(videoFragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutSizeAndGravity(videoBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            setLayoutSize(listFragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            ViewHelper.setTranslationY(videoBox, 0);
            int screenWidthPx;
            // Configuration.screenWidthDp exists only from Honeycomb MR2; earlier devices read the
            // pixel width directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                screenWidthPx = getResources().getDisplayMetrics().widthPixels;
            } else {
                screenWidthPx = dpToPx(getResources().getConfiguration().screenWidthDp);
            }

            setLayoutSize(listFragment.getView(), screenWidthPx / 4, ViewGroup.LayoutParams.MATCH_PARENT);

            // e.g. 640 dp at density 2.0 gives 1280 px; the list gets 320 px, the padding is 10
            // px, and the video gets 1280 - 320 - 10 = 950 px.
            int videoWidth = screenWidthPx - (screenWidthPx / 4) - dpToPx(LANDSCAPE_VIDEO_PADDING_DP);
            setLayoutSize(videoFragment.getView(), videoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutSizeAndGravity(videoBox, videoWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
            showSmartAd();
        }
    }

    public void onClickFullscreen(View view) {
        videoFragment.toggleFullscreen();
        Logger.debug(this, "onClickFullscreen: " + isFullscreen);
    }

    public void onClickToggle(View view) {
        Logger.debug(this, "onToggleClick: " + isFullscreen);
        toggle();
    }

    /**
     * Does nothing until the player exists; initEvents runs before each play or pause.
     */
    public void toggle() {
        if (videoFragment.isPlayerExists()) {
            videoFragment.initEvents();
            YouTubePlayer player = videoFragment.getPlayer();
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        }
    }

    public void onClickShare(View view) {
        String msg = getString(R.string.app_name) + ": " + getString(R.string.app_description);
        String shareText;
        // The intro list shares the app name and description with a short video link; other lists
        // share the video title with the link. The user can edit the text before it is sent.
        if (listFragment instanceof YoutubeIntroVideoListFragment) {
            shareText = msg + " " + "http://youtu.be" + "/" + videoFragment.getVideoId();
        } else {
            shareText = String.format("%s: %s/%s", videoFragment.getVideo().getTitle(),
                    "http://youtu.be",
                    videoFragment.getVideoId());
        }

        final AppDialog dialog = new AppDialog(this);
        dialog.setTitle(R.string.action_send);
        dialog.setContentView(R.layout.dialog_input);

        Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
        Button btnNo = (Button) dialog.findViewById(R.id.btnNo);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            private void shareAction(String text) {
                // The edited text is sent as both the body and the subject of a plain-text share.
                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND)
                                .setAction(Intent.ACTION_SEND)
                                .putExtra(Intent.EXTRA_TEXT, text)
                                .putExtra(Intent.EXTRA_SUBJECT, text)
                                .setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, ""));
            }

            @Override
            public void onClick(View v) {
                EditText input = (EditText) dialog.findViewById(R.id.input);
                final String text = input.getText().toString();
                shareAction(text);
                dialog.dismiss();
            }
        });

        EditText input = (EditText) dialog.findViewById(R.id.input);
        input.setText(shareText);
        dialog.show();
        // Places the cursor at the end of the prefilled text so the user can append to it.
        if (shareText.length() > 0) {
            input.requestFocus();
            input.setSelection(input.length());
        }
    }

    protected boolean isVideoBoxOnScreen() {
        return videoBox != null && videoBox.getVisibility() == View.VISIBLE;
    }

    protected void closeVideo() {
        // The slide-out moves the box down by its own height over 100 ms and hides it at the end;
        // the translation stays until layout() resets it.
        listFragment.getListView().clearChoices();
        listFragment.getListView().requestLayout();

        videoFragment.pause();
        final ViewPropertyAnimator animator = ViewPropertyAnimator
                .animate(videoBox)
                .translationYBy(videoBox.getHeight())
                .setDuration(100);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                videoBox.setVisibility(View.GONE);
                // The listener is removed after one run so later animations of the box do not hide
                // it again.
                animator.setListener(null);
            }
        });
    }

    public void onClickClose(View view) {
        closeVideo();
    }

    protected int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 5 dp at density 1.5 is 7.5,
        // which becomes 8.
        return (int) (dp * density + 0.5f);
    }

    protected static void setLayoutSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * The view must sit inside a FrameLayout; otherwise the cast throws ClassCastException.
     */
    protected static void setLayoutSizeAndGravity(View view, int width, int height, int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        params.gravity = gravity;
        view.setLayoutParams(params);
    }

}
