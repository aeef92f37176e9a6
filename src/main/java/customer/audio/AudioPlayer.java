package customer.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

/**
 * Plays one voice note at a time. When a note ends (or can't be played) the handler given with
 * it gets a message with what == 10.
 */
public class AudioPlayer {

	/** The message sent to the handler when playback is over. */
	public static final int PLAYBACK_FINISHED = 10;

	private static final String TAG = "AudioPlayer";
	private static AudioPlayer instance;

	private MediaPlayer player;
	private Handler handler;

	public static synchronized AudioPlayer getInstance() {
		if (instance == null) {
			instance = new AudioPlayer();
		}
		return instance;
	}

	/** Plays a local file; any note already playing is stopped first. */
	public synchronized void play(String path, Handler handler) {
		stop();
		this.handler = handler;
		final MediaPlayer mediaPlayer = new MediaPlayer();
		player = mediaPlayer;
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(path);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					finished(mediaPlayer);
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					finished(mediaPlayer);
					return true;
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "Cannot play " + path + ": " + e);
			finished(mediaPlayer);
		}
	}

	/** Plays a file or a URL, the same way as play. */
	public void playFile(String pathOrUrl, Handler handler) {
		play(pathOrUrl, handler);
	}

	public synchronized boolean isPlaying() {
		try {
			return player != null && player.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public synchronized void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException ignored) {
			}
			player.release();
			player = null;
		}
	}

	private synchronized void finished(MediaPlayer mediaPlayer) {
		if (player == mediaPlayer) {
			Handler target = handler;
			stop();
			if (target != null) {
				target.sendEmptyMessage(PLAYBACK_FINISHED);
			}
		}
	}
}
