/*
 * Shared constants and helpers: action names for service commands, the global paused flag, a time
 * formatter, an API-level check and a sender for MusicService actions.
 */
package net.mirelio.yamunashtak;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;

public class Utility {
    public static String ACTION_PLAY = "net.mirelio.yamunashtak.play";
    public static String ACTION_NEWPLAY = "net.mirelio.yamunashtak.newplay";
    public static String ACTION_PAUSE = "net.mirelio.yamunashtak.pause";
    public static String ACTION_CLOSE = "net.mirelio.yamunashtak.close";
    public static String ACTION_OPEN = "net.mirelio.yamunashtak.open";
    public static String SEEK_POSITION = "seekPosition";
    /**
     * Starts as true, since nothing plays until the first play request.
     */
    public static boolean SONG_PAUSED = true;

    /**
     * Expects whole seconds as text; non-numeric input throws NumberFormatException. Below an hour
     * formatElapsedTime gives "MM:SS", so "75" gives "01:15" and then "1:15".
     */
    public static String getHumanReadableTime(String Seconds) {
        String humanReadable = DateUtils.formatElapsedTime(Integer.parseInt(Seconds.replace("\"", "").replace("\\", "").replace(".00", "")));
        if (humanReadable.startsWith("0"))
            return humanReadable.substring(1);
        else
            return humanReadable;
    }

    public static boolean currentVersionSupportBigNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * An explicit intent reaches onStartCommand whether or not the service is already running.
     */
    public static void callService(FragmentActivity activity, String action) {
        Intent i = new Intent(activity, MusicService.class);
        i.setAction(action);
        activity.startService(i);
    }
}
