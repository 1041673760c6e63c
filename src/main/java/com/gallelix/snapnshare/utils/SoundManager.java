package com.gallelix.snapnshare.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.gallelix.snapnshare.R;

import java.util.HashMap;

/**
 * Plays the app's short sounds: 1 a chat message received, 2 a snapshot download started, 3 a
 * snapshot download completed, 4 a collaboration connected.
 */
public class SoundManager {

	private static SoundManager mInstance;
	private static SoundPool mSoundPool;
	private static HashMap<Integer, Integer> mSoundPoolMap;
	private static Context mContext;

	private SoundManager() {
	}

	public static synchronized SoundManager getInstance() {
		if (mInstance == null) {
			mInstance = new SoundManager();
		}
		return mInstance;
	}

	public static void initSounds(Context context) {
		mContext = context;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_NOTIFICATION, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
	}

	public static void loadSounds() {
		mSoundPoolMap.put(1, mSoundPool.load(mContext, R.raw.notification_received, 1));
		mSoundPoolMap.put(2, mSoundPool.load(mContext, R.raw.download_received, 1));
		mSoundPoolMap.put(3, mSoundPool.load(mContext, R.raw.download_complete, 1));
		mSoundPoolMap.put(4, mSoundPool.load(mContext, R.raw.connected, 1));
	}

	/**
	 * An index without a loaded sound plays nothing.
	 */
	public static void playSound(int index) {
		Integer soundID = mSoundPoolMap.get(index);
		if (soundID == null) {
			return;
		}
		mSoundPool.play(soundID, 1f, 1f, 1, 0, 1f);
	}
}
