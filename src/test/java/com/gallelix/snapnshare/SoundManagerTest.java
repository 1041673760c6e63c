/*
 * Plays sound IDs 1 to 4 through SoundManager, then checks on the shadowed SoundPool that each of
 * the four raw resources was played.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.gallelix.snapnshare.utils.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

	@Test
	public void theFourSoundsLoadedAtStartPlay() {
		for (int i = 1; i <= 4; i++) {
			SoundManager.playSound(i);
		}
		SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "mSoundPool");
		// Only membership is checked: each resource must have been played, in any order.
		int[] sounds = { R.raw.notification_received, R.raw.download_received, R.raw.download_complete, R.raw.connected };
		for (int sound : sounds) {
			assertTrue(shadowOf(pool).wasResourcePlayed(sound));
		}
	}
}
