package customer.audio;

import android.media.MediaRecorder;
import android.util.Log;

import customer.callback.RecordingCallback;
import customer.callback.ResultCallback;

/**
 * Records a voice note from the microphone into a file. Run it on its own thread after
 * setRecording(true); it records until setRecording(false), then, if recording succeeded, reports
 * once to its callback, after which getDuration() holds the length in seconds.
 */
public class AudioRecorder implements Runnable {

	private static final String TAG = "AudioRecorder";

	private final String path;
	private final ResultCallback resultCallback;
	private final RecordingCallback recordingCallback;
	private volatile boolean recording;
	private volatile float duration;

	public AudioRecorder(String path, ResultCallback callback) {
		this.path = path;
		this.resultCallback = callback;
		this.recordingCallback = null;
	}

	public AudioRecorder(String path, RecordingCallback callback) {
		this.path = path;
		this.resultCallback = null;
		this.recordingCallback = callback;
	}

	@Override
	public void run() {
		MediaRecorder recorder = new MediaRecorder();
		long start = System.currentTimeMillis();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
			start = System.currentTimeMillis();
			while (recording) {
				duration = (System.currentTimeMillis() - start) / 1000f;
				Thread.sleep(100);
			}
			duration = (System.currentTimeMillis() - start) / 1000f;
			recorder.stop();
		} catch (Exception e) {
			Log.e(TAG, "Recording failed: " + e);
			return;
		} finally {
			recording = false;
			recorder.release();
		}
		if (resultCallback != null) {
			resultCallback.onResult(path);
		}
		if (recordingCallback != null) {
			recordingCallback.onUpdate(path);
		}
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isRecording() {
		return recording;
	}

	/** Seconds recorded so far, or in all once the recording is over. */
	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}
}
