package com.bratanor.utils;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import com.bratanor.application.SRApplication;
import com.bratanor.socialreminder.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Utils {
        /**
         * Durations in milliseconds, used as entries of the vibration pattern.
         */
        private static final int dot = 50;      // Length of a Morse Code "dot" in milliseconds
        private static final int short_gap = 150; // Length of Gap Between dots/dashes
        private static final int dash = 100;    // Length of a Morse Code "dash" in milliseconds
        private static final int medium_gap = 500;// Length of Gap Between Letters
        private static final int long_gap = 1000;  // Length of a Space Between Words

    /**
     * Always returns false.
     */
    public static boolean isDebugMode() {
          return false;
    }

    /**
     * Releases a player once it has played to the end.
     */
    static final MediaPlayer.OnCompletionListener RELEASE_ON_COMPLETION = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    public static void makeNotificationRing() {
        MediaPlayer mMediaPlayer = new MediaPlayer();
        try {
            // Plays the system default notification sound on the notification stream. IOException
            // is dropped silently; any other exception is logged. The player is released when the
            // sound ends or fails.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mMediaPlayer.setDataSource(SRApplication.getInstance(), notification);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener(RELEASE_ON_COMPLETION);
            mMediaPlayer.start();
        } catch (IOException exc) {
            mMediaPlayer.release();
        } catch (Exception exc) {
            mMediaPlayer.release();
            LogUtils.e("makeNotificationRing()", null, exc);
        }
    }

    /**
     * Plays the bundled sound whatever the sound preferences say; nothing plays if it cannot be
     * prepared.
     */
    public static void makeObjectiveNotificationRing() {
        MediaPlayer mp = MediaPlayer.create(SRApplication.getInstance(), R.raw.sound_default_notification);
        if (mp != null) {
            mp.setOnCompletionListener(RELEASE_ON_COMPLETION);
            mp.start();
        }
    }

    public static float convertDpToPixel(float dp) {
        Resources resources = SRApplication.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by density relative to 160 dpi: 10 dp at 480 dpi gives 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static int convertDpToPixel(int dp) {
        Resources resources = SRApplication.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The result is truncated toward zero: 1 dp at 240 dpi is 1.5, returned as 1 px.
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    public static float convertPixelsToDp(float px){
        Resources resources = SRApplication.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static List<String> stringToArray(String data) {
        // Does not split the string. It returns a one-element fixed-size list, where add and
        // remove throw UnsupportedOperationException.
        return Arrays.asList(new String[]{data});
    }

    /**
     *  Vibrates with a fixed pattern only if the ks_vibrate preference is on
     */
    public static void makeVibrationPatternIfNeeded(){
        boolean shouldVibrate = SharedPrefsUtils.get("ks_vibrate", true);
        if (!shouldVibrate) return;

        Context context = SRApplication.getInstance();

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Entries alternate off and on, starting with off. That gives six 50 ms pulses with gaps
        // of 100, 100, 150, 100, 100 ms, for 850 ms in total.
        long[] pattern = { 0, dot, dash, dot, dash, dot, short_gap, dot, dash, dot, dash, dot };

        // A repeat index of -1 plays the pattern once.
        vibrator.vibrate(pattern, -1);
    }
}
