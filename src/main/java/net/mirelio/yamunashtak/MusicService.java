/*
 * Plays one bundled audio track in a background service driven by intent actions, and mirrors its
 * state onto the main screen's static views and an ongoing notification. Requests from the
 * activity or the notification buttons arrive in onStartCommand, which creates the shared static
 * player on the first play and toggles it afterwards. The global Utility.SONG_PAUSED flag is the
 * play state read by the activity, the notification, the call listener and the headphone receiver.
 * A self-reposting handler task refreshes the progress once a second until completion, stop or
 * seek, and the close action tears down the player, listeners and notification.
 */
package net.mirelio.yamunashtak;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

public class MusicService extends Service {
    /**
     * Static, so every service instance works on the same player; null means no track is loaded,
     * both before the first play and after stopSong.
     */
    public static MediaPlayer mPlayer = null;
    /**
     * Bound to the looper of the thread that constructs the service, so the progress updates run
     * on that thread.
     */
    public Handler handler = new Handler();
    public Notification notification;
    /**
     * A fixed id lets each showNotification call replace the same notification and lets killPlayer
     * cancel it.
     */
    public int NOTIFICATION_ID = 1111;
    /**
     * Set by stopSong; the next startSong on this instance then only clears it and removes the
     * updater instead of playing.
     */
    private boolean isStopCalled = false;
    /**
     * Records that the call listener, not the user, paused playback, so that only this pause is
     * undone when the call ends.
     */
    private boolean pausedByCall = false;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private NoisyAudioStreamReceiver myNoisyAudioStreamReceiver;
    private IntentFilter iFilterNoisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Refreshes the position and then reposts itself one second later, so once posted it keeps
     * running until removeCallbacks is called on completion, stop, seek or setupHandler.
     */
    public Runnable sendUpdatesToUI = new Runnable() {
        @Override
        public void run() {
            updateQuickUI();
            handler.postDelayed(this, 1000);
        }
    };

    public MusicService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("service", "onBind");
        return null;
    }

    /**
     * Registers the headphone receiver and the call listener once per instance; killPlayer undoes
     * both, so it depends on this having run first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("service", "onCreate");
        handleHardwarePlug();
        handlePhoneCall();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("service", "onStartCommand");
        // A null intent arrives when the system recreates the sticky service, and it is ignored;
        // empty or unknown actions also do nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // Play and pause both go to startSong, so a second tap while playing goes
                // startSong, then playPauseSong, then pause.
                if (action.equals(Utility.ACTION_PLAY) || action.equals(Utility.ACTION_PAUSE)) {
                    startSong();
                } else if (action.equals(Utility.ACTION_CLOSE)) {
                    stopSong();
                    killPlayer();
                } else if (action.equals(Utility.SEEK_POSITION)) {
                    seekToPosition(MainActivity.songProgressBar);
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is what
        // delivers the null intents handled above.
        return START_STICKY;
    }

    public void startSong() {
        Log.d("service", "startSong");
        if (isStopCalled == false) {
            if (mPlayer == null) {
                // MediaPlayer.create returns a player that is already prepared for the raw
                // resource, so start can be called straight away.
                mPlayer = MediaPlayer.create(this, R.raw.yamunashtak_lata);
                mPlayer.start();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the per-second updater is stopped and the song is marked
                        // paused; a later play tap reaches playPauseSong, which calls start on the
                        // completed player.
                        handler.removeCallbacks(sendUpdatesToUI);
                        Utility.SONG_PAUSED = true;
                        resetUI();
                    }
                });
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                Utility.SONG_PAUSED = false;
            } else {
                playPauseSong();
            }
            // The three refreshes run on both branches: updateUi sets the bar's max, the
            // notification is rebuilt with the right icon, and the one-second loop is restarted.
            updateUi();
            showNotification();
            setupHandler();
        } else {
            isStopCalled = false;
            handler.removeCallbacks(sendUpdatesToUI);
        }
    }

    /**
     * Sets the activity button and both notification layouts to the play icon when paused and the
     * pause icon when playing. It does nothing while the activity views or the notification are
     * missing, so showNotification assigns the notification before calling it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void checkPlayPauseStatus() {
        if (MainActivity.btnStatePlay != null && notification != null) {
            if (Utility.SONG_PAUSED == true) {
                MainActivity.btnStatePlay.setImageResource(R.drawable.play);
                notification.contentView.setImageViewBitmap(R.id.notiPlayPause, BitmapFactory.decodeResource(getResources(), R.drawable.play));
                if (Utility.currentVersionSupportBigNotification())
                    notification.bigContentView.setImageViewBitmap(R.id.notiPlayPause, BitmapFactory.decodeResource(getResources(), R.drawable.play));
            } else {
                MainActivity.btnStatePlay.setImageResource(R.drawable.pause);
                notification.contentView.setImageViewBitmap(R.id.notiPlayPause, BitmapFactory.decodeResource(getResources(), R.drawable.pause));
                if (Utility.currentVersionSupportBigNotification())
                    notification.bigContentView.setImageViewBitmap(R.id.notiPlayPause, BitmapFactory.decodeResource(getResources(), R.drawable.pause));
            }
        }
    }

    /**
     * Static variant used from the activity's onResume, which touches only the button because the
     * notification belongs to a service instance.
     */
    public static void checkPlayPauseStatusUI() {
        if (MainActivity.btnStatePlay != null) {
            if (Utility.SONG_PAUSED == true) {
                MainActivity.btnStatePlay.setImageResource(R.drawable.play);
            } else {
                MainActivity.btnStatePlay.setImageResource(R.drawable.pause);
            }
        }
    }

    /**
     * Flips the shared player and SONG_PAUSED together. The notification is rebuilt, which also
     * refreshes its icon, only if this instance has already posted one, and nothing happens when
     * no player exists.
     */
    public void playPauseSong() {
        Log.d("service", "playPauseSong");
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                Utility.SONG_PAUSED = true;
                mPlayer.pause();
            } else if (!mPlayer.isPlaying()) {
                Utility.SONG_PAUSED = false;
                mPlayer.start();
            }
            if (notification != null) {
                showNotification();
            }
        }
    }

    /**
     * Releases and clears the player so the next play creates a fresh one, resets the screen's
     * time and icon, then stops the service.
     */
    public void stopSong() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        resetUI();
        isStopCalled = true;
        stopSelf();
        handler.removeCallbacks(sendUpdatesToUI);
    }

    /**
     * Unhooks the call listener and headphone receiver set up in onCreate and removes the
     * notification; unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so this runs once per onCreate.
     */
    public void killPlayer() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(myNoisyAudioStreamReceiver);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The bar's progress is in milliseconds because updateUi sets its max to the track duration,
     * so it goes to seekTo unchanged and is divided by 1000 for the label, e.g. 90500 gives
     * seekTo(90500) and "1:30". The updater is removed first and rescheduled afterwards, so the
     * next refresh comes a full second after the seek.
     */
    public void seekToPosition(CircularSeekBar songProgressBar) {
        if (mPlayer != null) {
            handler.removeCallbacks(sendUpdatesToUI);
            mPlayer.seekTo(songProgressBar.getProgress());
            // update timer progress again
            MainActivity.runningTime.setText(Utility.getHumanReadableTime(String.valueOf(songProgressBar.getProgress() / 1000)));
            setupHandler();
            Log.d("seekPos", songProgressBar.getProgress() + " " + songProgressBar.getMax() + " " + mPlayer.getDuration());
        }
    }

    /**
     * Builds a fresh ongoing notification with compact and expanded custom layouts, wires their
     * buttons, sets the play/pause icon and posts it under NOTIFICATION_ID, replacing any earlier
     * one; the expanded layout is attached only on API 16 and above.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {
        RemoteViews simpleContentView = new RemoteViews(getPackageName(), R.layout.notification_mini);
        RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_big);
        notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_mini)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
        setListeners(simpleContentView);
        setListeners(expandedView);
        notification.contentView = simpleContentView;
        if (Utility.currentVersionSupportBigNotification())
            notification.bigContentView = expandedView;
        checkPlayPauseStatus();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Distinct request codes keep the four PendingIntents apart, and FLAG_UPDATE_CURRENT reuses
     * any existing one with the same code. notiPlayPause is assigned twice, so the later play
     * intent is the one it keeps; onStartCommand handles play and pause the same way, toggling in
     * either case.
     */
    public void setListeners(RemoteViews view) {
        Intent close = new Intent(Utility.ACTION_CLOSE);
        Intent pause = new Intent(Utility.ACTION_PAUSE);
        Intent play = new Intent(Utility.ACTION_PLAY);
        Intent open = new Intent(this, MainActivity.class);

        PendingIntent pClose = PendingIntent.getService(this, 204, close, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.notiClose, pClose);

        PendingIntent pPause = PendingIntent.getService(this, 201, pause, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.notiPlayPause, pPause);

        PendingIntent pPlay = PendingIntent.getService(this, 202, play, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.notiPlayPause, pPlay);

        PendingIntent pOpen = PendingIntent.getActivity(this, 299, open, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.notiImage, pOpen);
    }

    /**
     * Called each second by sendUpdatesToUI: it moves the bar to the current position in
     * milliseconds and shows elapsed seconds, e.g. 65000 gives "1:05".
     */
    public void updateQuickUI() {
        if (mPlayer != null && MainActivity.songProgressBar != null) {
            Log.i("getDurationCurrent", mPlayer.getCurrentPosition() + "");
            MainActivity.songProgressBar.setProgress(mPlayer.getCurrentPosition());
            MainActivity.runningTime.setText(Utility.getHumanReadableTime(String.valueOf(mPlayer.getCurrentPosition() / 1000)));
        }
    }

    /**
     * Sets the bar's range to the track length in milliseconds so progress and seek values share
     * one unit; a 300000 ms track shows "5:00" as its total.
     */
    public void updateUi() {
        Log.i("getDurationMax", "updateUi called");
        if (mPlayer != null && MainActivity.songProgressBar != null) {
            Log.i("getDurationMax", mPlayer.getDuration() + "");
            MainActivity.songProgressBar.setMax(mPlayer.getDuration());
            MainActivity.totalTime.setText(Utility.getHumanReadableTime(String.valueOf(mPlayer.getDuration() / 1000)));
        }
    }

    /**
     * runningTime and btnStatePlay are assigned together with songProgressBar in initView, so
     * checking that one field guards all three.
     */
    private void resetUI() {
        if (MainActivity.songProgressBar != null) {
            MainActivity.runningTime.setText("0:00");
            MainActivity.btnStatePlay.setImageResource(R.drawable.play);
        }
    }

    /**
     * Removing before posting keeps at most one pending update, so calls from start and seek never
     * stack parallel loops.
     */
    public void setupHandler() {
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
    }

    private void handlePhoneCall() {
        Log.v("Starting telephony", "Starting telephony");
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        Log.v("Starting listener", "Starting listener");
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing or off-hook pauses a playing song. Idle resumes it only if the call paused
                // it.
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (!Utility.SONG_PAUSED) {
                            pausedByCall = true;
                            playPauseSong();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (Utility.SONG_PAUSED && pausedByCall) {
                            playPauseSong();
                        }
                        // Cleared on every idle state, so a later manual pause is not undone when
                        // the next call ends.
                        pausedByCall = false;
                        break;
                    default:
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * ACTION_AUDIO_BECOMING_NOISY is broadcast when audio is about to move to the speaker, for
     * example when headphones are unplugged.
     */
    private void handleHardwarePlug() {
        myNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        registerReceiver(myNoisyAudioStreamReceiver, iFilterNoisy);
    }

    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // The receiver only pauses a playing song and never resumes it.
                if (!Utility.SONG_PAUSED) {
                    playPauseSong();
                }
            }
        }
    }
}
