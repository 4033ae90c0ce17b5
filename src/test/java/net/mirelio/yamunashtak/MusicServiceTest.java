/*
 * Robolectric tests that drive MusicService the way the running app does. Each test opens
 * MainActivity, then presses its play button, clicks the notification's views, or changes the call
 * state and headphone broadcasts. Presses and clicks produce started-service intents that collect
 * in the shadow application. deliver() hands them to one ServiceController, so the service is
 * created once and gets onStartCommand for each intent. MusicService.mPlayer, Utility.SONG_PAUSED
 * and MainActivity's views are static and outlive a test, which is why the @After method resets
 * them.
 */
package net.mirelio.yamunashtak;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as a user meets it: the screen's button, the notification, calls and headphones reach
 * MusicService as the system delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> service;
    /**
     * This field is set by the interaction handler in notificationView instead of the
     * PendingIntent being sent.
     */
    private PendingIntent sent;

    /**
     * MediaInfo(245000, 0) gives the track a length of 245,000 ms, which is 4:05, with no
     * preparation delay.
     */
    @Before
    public void openScreen() {
        // Robolectric decodes no audio: the track is registered with its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.yamunashtak_lata),
                new ShadowMediaPlayer.MediaInfo(245000, 0));
        Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void resetStatics() {
        // Releasing and clearing the static player keeps the next test from meeting this test's
        // playback.
        if (MusicService.mPlayer != null) {
            MusicService.mPlayer.release();
            MusicService.mPlayer = null;
        }
        Utility.SONG_PAUSED = true;
    }

    /**
     * Delivers each started service intent to the one running MusicService, as the system does.
     */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The controller is built once, so later intents reach the same instance, and create()
            // runs onCreate only then.
            if (service == null) {
                service = Robolectric.buildService(MusicService.class, intent).create();
            }
            // Each intent is run through onStartCommand with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    private void pressPlay() {
        MainActivity.btnStatePlay.performClick();
        deliver();
    }

    private int icon() {
        // This returns the resource id that the play button's current drawable was made from.
        return shadowOf(MainActivity.btnStatePlay.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonPlaysAndPauses() {
        pressPlay();
        assertTrue(MusicService.mPlayer.isPlaying());
        assertFalse(Utility.SONG_PAUSED);
        assertEquals(R.drawable.pause, icon());
        assertEquals(245000, MainActivity.songProgressBar.getMax());
        // 245000 ms is 245 s, which is 4 min 5 s, shown as "4:05".
        assertEquals("4:05", MainActivity.totalTime.getText().toString());
        pressPlay();
        assertFalse(MusicService.mPlayer.isPlaying());
        assertEquals(R.drawable.play, icon());
        pressPlay();
        assertTrue(MusicService.mPlayer.isPlaying());
    }

    @Test
    public void progressFollowsThePlayer() {
        pressPlay();
        // Paused, so that the position holds still between the tick and the check.
        pressPlay();
        // 75300 ms is 75 s, shown as "1:15". The one-second idle lets the service's tick read this
        // position into the screen.
        shadowOf(MusicService.mPlayer).setCurrentPosition(75300);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(75300, MainActivity.songProgressBar.getProgress());
        assertEquals("1:15", MainActivity.runningTime.getText().toString());
    }

    @Test
    public void dragOnTheRingSeeks() {
        pressPlay();
        CircularSeekBar bar = MainActivity.songProgressBar;
        // At 3 o'clock on the ring: a quarter of the track.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 10, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() - 10, bar.getHeight() / 2f, 0));
        // The seek reaches the player as a started service intent, so it must be delivered before
        // the position can change.
        deliver();
        assertEquals(61250, MusicService.mPlayer.getCurrentPosition());
        assertEquals("1:01", MainActivity.runningTime.getText().toString());
        // The service's ticks set the progress from code, which seeks nothing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No service intent is left waiting, so setting the progress from code sent no seek.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * The shown notification's view. A click on it leaves the PendingIntent it sends in sent.
     */
    private View notificationView() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1111 is the id under which the service posts its notification.
        Notification notification = shadowOf(manager).getNotification(1111);
        // apply() inflates the RemoteViews into real views. The handler keeps the click's
        // PendingIntent in sent instead of firing it, and returning true marks the click as
        // handled.
        return notification.contentView.apply(app, new FrameLayout(app), (view, pendingIntent, response) -> {
            sent = pendingIntent;
            return true;
        });
    }

    private PendingIntent click(int viewId) {
        notificationView().findViewById(viewId).performClick();
        return sent;
    }

    /**
     * Resolves the service intent through the manifest, as the system does, and delivers it.
     */
    private void send(PendingIntent pendingIntent) {
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        // The implicit intent is matched against the manifest's services and made explicit with
        // the first match.
        ServiceInfo target = app.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo;
        app.startService(new Intent(intent).setClassName(target.packageName, target.name));
        deliver();
    }

    @Test
    public void notificationControlsThePlayer() {
        pressPlay();
        // A tap on the notification's image opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(click(R.id.notiImage)).getSavedIntent().getComponent().getClassName());
        send(click(R.id.notiPlayPause));
        assertFalse(MusicService.mPlayer.isPlaying());
        ImageView playPause = notificationView().findViewById(R.id.notiPlayPause);
        // The notification's image arrives as a BitmapDrawable, so its source id is read from the
        // bitmap's shadow.
        assertEquals(R.drawable.play, shadowOf(((BitmapDrawable) playPause.getDrawable()).getBitmap()).getCreatedFromResId());
        // Close must release the player, reset the screen, remove the notification, stop listening
        // to calls and unregister every receiver.
        send(click(R.id.notiClose));
        assertNull(MusicService.mPlayer);
        assertEquals("0:00", MainActivity.runningTime.getText().toString());
        assertEquals(R.drawable.play, icon());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1111));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void songEndResetsTheScreen() {
        pressPlay();
        // 250 s is more than the 245 s track, so playback reaches its end.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(250));
        assertEquals("0:00", MainActivity.runningTime.getText().toString());
        assertEquals(R.drawable.play, icon());
        // An ended song stays stopped when the headphones are unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(getMainLooper()).idle();
        assertFalse(MusicService.mPlayer.isPlaying());
    }

    @Test
    public void reopenedScreenShowsThePlayingSong() {
        pressPlay();
        // A second screen has to take its total time and icon from the playback already running.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("4:05", MainActivity.totalTime.getText().toString());
        assertEquals(R.drawable.pause, icon());
    }

    @Test
    public void callsPauseAndResume() {
        pressPlay();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses and a return to idle resumes. Off-hook pauses as well.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(MusicService.mPlayer.isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(MusicService.mPlayer.isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(MusicService.mPlayer.isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // A song the user paused stays paused after a call.
        pressPlay();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The pause came from the button, so idle does not resume it.
        assertFalse(MusicService.mPlayer.isPlaying());
    }

    @Test
    public void unpluggingHeadphonesPauses() {
        pressPlay();
        // The broadcast is dispatched through the main looper, so the idle below is needed before
        // the check.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(getMainLooper()).idle();
        assertFalse(MusicService.mPlayer.isPlaying());
        assertTrue(Utility.SONG_PAUSED);
    }
}
