/*
 * Shows a voice message row in the chat list and plays its audio when the button is tapped.
 * bindMessage sizes the button from the message's duration and keeps the wave animation in step
 * with the message state; onClick either stops whatever the shared AudioPlayer is playing or calls
 * playAudio. playAudio tries a local file first, then the app's disk cache, then a FileDownloader
 * whose callback reads the cache again. Cached audio is copied to a temporary .spx file before it
 * is played. The message's mMessageState is set to PLAYING when playback starts, and back to READY
 * when playback finishes or any step fails.
 */
package customer.helper;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.AudioLoader;
import com.wn.wnbase.util.FileDownloader;
import com.wn.wnbase.util.StorageUtils;

import customer.audio.AudioPlayer;
import customer.chat.ChatMessage;
import customer.chat.ChatMessage.MessageState;
import com.wn.customer.R;
import customer.io.AudioStreamWriter;

import java.io.File;
import java.io.FileOutputStream;

public class ChatAudioMessageHolder extends ChatMessageHolder implements
		View.OnClickListener {

	private ProgressBar loadingBar;
	private ImageView voiceIcon;
	public Button audioButton;
	private TextView durationLabel;

	/**
	 * Download started by the last playAudio call; a later call cancels it before using any other
	 * source.
	 */
	private FileDownloader downloadTask;
	/**
	 * Receives AudioPlayer callbacks and handles only PLAYBACK_FINISHED; it is bound to the looper
	 * of the thread that constructs the holder.
	 */
	private Handler playbackHandler;

	public ChatAudioMessageHolder(ChattingActivity activity,
			LayoutInflater inflater, View itemView, int msgType) {
		super(activity, inflater, itemView);
		int leftLayoutID = R.layout.chatting_item_left_audio;
		int rightLayoutID = R.layout.chatting_item_right_audio;
		// msgType 0 selects the left-side layout; any other value selects the right-side one.
		int layoutID = msgType == 0 ? leftLayoutID : rightLayoutID;

		// Inflating with attachToRoot true puts the content inside the base class's
		// messageContainer, so the base constructor must run first.
		View contentView = inflater.inflate(layoutID, this.messageContainer,
				true);

		this.audioButton = (Button) contentView
				.findViewById(R.id.btn_audio);
		this.voiceIcon = (ImageView) contentView
				.findViewById(R.id.voice_animation_image);
		this.loadingBar = (ProgressBar) contentView
				.findViewById(R.id.loading_progress);
		this.durationLabel = (TextView) itemView
				.findViewById(R.id.audio_duration_label);

		this.playbackHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				switch (msg.what) {
				// Playback finished
				case AudioPlayer.PLAYBACK_FINISHED:
					setAnimating(false);
					// Setting READY lets a later tap on this row start playback again through
					// onClick.
					message.mMessageState = MessageState.READY;
					AudioPlayer.getInstance().stop();
					break;
				}
			}

		};

	}

	@Override
	public void bindMessage(ChatMessage message) {
		super.bindMessage(message);

		// Rows are reused, so the animation follows the newly bound message's state and restarts
		// if that message is still playing.
		if (this.message.mMessageState == MessageState.PLAYING) {
			this.setAnimating(true);
		} else {
			this.setAnimating(false);
		}

		if (this.durationLabel != null) {
			this.durationLabel.setVisibility(View.VISIBLE);
		}

		try {
			String durationString = message
					.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_DURATION_KEY);
			// A missing or non-numeric duration throws into the catch below, which clears the label
			// text and resets the width to the one-second width.
			int duration = Integer.parseInt(durationString);

			// Values of zero or less are raised to 1 for both the label and the width below.
			if (duration <= 0) {
				durationString = "1";
				duration = 1;
			}

			durationLabel.setText(durationString + "\"");

			// Set button width
			ViewGroup.LayoutParams lp = this.audioButton.getLayoutParams();
			// Width starts at 80 for one second and grows 20 per extra second. For example, 5
			// seconds gives 80 + 20 * 4 = 160, and 10 seconds would give 260, which the cap below
			// cuts to 240. Any duration of 9 seconds or more ends at 240.
			lp.width = 80 + 20 * (duration - 1);
			if (lp.width >= 240) {
				lp.width = 240;
			}
			this.audioButton.setLayoutParams(lp);

		} catch (Exception e) {
			if (this.durationLabel != null) {
				this.durationLabel.setText("");
			}
			ViewGroup.LayoutParams lp = this.audioButton.getLayoutParams();
			lp.width = 80;
			this.audioButton.setLayoutParams(lp);
		}

		this.audioButton.setOnClickListener(this);

		// Refreshes the error mark and the choice between voice icon and spinner for the newly
		// bound message.
		this.updateErrorLabel();
	}

	@Override
	public void onClick(View view) {
		if (message == null) {
			return;
		}

		// A tap while any audio is playing only stops the shared player, even when the playing
		// audio belongs to another row.
		if (AudioPlayer.getInstance().isPlaying() == true) {
			AudioPlayer.getInstance().stop();
			return;
		}

		// Messages with direction 1 play in any state; any other message plays only when READY.
		if (message.mMessageState == MessageState.READY
				|| message.mMessageDirection == 1) {
			this.playAudio();
		}

	}

	/**
	 * Copies the cached stream into a new temporary .spx file in the cache directory and plays
	 * that path. The finally block closes both the file stream and the handle even when the copy
	 * throws, and the exception then goes to the caller. A null handle does nothing.
	 */
	private void playAudioHandle(AudioLoader.AudioHandle ah) throws Exception {
		if (ah != null) {
			File tempFile = File.createTempFile("tmpSound", ".spx",
					StorageUtils.getCacheDir(activity));
			FileOutputStream fos = new FileOutputStream(tempFile);

			try {
				AudioStreamWriter.writeStream(ah.getInputStream(), fos);
			} finally {
				fos.close();
				ah.close();
			}
			AudioPlayer.getInstance().play(tempFile.getAbsolutePath(),
					playbackHandler);
		}
	}

	private void playFile(String localPath) throws Exception {
		if (localPath != null) {
			AudioPlayer.getInstance().play(localPath, playbackHandler);
		}
	}

	protected void playAudio() {

		String audioFilePath = null;
		String audioFileURLString = null;

		if (!TextUtils.isEmpty(message
				.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_KEY))) {
			Log.d("ChatAudioMessageHolder",
					"play audio file: "
							+ message
									.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_KEY));
			audioFilePath = message
					.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_KEY);
			File audioFile = new File(audioFilePath);
			// A recorded path whose file no longer exists falls back to the URL below.
			if (!audioFile.exists()) {
				audioFilePath = null;
			}
		}

		if (audioFilePath == null
				&& !TextUtils
						.isEmpty(message
								.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_URL))) {
			Log.d("ChatAudioMessageHolder",
					"play audio file: "
							+ message
									.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_URL));
			audioFileURLString = message
					.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_URL);

			// Values not starting with "http:" or "https:" are treated as an audio name and
			// appended to the download endpoint.
			if (!audioFileURLString.startsWith("http:")
					&& !audioFileURLString.startsWith("https:")) {
				audioFileURLString = com.wn.wnbase.managers.HttpDataManager.host("http://media.example") + "/chat/apiv1/audio/download?audio=" + audioFileURLString;
			}

		}

		// Animation and PLAYING are set before any loading, so the row shows activity during a
		// download; each failure path below undoes both.
		this.setAnimating(true);
		message.mMessageState = MessageState.PLAYING;

		// A pending download from an earlier tap is cancelled before this tap's source is used.
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}

		if (audioFilePath != null) {
			try {
				this.playFile(audioFilePath);
			} catch (Exception e) {
				this.setAnimating(false);
				message.mMessageState = MessageState.READY;
			}
		} else {
			try {
				// The URL string is the cache key: a hit plays at once and skips the download.
				AudioLoader.AudioHandle audioHandle = WNBaseApplication
						.getInstance().diskCache.loadAudio(audioFileURLString);
				if (audioHandle != null) {
					this.playAudioHandle(audioHandle);
					return;
				}
			} catch (Exception ex) {
				this.setAnimating(false);
				message.mMessageState = MessageState.READY;
				return;
			}

			// The URL is passed as both source and file key, so the callback looks the audio up in
			// the disk cache under the same key used above.
			downloadTask = new FileDownloader(audioFileURLString,
					audioFileURLString, new FileDownloader.DownloadListener() {

						@Override
						public void onDownloadFinished(boolean success,
								String fileKey) {
							if (success) {
								try {

									AudioLoader.AudioHandle audioHandle = WNBaseApplication
											.getInstance().diskCache
											.loadAudio(fileKey);

									if (audioHandle != null) {
										playAudioHandle(audioHandle);
										return;
									}
								} catch (Exception e) {
								}
							}
							// A failed download, a missing cache entry and a failed copy all
							// end here.
							setAnimating(false);
							message.mMessageState = MessageState.READY;
						}

					});
			downloadTask.start();
		}
	}

	@Override
	protected void updateErrorLabel() {
		super.updateErrorLabel();
		// LOADING shows the spinner, while READY and FAILED show the voice icon; PLAYING and any
		// other state leave both views as they are.
		if (message.mMessageState == MessageState.LOADING) {
			this.voiceIcon.setVisibility(View.GONE);
			this.loadingBar.setVisibility(View.VISIBLE);

		} else if (message.mMessageState == MessageState.READY) {
			this.voiceIcon.setVisibility(View.VISIBLE);
			this.loadingBar.setVisibility(View.GONE);

		} else if (message.mMessageState == MessageState.FAILED) {
			this.voiceIcon.setVisibility(View.VISIBLE);
			this.loadingBar.setVisibility(View.GONE);
		}
	}

	AnimationDrawable voiceAnimation;

	/**
	 * Starting swaps in the animation for the message's side, chosen by direction, and loops it.
	 * Stopping restores the static playing icon only if an animation was started earlier on this
	 * holder.
	 */
	private void setAnimating(Boolean isAnimating) {

		if (isAnimating) {

			if (message.mMessageDirection == 0) {
				this.voiceIcon
						.setBackgroundResource(R.drawable.chat_voice_left_side_animation);
			} else {
				this.voiceIcon
						.setBackgroundResource(R.drawable.chat_voice_right_side_animation);
			}
			this.voiceAnimation = (AnimationDrawable) this.voiceIcon
					.getBackground();

			// Start animating
			if (this.voiceAnimation != null) {
				this.voiceAnimation.setOneShot(false);
				this.voiceAnimation.start();
			}

		} else {
			// Stop animating
			if (this.voiceAnimation != null) {
				this.voiceAnimation.stop();
				this.voiceIcon
						.setBackgroundResource(R.drawable.chatto_voice_playing);
			}
		}
	}

}
