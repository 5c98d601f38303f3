/*
 * Plays sound resources one at a time through a single shared MediaPlayer, releasing the previous
 * player before each new sound and again when playback finishes.
 */
package com.valrotec.sueca.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

public class Sound {

    private static MediaPlayer sound;

    /**
     * The sound preference is read on every call, defaulting to enabled. The previous sound is
     * released even when sound is disabled, so turning sound off also stops a sound that is
     * already playing.
     */
    public static void play(Context context, int resId) {
        // check if sound is enabled
        boolean prefSoundEnable = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefSoundEnable", true);

        Sound.release();

        if (prefSoundEnable) {
            sound = MediaPlayer.create(context, resId);

            // create returns null when the resource cannot be prepared, and then nothing plays.
            if (null != sound) {
                // releases the sound from memory, when the sound is finished
                sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Sound.release();
                    }
                });
                sound.start();
            }
        }
    }

    /**
     * Each step has its own try, so a failure in stop or reset still lets the later steps run;
     * setting the field to null makes repeated calls do nothing.
     */
    private static void release() {
        if (null != sound) {
            try {
                sound.stop();
            } catch (Exception ignore) {
            }
            try {
                sound.reset();
            } catch (Exception ignore) {
            }
            try {
                sound.release();
            } catch (Exception ignore) {
            }
            sound = null;
        }
    }

}
