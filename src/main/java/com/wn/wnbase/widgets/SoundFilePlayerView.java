/*
 * Voice-message button that plays audio and animates its icon while playing. play picks its source
 * from the value's prefix and caches remote audio before playing it. Cached audio is copied into a
 * temporary .spx file, which AudioPlayer plays. A PLAYBACK_FINISHED message on the view's Handler
 * restores the static icon and stops the player. Exceptions and failed downloads also restore the
 * static icon.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.AudioLoader;
import com.wn.wnbase.util.FileDownloader;
import com.wn.wnbase.util.StorageUtils;
import com.wn.customer.R;
import customer.audio.AudioPlayer;
import customer.io.AudioStreamWriter;

import java.io.File;
import java.io.FileOutputStream;

public class SoundFilePlayerView extends RelativeLayout {

    public Button soundButton;

    public Button deleteButton;

    public View contentView;

    AnimationDrawable animation;

    private FileDownloader downloader;

    public PlayState state = PlayState.READY;

    Context context;

    private Handler handler;

    /**
     * Temp file from the previous cached playback; it is deleted before the next one is created.
     */
    private File tmpSoundFile;

    public SoundFilePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This constructor skips inflation, so the buttons and handler stay null; only the attribute
     * constructors build the view.
     */
    public SoundFilePlayerView(Context context) {
        super(context);
    }

    /**
     * Does nothing for a null handle; otherwise it writes the audio into a fresh temp file in the
     * app storage directory and plays that path.
     */
    private void playStream(AudioLoader.AudioHandle ah) throws Exception {
        if (ah != null) {
            if (tmpSoundFile != null) {
                tmpSoundFile.delete();
            }
            File tmpFile = File.createTempFile("tmpSound", ".spx",
                StorageUtils.getStorageDir(context));
            tmpSoundFile = tmpFile;

            FileOutputStream fos = new FileOutputStream(tmpFile);
            try {
                AudioStreamWriter.write(ah.openStream(), fos);
            } finally {
                // The stream is closed and the handle released even if the copy throws; the
                // exception still reaches play, which restores the static icon.
                fos.close();
                ah.release();
            }

            AudioPlayer.getInstance().playFile(
                tmpFile.getAbsolutePath(), handler);
        }
    }

    /**
     * Passes the value straight to AudioPlayer with this view's handler for completion messages;
     * null does nothing.
     */
    private void playUrl(String url) throws Exception {
        if (url != null) {
            AudioPlayer.getInstance().playFile(url, handler);
        }
    }

    public SoundFilePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.comp_sound_file_play, this, true);

        soundButton = (Button) contentView.findViewById(R.id.sound_button);
        deleteButton = (Button) contentView.findViewById(R.id.delete_button);

        // A no-argument Handler binds to the constructing thread's looper, normally the UI thread,
        // so button updates happen there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what)
                {
                case AudioPlayer.PLAYBACK_FINISHED:
                    updatePlayIcon(false);
                    AudioPlayer.getInstance().stop();
                    break;
                }
            }
        };
    }

    /**
     * Appends a double quote as the seconds mark; for example, "12" is shown as 12".
     */
    public void setAudioDuration(String time_len) {
        soundButton.setText("" + time_len + "\"");
    }

    /**
     * Starting sets the animated drawable on the left and loops it. Stopping restores the static
     * icon only if an animation was started, since animation is null before the first play.
     */
    private void updatePlayIcon(Boolean start_play) {
        if (start_play) {
            soundButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.chat_voice_right_side_animation, 0, 0, 0);
            animation = (AnimationDrawable) soundButton
                .getCompoundDrawables()[0];
            if (animation != null) {
                animation.setOneShot(false);

                animation.start();
            }
        } else {
            if (animation != null) {
                animation.stop();

                soundButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.playicon,
                    0, 0, 0);
            }
        }
    }

    /**
     * Plays a local file directly; an http URL is played from the cache,
     * downloading it first if it is not cached yet.
     */
    public void play(final String Url_AudioId) {
        final String url;
        String audioId;
        // Only the exact prefix http: counts as remote, so an https address takes the local
        // branch.
        if(!Url_AudioId.startsWith("http:")){
            audioId = Url_AudioId;
            url = null;
        }
        else{
            url = Url_AudioId;
            audioId = null;
        }
        // The icon animates before any loading, so a slow download already shows as playing.
        updatePlayIcon(true);

        // A download still pending from an earlier play is cancelled and dropped before this play
        // goes on.
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }

        if (null != audioId) {
            try {
                playUrl(audioId);
            } catch (Exception e) {
                updatePlayIcon(false);
            }
        }
        else {
            try {
                // A cache hit plays at once and returns; a null handle is a miss and falls through
                // to the download.
                AudioLoader.AudioHandle ah = WNBaseApplication.getInstance().diskCache.load(url);
                if (ah != null) {
                    playStream(ah);
                    return;
                }
            } catch (Exception e1) {
                updatePlayIcon(false);
                return;
            }

            // The URL doubles as the cache key, and that key is what onDownloadFinished loads from
            // the cache.
            downloader = new FileDownloader(url,  // URL path
                    url, // cache Key
                    new FileDownloader.DownloadListener() {

                        @Override
                        public void onDownloadFinished(boolean isSuccessful, String cacheKey) {
                            if (isSuccessful) {
                                try {
                                    AudioLoader.AudioHandle ah = WNBaseApplication.getInstance().diskCache.load(cacheKey);

                                    playStream(ah);
                                } catch (Exception e) {
                                    updatePlayIcon(false);
                                }
                            } else {
                                updatePlayIcon(false);
                            }
                        }
                    });

            downloader.start();
        }

    }

    /** Back to the idle state: a pending download is dropped and the play icon shown. */
    public void reset() {
        // Playback already running in AudioPlayer is not stopped here; only the download and the
        // icon are reset.
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
        updatePlayIcon(false);
    }

    public void hideDeleteButton() {
        deleteButton.setVisibility(View.GONE);
    }

    public enum PlayState {
        LOADING,
        READY,
        PLAYING,
        FAILED
    }

}
