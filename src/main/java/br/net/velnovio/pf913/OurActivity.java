package br.net.velnovio.pf913;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base class for all activities in this game. Encapsulates common functionality
 * such as mechanism to keep screen on, manage background music, etc.
 */
public class OurActivity extends Activity {
	// which activity is currently in charge of playing sounds and music.
	private static Activity sSoundOwner = null;

	// state
	private boolean mResumed = false;
	private boolean mFocused = false;
	private boolean mBgmEnabled = false;  // should background music play?
	private boolean mTransitioning = false; // true transitioning from one screen to another

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// keep screen on while this activity is on screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		Utils.LOGD("Lifecycle: %s.onPause()", getClass().getSimpleName());

		// Clear ownership only if it is still ours. In the usual order (old onPause, then new
		// onResume), there is no owner until the next activity resumes, so the updateBgm below
		// still acts.
		if (sSoundOwner == this) {
			Utils.LOGD("Lifecycle: owner of sound set to null");
			sSoundOwner = null;
		}

		super.onPause();
		mResumed = false;
		updateBgm();
	}

	@Override
	protected void onResume() {
		Utils.LOGD("Lifecycle: %s.onResume()", getClass().getSimpleName());
		Utils.LOGD("Lifecycle: owner of sound set to %s", getClass().getSimpleName());
		sSoundOwner = this;

		super.onResume();
		mTransitioning = false;
		mResumed = true;
		updateBgm();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		Utils.LOGD("Lifecycle: %s.onWindowFocusChanged(%b)", getClass().getSimpleName(),
				hasFocus);
		super.onWindowFocusChanged(hasFocus);

		mFocused = hasFocus;
		updateBgm();
	}

	protected void setBgmEnabled(final boolean enableBgm) {
		mBgmEnabled = enableBgm;
		updateBgm();
	}

	/** Sets a flag to not pause BGM on this particular upcoming transition */
	protected void dontPauseBgmOnTransition() {
		Utils.LOGD("OurActivity: Setting flag to avoid pausing BGM on transition.");
		mTransitioning = true;
	}

	protected void updateBgm() {
		// A background activity may still receive focus events. Those must not change music the
		// new owner controls. When there is no owner, any activity may update.
		if (sSoundOwner != null && sSoundOwner != this) {
			Utils.LOGD("OurActivity: %s not updating bgm (not owner)", getClass().getSimpleName());
			return;
		}

		// The transition flag keeps music playing through onPause and into the next screen.
		// onResume clears it again.
		boolean play = mBgmEnabled && (mTransitioning || (mFocused && mResumed));

		Utils.LOGD("OurActivity: updating bgm. activity=%s, enabled=%b, trans=%b, focus=%b, " +
				"resumed=%b --> play=%b",
				getClass().getSimpleName(), mBgmEnabled, mTransitioning, mFocused, mResumed,
				play);

		SfxManager.instance(this).setGamePaused(!play);
	}

	protected void beep() {
		SfxManager.instance(this).play(R.raw.sfx_beep);
	}
}
