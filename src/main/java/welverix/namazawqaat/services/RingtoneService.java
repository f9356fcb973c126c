package welverix.namazawqaat.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Plays one alarm ringtone in the foreground; every end of the service queues a new timings
 * calculation.
 */
public class RingtoneService extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    private final static String CLASS_PREFIX = RingtoneService.class.getName() + ".";

    public static final String ACTION_PLAY = CLASS_PREFIX + "ACTION_PLAY";
    public static final String ACTION_DISMISS = CLASS_PREFIX + "ACTION_DISMISS";

    private final boolean muted = false;

    private String ringtoneUri;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    private boolean isForeground = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // Without a notification the service cannot go foreground, so it stops before doing
            // anything else.
            Notification notification = intent.getParcelableExtra("welverix.namazawqaat.NAMAZ_NOTIFICATION_SERVICE");

            // Display a notification and place the service into the foreground
            if (notification == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Foreground is entered even for a dismiss, so stopSelfAndForeground always has a
            // state to leave.
            startForeground(1007, notification);
            isForeground = true;

            if (ACTION_DISMISS.equals(intent.getAction())) {
                stopSelfAndForeground();
            } else {
                ringtoneUri = intent.getStringExtra("welverix.namazawqaat.NAMAZ_RINGTONE");

                // Only an immediate grant counts; a delayed grant also returns false here.
                if (!requestAudioFocus()) {
                    Log.d("RingtoneService", "onStartCommand: could not request audio");
                    stopSelfAndForeground();
                } else if (ringtoneUri != null) {
                    prepareMediaPlayer();
                }
            }

        } catch (Exception e) {
            // A null intent or any setup error ends up here and stops the service.
            Log.d("RingtoneService", "onStartCommand: " + e.getMessage());
            stopSelfAndForeground();
        }

        // Not sticky: if the process is killed, the system does not restart the service, so the
        // ringtone is not replayed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("RingtoneService", "onDestroy");
        releaseAudioFocus();
        releaseMediaPlayer();
        if (phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Runs on every stop, whether by completion, dismiss or error, so the next alarms are
        // always recalculated.
        scheduleTimingsWork();
    }

    private void prepareMediaPlayer() {

        // At most one player exists; a cleared ringtoneUri also blocks re-creating one after
        // release.
        if (mediaPlayer != null || ringtoneUri == null)
            return;

        try {
            mediaPlayer = new MediaPlayer();

            // set the stream type this plays on
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

            // set the data source to the given ringtone
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(ringtoneUri));

            // keep the screen on while playing
            mediaPlayer.setScreenOnWhilePlaying(true);

            // assign completion listener and error listener
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);

            // prepare player synchronously to get stream
            mediaPlayer.prepare();
            // prepare() is synchronous, so playback can start right away.
            startPlayback();
        } catch (Exception e) {
            Log.e("RingtoneService", "Error initializing MediaPlayer: " + e.getMessage());
            stopSelfAndForeground();
        }
    }

    private void startPlayback() {
        try {
            // The isPlaying check keeps a second call from restarting the sound.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }

        } catch (IllegalStateException e) {
            // Not sure if this would happen but trying to be safe from crash
        }
    }

    private void releaseAudioFocus() {
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
    }

    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAcceptsDelayedFocusGain(true)
                // The same listener that releaseAudioFocus abandons, so the focus is given back.
                .setOnAudioFocusChangeListener(this)
                .build();

        int res = audioManager.requestAudioFocus(audioFocusRequest);
        // Only an immediate grant returns true, even though delayed gain is accepted.
        return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void stopSelfAndForeground() {
        // The flag keeps stopForeground to one call; passing true also removes the notification.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        stopSelf();
    }

    private void releaseMediaPlayer() {
        // if media player is not prepared stops immediately
        if (mediaPlayer == null)
            return;

        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            // Not sure if this would happen but trying to be safe from crash
        }
        // Release runs whether or not the player was playing, even in the error state.
        mediaPlayer.release();
        mediaPlayer = null;
        // Clearing the URI stops prepareMediaPlayer from rebuilding the player after release.
        ringtoneUri = null;
    }


    private void scheduleTimingsWork() {
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(CalculateNamazTimingsWorker.class).build();

        WorkManager.getInstance(getApplicationContext()).enqueue(workRequest);
    }

    /**
     * Called when playback finishes. Releases audio focus and the player and stops the service.
     *
     * @param mediaPlayer The mediaPlayer player that has finished playing media
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The ringtone plays once; finishing stops the service, and onDestroy then queues the
        // timings work.
        releaseAudioFocus();
        releaseMediaPlayer();
        stopSelf();
    }

    /**
     * Logs errors during playback.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        // Returning false makes MediaPlayer call onCompletion, so an error also stops the service.
        return false;
    }

    /**
     * Handle audio focus changes by restoring, ducking, pausing or stopping playback.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Prepare the mediaPlayer if it does not exist yet, otherwise resume at full volume

                    if (mediaPlayer == null)
                        prepareMediaPlayer();
                    else if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        final float maxAudioLevel = 1000;
                        // log(1000)/log(1000) = 1.0, full volume.
                        float maxVolLevel = (float) (Math.log(maxAudioLevel) / Math.log(maxAudioLevel));
                        mediaPlayer.setVolume(maxVolLevel, maxVolLevel);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        final float audioLevel = 500;
                        // log(500)/log(1000) ≈ 6.21/6.91 ≈ 0.90, a slight duck.
                        float volLevel = (float) (Math.log(audioLevel) / Math.log(1000));
                        mediaPlayer.setVolume(volLevel, volLevel);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time. Stop playback and release media player
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                    }
                    // Clearing the field lets a later AUDIOFOCUS_GAIN build a new player from the
                    // kept ringtoneUri.
                    mediaPlayer = null;
                    break;
            }
        } catch (IllegalStateException e) {
            // ignored, the player was in an invalid state
        }
    }
}
