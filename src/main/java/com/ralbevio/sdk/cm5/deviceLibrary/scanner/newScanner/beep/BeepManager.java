/*
 * Gives feedback after a scan by playing a short beep from a raw resource, vibrating, or both, as
 * chosen by two default shared preferences. The constructor calls updatePrefs, which reads the
 * flags and builds a prepared MediaPlayer only when beeping is on and no player exists yet;
 * playBeepSoundAndVibrate then acts on those flags. Both close and onError release the player, and
 * onError rebuilds it through updatePrefs unless the media server died. All public methods are
 * synchronized on the instance because they share the player and the flags.
 */
package com.ralbevio.sdk.cm5.deviceLibrary.scanner.newScanner.beep;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralbevio.sdk.cm5.deviceLibrary.R;

import java.io.Closeable;
import java.io.IOException;

public final class BeepManager implements MediaPlayer.OnErrorListener, Closeable {

    private static final String TAG = BeepManager.class.getSimpleName();

    /**
     * Scales both channels to a tenth of the stream volume when passed to setVolume.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Milliseconds of vibration passed to Vibrator.vibrate.
     */
    private static final long VIBRATE_DURATION = 200L;

    private final Activity activity;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;

    public BeepManager(Activity activity) {
        this.activity = activity;
        this.mediaPlayer = null;
        updatePrefs();
    }

    private MediaPlayer buildMediaPlayer(Context activity) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            // The offset and length pick the beep out of the resource file; the descriptor is
            // closed once setDataSource has it.
            try (AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep)) {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            }
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            mediaPlayer.release();
            return null;
        }
    }

    private static boolean shouldBeep(SharedPreferences prefs, Context activity) {
        // Beeping defaults to on, but is dropped whenever the ringer is silent or on vibrate.
        boolean shouldPlayBeep = prefs.getBoolean("preferences_play_beep", true);
        if (shouldPlayBeep) {
            AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                shouldPlayBeep = false;
            }
        }
        return shouldPlayBeep;
    }

    @Override
    public synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // media server died, so finish the activity
            activity.finish();
        } else {
            // possibly media player error, so release and recreate
            close();
            updatePrefs();
        }
        // Returning true marks the error as handled for MediaPlayer.
        return true;
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    public synchronized void updatePrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        playBeep = shouldBeep(prefs, activity);
        vibrate = prefs.getBoolean("preferences_vibrate", false);
        if (playBeep && mediaPlayer == null) {
            // the beep is played on the music stream
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = buildMediaPlayer(activity);
        }
    }
}
