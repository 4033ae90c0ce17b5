/*
 * Robolectric tests of how the app starts, its image banner, the ad on leaving, and the rate
 * dialog with its timer. Each test builds MainActivity with Robolectric.setupActivity, which runs
 * it up to resumed, and then reads the activity's static view fields directly. The rate tests
 * write the "rateme" SharedPreferences that RateMeDialogTimer reads. This lets them make the
 * dialog due or not due without waiting real days.
 */
package net.mirelio.yamunashtak;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.androidsx.rateme.RateMeDialogTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the app as the launcher does: BhaktiApp, then the player screen.
     */
    @Test
    public void appStarts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(app instanceof BhaktiApp);
        // This reads a private map of the base context, keyed by the name of each
        // SharedPreferences opened. It proves that start-up opened preferences named after
        // app_name.
        Map<String, ?> opened = ReflectionHelpers.getField(app.getBaseContext(), "mSharedPrefsPaths");
        assertTrue(opened.containsKey(app.getString(R.string.app_name)));
        assertNotNull(MainActivity.songProgressBar);
        assertNotNull(MainActivity.runningTime);
        assertNotNull(MainActivity.totalTime);
        assertNotNull(MainActivity.btnStatePlay);

        SimpleImageBanner banner = (SimpleImageBanner) activity.findViewById(R.id.simpleImageBanner);
        // The banner expects sixteen slides, drawables a1 to a16, in that order.
        assertEquals(16, banner.getChildCount());
        for (int i = 0; i < 16; i++) {
            // Child i must come from the drawable named "a" + (i + 1), looked up by name.
            int slide = app.getResources().getIdentifier("a" + (i + 1), "drawable", app.getPackageName());
            assertEquals(slide, shadowOf(((ImageView) banner.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        // The window manager shows the window, which Robolectric leaves to the test; then the
        // banner turns.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Running the posted work lets the flipper start at child 0.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, banner.getDisplayedChild());
        // After 3 seconds, one SCROLL_INTERVAL, the flipper has turned exactly once.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, banner.getDisplayedChild());
    }

    @Test
    public void backPressClosesTheScreenAndShowsAnAd() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onBackPressed();
        // Back finishes the screen at once because the rate dialog is not due here.
        assertTrue(activity.isFinishing());
        // The ad stub posts its callback to the main looper, so the log entry exists only after
        // this idle.
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("startAppAd").get(0).msg.startsWith("Ad received"));
    }

    @Test
    public void rateTimerNeedsDaysAndLaunches() {
        RateMeDialogTimer.onStart(app);
        RateMeDialogTimer.onStart(app);
        RateMeDialogTimer.onStart(app);
        // Three launches are recorded, but the first launch was just now, so the day rule fails.
        assertFalse(RateMeDialogTimer.shouldShowRateDialog(app, 3, 3));
        // This backdates the first launch by 3 days. commit() writes synchronously, so the next
        // check already sees it.
        app.getSharedPreferences("rateme", 0).edit().putLong("first_launch", System.currentTimeMillis() - 3 * DAY).commit();
        assertTrue(RateMeDialogTimer.shouldShowRateDialog(app, 3, 3));
        // Three days pass, but only 3 launches are recorded against the 4 asked for.
        assertFalse(RateMeDialogTimer.shouldShowRateDialog(app, 3, 4));
    }

    @Test
    public void rateDialogAnswersCloseTheScreen() {
        // A rating of 5 is at least the stub's 4, so the dialog opens the store page.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), answer("Rate", 5).getData());
        // Any answer marks the dialog as answered, so it is not due again even though days and
        // launches still hold.
        assertFalse(RateMeDialogTimer.shouldShowRateDialog(app, 3, 3));
        // A rating of 2 falls below 4, so the dialog starts a mailto to the feedback address.
        assertEquals("feedback@app.example", answer("Rate", 2).getData().getSchemeSpecificPart());
        Intent share = answer("Share", 0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
    }

    /**
     * Presses back once the timer's rule holds, answers the dialog and returns what it started.
     */
    private Intent answer(String button, float rating) {
        // The test clears earlier answers and backdates the first launch by 3 days. It stores only
        // 2 launches because setting up the activity is expected to count the third.
        app.getSharedPreferences("rateme", 0).edit().clear()
                .putLong("first_launch", System.currentTimeMillis() - 3 * DAY).putInt("launches", 2).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // The screen stays open because back showed the dialog instead of finishing.
        assertFalse(activity.isFinishing());
        // The dialog is found by the tag "custom-dialog".
        View dialog = activity.getFragmentManager().findFragmentByTag("custom-dialog").getView();
        ArrayList<View> found = new ArrayList<>();
        // The header must show the app's name.
        dialog.findViewsWithText(found, app.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
        // The prompt's text holds "rate" too; the button comes after it.
        dialog.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches case-insensitively and adds to the same list, so the button is
        // the last match.
        View pressed = found.get(found.size() - 1);
        ((RatingBar) ((ViewGroup) pressed.getParent()).getChildAt(1)).setRating(rating);
        pressed.performClick();
        assertTrue(activity.isFinishing());
        // This returns the intent the dialog's answer started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }
}
