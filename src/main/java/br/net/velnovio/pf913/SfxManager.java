/*
 * Plays short sound effects and looping background music for the whole app through one shared
 * instance. A background thread decodes the effects once into static AudioTracks keyed by resource
 * ID, and play works only after that thread sets mReady. Music uses one MediaPlayer: setBgm loads
 * a track and prepares it asynchronously, and updateMusic starts or pauses it based on the music
 * setting and the paused flag that activities set through setGamePaused. refreshSettings rereads
 * both on/off settings from GameSettings.
 */
package br.net.velnovio.pf913;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

public class SfxManager {
	private static final int[] RES_IDS_TO_LOAD = new int[] {
			R.raw.sfx_beep,
			R.raw.sfx_explode,
			R.raw.sfx_explode2,
			R.raw.sfx_explode3,
			R.raw.sfx_explode4,
			R.raw.sfx_explode_long,
			R.raw.sfx_hit,
			R.raw.sfx_ozzed_lingonsalt_trimmed,
	};

	/**
	 * These values index BGM_FILENAMES; BGM_NONE maps to no file and just stops the music.
	 */
	public static int BGM_NONE = 0;
	public static int BGM_MAIN_TITLE = 1;
	public static int BGM_GAMEPLAY_A = 2;

	private static final String[] BGM_FILENAMES = new String[] {
			null,
			"bgm/Ozzed_-_Dragspel_i_Natten.mp3",
			"bgm/Ozzed_-_Cold_as_Steel_trimmed.mp3",
	};

	// BGM volume (when it's audible)
	private static final float BGM_VOLUME = 0.40f;

	// SFX volume (when it's audible)
	private static final float SFX_VOLUME = 0.5f;

	private static SfxManager sInstance = null;
	public static SfxManager instance(Context context) {
		if (sInstance != null) {
			return sInstance;
		} else {
			sInstance = new SfxManager(context);
			return sInstance;
		}
	}

	Context mAppContext;
	/**
	 * Volatile and set only after every track is in the map, so a thread that reads true also sees
	 * the filled map.
	 */
	volatile boolean mReady = false;
	boolean mSfxEnabled;
	boolean mMusicEnabled;
	boolean mGamePaused = false;
	private int mCurBgm = BGM_NONE;
	HashSet<Integer> mWarnedAboutResId;  // resource IDs for which we've already warned
	HashMap<Integer, AudioTrack> mAudioTracks = new HashMap<Integer, AudioTrack>();
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Stays false from each setBgm reset until the player reports it is prepared, so updateMusic
	 * does nothing in between.
	 */
	private boolean mMediaPlayerReady = false;

	private SfxManager(Context context) {
		mWarnedAboutResId = new HashSet<Integer>();
		mAppContext = context.getApplicationContext();
		refreshSettings();

		// load sounds in background thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadSounds();
			}
		}).start();
	}

	public void refreshSettings() {
		mSfxEnabled = GameSettings.instance(mAppContext).sfxEnabled();
		mMusicEnabled = GameSettings.instance(mAppContext).bgmEnabled();
		updateMusic();
	}

	private void loadSounds() {
		byte[] rawData;

		Utils.LOGD("SfxManager: bg thread loading sfx.");

		for (int i = 0; i < RES_IDS_TO_LOAD.length; ++i) {
			int resId = RES_IDS_TO_LOAD[i];

			Utils.LOGD("SfxManager: creating AudioTrack for sfx #" + i + ", resId " + resId);
			rawData = loadRaw(resId);

			Utils.LOGD("SfxManager: raw data loaded, " + rawData.length + " bytes");
			// Each file is read as a 44-byte WAVE header followed by PCM samples, assumed to be
			// 44.1 kHz mono 16-bit to match the AudioTrack below. A file no longer than the header
			// is skipped and never becomes playable.
			if (rawData.length <= 44) {
				Utils.LOGE("SfxManager: raw data is < 44 bytes, so no WAVE header.");
				continue;
			}

			// In static mode the buffer is sized to the whole file, which is 44 bytes more than
			// the samples written.
			AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					rawData.length, AudioTrack.MODE_STATIC);
			at.setStereoVolume(SFX_VOLUME, SFX_VOLUME);
			mAudioTracks.put(resId, at);

			// write can only happen after the AudioTrack is created; skip the 44-byte WAVE header
			at.write(rawData, 44, rawData.length - 44);
		}

		Utils.LOGD("SfxManager: bg thread done loading sounds.");
		mReady = true;
	}

	private byte[] loadRaw(int resId) {
		// simply read the entire file into a buffer
		InputStream is = mAppContext.getResources().openRawResource(resId);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int bytesRead;
			// Reads in 4 KB chunks until read returns nothing more, then returns the whole file as
			// one array.
			while ((bytesRead = is.read(buf)) > 0) {
				baos.write(buf, 0, bytesRead);
			}
			is.close();
			return baos.toByteArray();
		}
		catch (IOException ex) {
			Utils.LOGE("Failed to read raw resource, resId " + resId);
			return null;
		}
	}

	public void play(int resId) {
		if (!mSfxEnabled) return;
		else if (!mReady) {
			Utils.LOGW("SfxManager not ready yet... Can't play sound resId=" + resId);
			return;
		} else if (mAudioTracks.containsKey(resId)) {
			// stop any previous playback of this same sound
			AudioTrack at = mAudioTracks.get(resId);
			// Restarting a sound that is still playing needs a stop first; reloadStaticData then
			// rewinds the static buffer so play starts from the beginning.
			if (at.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				at.stop();
			}

			// now, reload and play
			try {
				at.reloadStaticData();
				at.play();
			} catch (Exception ignored) {
			}
			return;
		} else if (!mWarnedAboutResId.contains(resId)) {
			Utils.LOGW("SfxManager: Unknown sound resId " + resId);
			mWarnedAboutResId.add(resId);
		}
	}

	/** Updates the state of the music (whether music should be playing or paused) */
	private void updateMusic() {
		Utils.LOGD("SfxManager updating music.");
		if (!mMediaPlayerReady) {
			Utils.LOGD("SfxManager: MP not ready, waiting.");
			return;
		}

		// For example, if music is enabled but an activity has paused the game, shouldBePlaying is
		// false and a playing track is paused. It keeps its position for the next start.
		boolean shouldBePlaying = !mGamePaused && mMusicEnabled;

		Utils.LOGD("SfxManager shouldBePlaying = " + shouldBePlaying);

		if (mMediaPlayer.isPlaying() && !shouldBePlaying) {
			Utils.LOGD("SfxManager pausing bgm.");
			mMediaPlayer.pause();
		} else if (!mMediaPlayer.isPlaying() && shouldBePlaying) {
			Utils.LOGD("SfxManager starting bgm.");
			mMediaPlayer.start();
			mMediaPlayer.setVolume(BGM_VOLUME, BGM_VOLUME);
		}
	}

	public void setBgm(int bgm) {
		// When music is disabled, the request is dropped without being recorded in mCurBgm.
		if (!mMusicEnabled || bgm == mCurBgm) return; // nothing to do

		Utils.LOGD("SfxManager: setting BGM to " + bgm);

		mCurBgm = bgm;
		mMediaPlayerReady = false;
		// reset returns the player to its idle state so a new data source can be set.
		mMediaPlayer.reset();

		if (mCurBgm != BGM_NONE) {
			try {
				Utils.LOGD("SfxManager: loading bgm from " + BGM_FILENAMES[bgm]);
				AssetFileDescriptor fd = mAppContext.getAssets().openFd(BGM_FILENAMES[bgm]);

				mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
						fd.getDeclaredLength());
				fd.close();

				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						// Runs when prepareAsync finishes. Looping is set here, and updateMusic
						// decides whether to actually start.
						mMediaPlayerReady = true;
						mMediaPlayer.setLooping(true);
						updateMusic();
					}
				});
				Utils.LOGD("SfxManager: MediaPlayer preparing async.");
				mMediaPlayer.prepareAsync();
			} catch (IOException ex) {
				Utils.LOGE("Error playing BGM: IOException while loading.");
				ex.printStackTrace();
			}
		}
	}

	public void setGamePaused(boolean paused) {
		if (mGamePaused != paused) {
			Utils.LOGD("SfxManager: updating game's paused state to " + paused);
			mGamePaused = paused;
			updateMusic();
		}
	}
}
