/*
 * Plays the device's default notification sound for app events through a lazily created shared
 * instance built on the application context. Construction resolves the ringtone once. It then has
 * initSounds load three raw clips into a SoundPool under keys 1 to 3 and store the music volume as
 * a fraction of its maximum. playOnEvent ignores both of its arguments.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.customer.R;

import java.util.HashMap;

public class SoundManager {

	private static SoundManager instance;
    private Context context;
    private Ringtone ringtone;

	/**
	 * Creates the instance on the first call from the application context; later calls return the
	 * same one.
	 */
	public static SoundManager getInstance(){
	    if(instance==null){
	        instance = new SoundManager(WNBaseApplication.getInstance());
	    }
	    return instance;
	}

	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundIds;

	float volumeLevel;

	public SoundManager(Context context) {
		this.context = context;

        Uri uri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(WNBaseApplication.getInstance(),uri);
		initSounds();
	}

	public void initSounds() {
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 10);
		soundIds = new HashMap<Integer, Integer>();
		loadSound(R.raw.beep, 1);
		loadSound(R.raw.beep1, 2);
		loadSound(R.raw.online, 3);

		AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		int maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// For example, a stream volume of 6 out of 15 gives 0.4.
		volumeLevel = ((float) streamVolume) / maxVolume;

	}

	public void loadSound(int sourceId, int soundId) {
		// Maps the caller's key to the pool's sample id and replaces any earlier entry; the key
		// also serves as the load priority.
		soundIds.put(soundId, soundPool.load(context, sourceId, soundId));
	}

	// Every event plays the default notification sound.
	public void playOnEvent(int eventType, int mode) {
        playRingtone();
	}

    public void playRingtone(){
        try{
            ringtone.play();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
