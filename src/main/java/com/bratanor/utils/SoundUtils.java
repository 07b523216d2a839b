/*
 * Plays app sounds and keeps the chosen notification sound in shared preferences.
 * initDefaultNotification seeds the uri and name keys from the system default notification tone,
 * or with the glass_ping text. playAlarmSound then reads the uri key and plays either the bundled
 * raw glass_ping or the stored uri. Click sounds go through SoundPoolHelper and obey the k_sound
 * switch, and the MediaPlayers started here are released by Utils.RELEASE_ON_COMPLETION when they
 * end.
 */
package com.bratanor.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.bratanor.application.SRApplication;
import com.bratanor.socialreminder.R;
import com.bratanor.sound.SoundPoolHelper;

public class SoundUtils {
    /**
     * Keeps a reference to the alarm player after playAlarmSound returns; the player is released
     * when its sound ends.
     */
    private static MediaPlayer mediaPlayer;

    public static void playClickSound() {
        // The click sound is on by default when k_sound has never been saved.
        boolean isSoundOn = SharedPrefsUtils.get("k_sound", true);

        if (isSoundOn) {
            SoundPoolHelper
                    .getInstance()
                    .play(SoundPoolHelper.SOUND_CLICK_ID);
        }
    }

    public static void playAlarmSound() {
        // An empty or missing uri means no alarm sound is chosen, so nothing plays.
        String soundUri = SharedPrefsUtils.get("k_notification_sound_uri", "");
        if (TextUtils.isEmpty(soundUri)) {
            return;
        }

        // the bundled glass_ping sound is saved under its name instead of a uri,
        // so it is played from the app's raw resources
        if (soundUri.equals(SRApplication.getInstance().getString(R.string.glass_ping))) {
            mediaPlayer = MediaPlayer.create(SRApplication.getInstance(), R.raw.glass_ping);
        } else {
            Uri uri = Uri.parse(soundUri);
            // MediaPlayer.create returns null when the source cannot be prepared, and the null
            // check below absorbs that.
            mediaPlayer = MediaPlayer.create(SRApplication.getInstance(), uri);
        }

        if (mediaPlayer != null) {
            // The alarm goes to the music stream and plays once.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
            mediaPlayer.start();
        }
    }

    /**
     * Returns the name saved by initDefaultNotification, or the localized none text when no name
     * is stored; glass_ping and any other saved name come back unchanged.
     */
    public static String getDefaultNotificationSoundName() {
        String savedNotificationSoundName = SharedPrefsUtils.get("k_notification_sound_name", "");

        SRApplication application = SRApplication.getInstance();

        if (TextUtils.isEmpty(savedNotificationSoundName)) {
            return application.getString(R.string.none);
        }

        String ping = application.getString(R.string.glass_ping);
        if (savedNotificationSoundName.equals(ping)) {
            return ping;
        } else {
            return savedNotificationSoundName;
        }
    }

    public static String getDefaultNotificationSoundName(Context context) {
        // Reads the live system default instead of the app's saved choice; a null uri maps to the
        // none resource, while an unresolvable ringtone gives the literal none string.
        Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        if (soundUri == null) {
            return context.getString(R.string.none);
        }

        Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
        return ringtone != null ? ringtone.getTitle(context) : "none";
    }

    public static void initDefaultNotification(Context context) {
        // Copies the system default notification tone into the uri and name keys; with no default
        // uri, or one that prints as empty, both keys hold the glass_ping text, which
        // playAlarmSound recognises as the bundled sound.
        Uri defaultNotificationSoundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        if (defaultNotificationSoundUri != null) {
            String sound = defaultNotificationSoundUri.toString();
            if (!TextUtils.isEmpty(sound)) {
                SharedPrefsUtils.put("k_notification_sound_uri", sound);

                Ringtone ringtone = RingtoneManager.getRingtone(context, defaultNotificationSoundUri);
                String soundName = ringtone != null ? ringtone.getTitle(context) : null;
                if (!TextUtils.isEmpty(soundName)) {
                    SharedPrefsUtils.put("k_notification_sound_name", soundName);
                } else {
                    // A ringtone that cannot be resolved or an empty title is stored as the
                    // unknown_str text, so the name key is never empty.
                    SharedPrefsUtils.put("k_notification_sound_name", context.getString(R.string.unknown_str));
                }

            } else {
                SharedPrefsUtils.put("k_notification_sound_uri", context.getString(R.string.glass_ping));
                SharedPrefsUtils.put("k_notification_sound_name", context.getString(R.string.glass_ping));
            }
        } else {
            SharedPrefsUtils.put("k_notification_sound_uri", context.getString(R.string.glass_ping));
            SharedPrefsUtils.put("k_notification_sound_name", context.getString(R.string.glass_ping));
        }
    }

    public static void oldPlay() {
        // Tries the default notification, then alarm, then ringtone uri, and plays the bundled
        // default notification sound only when all three are null.
        Uri audioPathUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (audioPathUrl == null) {
            audioPathUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (audioPathUrl == null) {
                audioPathUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        // This local player shadows the static field, so the alarm player reference is left
        // untouched.
        MediaPlayer mediaPlayer;
        if (audioPathUrl != null) {
            mediaPlayer = MediaPlayer.create(SRApplication.getInstance(), audioPathUrl);
        } else {
            mediaPlayer = MediaPlayer.create(SRApplication.getInstance(), R.raw.sound_default_notification);
        }

        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
            mediaPlayer.start();
        }
    }

}
