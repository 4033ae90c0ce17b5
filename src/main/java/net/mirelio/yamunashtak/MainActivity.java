/*
 * Shows the player screen: a circular seek bar with elapsed and total time, a play/pause button
 * and a scrolling banner of sixteen images, with a splash ad on launch. Its views are published in
 * static fields that MusicService writes to directly, while user taps and seeks travel the other
 * way as intents sent through Utility.callService. On back it either shows a rating dialog or
 * leaves while an ad loads in the background.
 */
package net.mirelio.yamunashtak;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidsx.rateme.OnRatingListener;
import com.androidsx.rateme.RateMeDialog;
import com.androidsx.rateme.RateMeDialogTimer;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so MusicService can update these views without holding the activity; they stay null
     * until initView runs, and the service's null checks skip UI work until then.
     */
    public static CircularSeekBar songProgressBar;
    public static TextView runningTime = null, totalTime = null;
    public static ImageView btnStatePlay = null;

    private SimpleImageBanner simpleImageBanner;

    private StartAppAd startAppAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad SDK is initialised before the splash ad is requested and before the layout is
        // set.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.showSplash(this, savedInstanceState);
        setContentView(R.layout.activity_main_ad);

        initView();

        startAppAd = new StartAppAd(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Play state may have changed while the activity was hidden, from notification buttons,
        // calls or completion, so the button icon is re-read from SONG_PAUSED.
        MusicService.checkPlayPauseStatusUI();
    }

    private void initView() {
        songProgressBar = (CircularSeekBar) findViewById(R.id.songProgressBar);
        runningTime = (TextView) findViewById(R.id.runningTime);
        totalTime = (TextView) findViewById(R.id.totalTime);
        btnStatePlay = (ImageView) findViewById(R.id.btnStatePlayUI);

        simpleImageBanner = (SimpleImageBanner) findViewById(R.id.simpleImageBanner);
        // The list comes from getBannerList, so the banner cycles through the sixteen drawables in
        // that order.
        simpleImageBanner.setSource(getBannerList()).startScroll();

        btnStatePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button always sends ACTION_PLAY; the service toggles an existing player, so
                // the same action both plays and pauses.
                Utility.callService(MainActivity.this, Utility.ACTION_PLAY);
            }
        });

        songProgressBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                // Only user drags trigger a seek, and the service reads the target position back
                // from the static songProgressBar rather than from the intent.
                if (fromUser) {
                    circularSeekBar.setProgress(progress);
                    Utility.callService(MainActivity.this, Utility.SEEK_POSITION);
                }
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }
        });
        // updateUi works from the static player, so reopening the screen while a song is loaded
        // fills the bar's max and the total time at once.
        new MusicService().updateUi();
    }

    @Override
    public void onBackPressed() {
        // The rating timer is updated on each back press; when it reports that a prompt is due,
        // back shows the dialog instead of leaving, and any rating action then finishes the
        // activity.
        RateMeDialogTimer.onStart(this);
        if (RateMeDialogTimer.shouldShowRateDialog(this, 3, 3)) {
            RateMeDialog rateMeDialog = new RateMeDialog.Builder(getPackageName(), getString(R.string.app_name))
                    .enableFeedbackByEmail("feedback@app.example")
                    .setHeaderBackgroundColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setBodyBackgroundColor(getResources().getColor(android.R.color.background_light))
                    .setBodyTextColor(getResources().getColor(android.R.color.black))
                    .showAppIcon(R.mipmap.ic_launcher)
                    .setShowShareButton(true)
                    .setRateButtonBackgroundColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setRateButtonPressedBackgroundColor(getResources().getColor(R.color.colorPrimary))
                    .setOnRatingListener(new OnRatingListener() {
                        @Override
                        public void onRating(RatingAction ratingAction, float rating) {
                            finish();
                        }

                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {

                        }
                    })
                    .build();
            rateMeDialog.show(getFragmentManager(), "custom-dialog");
        } else {
            // The ad loads asynchronously and is shown only once it arrives, while
            // super.onBackPressed runs straight away, so leaving never waits on the network.
            startAppAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    Log.d("startAppAd", "Ad received " + ad.getNotDisplayedReason());
                    startAppAd.showAd();
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    Log.d("startAppAd", "Ad not received " + ad.getErrorMessage());
                }
            });

            super.onBackPressed();
        }

    }

    /**
     * Builds the banner source in display order, a1 through a16, one BannerItem per drawable.
     */
    private ArrayList<BannerItem> getBannerList() {
        ArrayList<BannerItem> bannerItemList = new ArrayList<>();
        bannerItemList.add(new BannerItem(R.drawable.a1));
        bannerItemList.add(new BannerItem(R.drawable.a2));
        bannerItemList.add(new BannerItem(R.drawable.a3));
        bannerItemList.add(new BannerItem(R.drawable.a4));
        bannerItemList.add(new BannerItem(R.drawable.a5));
        bannerItemList.add(new BannerItem(R.drawable.a6));
        bannerItemList.add(new BannerItem(R.drawable.a7));
        bannerItemList.add(new BannerItem(R.drawable.a8));
        bannerItemList.add(new BannerItem(R.drawable.a9));
        bannerItemList.add(new BannerItem(R.drawable.a10));
        bannerItemList.add(new BannerItem(R.drawable.a11));
        bannerItemList.add(new BannerItem(R.drawable.a12));
        bannerItemList.add(new BannerItem(R.drawable.a13));
        bannerItemList.add(new BannerItem(R.drawable.a14));
        bannerItemList.add(new BannerItem(R.drawable.a15));
        bannerItemList.add(new BannerItem(R.drawable.a16));
        return bannerItemList;
    }
}
