package br.net.velnovio.pf913;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewPropertyAnimator;

/** An object that makes a UI element "pulsate" (contract and expand repeatedly) */
public class PulsateLoopAnim {
	Context mContext;
	View mView;
	float mPeriod;
	float mAmount;
	Handler mHandler;
	boolean mActive;
	boolean mExpandIsNext = true;
	ViewPropertyAnimator mAnimator = null;

	Runnable mUpdateFrameRunnable = new Runnable() {
		@Override
		public void run() {
			updateAnim();
		}
	};

	public PulsateLoopAnim(Context context, View view, float period, float amount) {
		mContext = context.getApplicationContext();
		mView = view;
		mPeriod = period;
		mAmount = amount;
		mActive = false;
		// The Handler binds to the constructing thread's Looper, so this must be created on the UI
		// thread.
		mHandler = new Handler();
	}

	public void setView(View view) {
		// Stop first so the old view's scale is reset before it is replaced.
		if (mActive) stop();
		mView = view;
	}

	/** Starts the animation. You can call this to restart the animation after stop(). */
	public PulsateLoopAnim start() {
		if (mView != null) {
			mActive = true;
			updateAnim();
		}
		return this;
	}

	/** Stops the animation. Note: you can restart it by calling start() again. */
	public PulsateLoopAnim stop() {
		if (mActive) {
			// stop any ongoing animations
			mActive = false;
			mAnimator.cancel();
			mAnimator = null;
			mHandler.removeCallbacks(mUpdateFrameRunnable);

			// canonicalize size, just in case we interrupted half-way through an animation
			mView.setScaleX(1.0f);
			mView.setScaleY(1.0f);
		}
		return this;
	}

	private void updateAnim() {
		if (mActive) {
			float endScale = mExpandIsNext ? 1.0f : (1.0f - mAmount);
			// Each half period animates one direction, so a 1.0 s period gives 500 ms steps. The
			// contracted scale is 1 - mAmount, e.g. 0.9 for 0.1.
			int dur = (int)(mPeriod * 0.5f * 1000);

			mAnimator = mView.animate().scaleX(endScale).scaleY(endScale).setDuration(dur);
			mAnimator.start();
			mExpandIsNext = !mExpandIsNext;  // toggle

			// The extra 10 ms lets the current step finish before the next one is started.
			mHandler.postDelayed(mUpdateFrameRunnable, dur + 10);
		}
	}
}
