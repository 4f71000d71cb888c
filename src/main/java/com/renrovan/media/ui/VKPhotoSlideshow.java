/*
 * Loads up to 100 photos of the VK owner given in the intent and keeps each one's "photo_604" URL.
 * It then cycles through them in the image view, with an "n / total" caption. A single Handler and
 * one shared Runnable drive the automatic advance. show() always cancels the pending post before
 * it schedules the next one, so taps and the timer never stack up. If the request fails, or
 * returns no photos, a message goes to the text view instead.
 */
package com.renrovan.media.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.media.R;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKUtil;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * A VK user's photos (extras id and name; type is "photo"), one after another every few seconds;
 * a tap shows the next one at once.
 */
public class VKPhotoSlideshow extends BaseActivity {

    /**
     * Each call to show() reposts the timer with this delay, so a tap restarts the full interval.
     */
    private static final long SLIDE_MILLIS = 5000;

    /**
     * Photo URLs in response order, filled once in the request callback; until then show() returns
     * early.
     */
    private final ArrayList<String> mPhotos = new ArrayList<>();
    private final Handler mHandler = new Handler();
    /**
     * Index of the shown photo, always reduced modulo the list size in show().
     */
    private int mPosition;

    /**
     * One shared instance, so that removeCallbacks(mNext) can cancel whichever post is pending.
     */
    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            show(mPosition + 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_photo_slideshow);
        getSupportActionBar().setTitle(R.string.title_activity_vk_photo_slideshow);
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("name"));
        findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show() removes the pending timer first, so the next automatic change comes a
                // full SLIDE_MILLIS after the tap.
                show(mPosition + 1);
            }
        });
        new VKRequest("photos.getAll", VKUtil.paramsFrom("owner_id", getIntent().getStringExtra("id"), "count", 100))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        // Reads {"response":{"items":[...]}}; an item without photo_604 adds an
                        // empty string through optString.
                        JSONArray items = response.json.optJSONObject("response").optJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            mPhotos.add(items.optJSONObject(i).optString("photo_604"));
                        }
                        // The message stays visible only because show(0) returns early on an empty
                        // list.
                        if (mPhotos.isEmpty()) {
                            ((TextView) findViewById(R.id.text)).setText(R.string.vk_no_photos);
                        }
                        show(0);
                    }

                    @Override
                    public void onError(VKError error) {
                        ((TextView) findViewById(R.id.text)).setText(String.format("Error %d: %s", error.errorCode, error.errorMessage));
                    }
                });
    }

    private void show(int position) {
        mHandler.removeCallbacks(mNext);
        if (mPhotos.isEmpty() || isFinishing()) {
            return;
        }
        // Wraps around: with 3 photos, show(3) gives 3 % 3 = 0, the first photo again.
        mPosition = position % mPhotos.size();
        new AQuery(this).id(R.id.image).image(mPhotos.get(mPosition));
        ((TextView) findViewById(R.id.text)).setText((mPosition + 1) + " / " + mPhotos.size());
        mHandler.postDelayed(mNext, SLIDE_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending advance from running once the activity is gone.
        mHandler.removeCallbacks(mNext);
        super.onDestroy();
    }
}
