/*
 * Cycles an ImageView through resource ids on a Handler, posting itself again every
 * mIntervalMillis while active. start shows the next frame at once; stop clears the flag and
 * removes the pending post.
 */
package br.net.velnovio.pf913;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

/**
 * An animation that swaps the image in an ImageView.
 */
public class ImageSwapAnim {
    Context mContext;
    ImageView mImageView;
    int[] mResIds;

    boolean mActive;
    int mCurFrame;
    Handler mHandler;

    int mIntervalMillis;

    public ImageSwapAnim(Context ctx, ImageView iv, int intervalMillis, int... resIds) {
        mCurFrame = 0;

        mContext = ctx.getApplicationContext();
        mImageView = iv;
        mResIds = resIds;
        mIntervalMillis = intervalMillis;
        mHandler = new Handler();

        mActive = false;

        // An empty list is only logged here; advanceFrame then refuses to run.
        if (resIds.length < 1) Utils.LOGE("ImageSwapAnim: resIds[] can't have 0 length!");
    }

    public ImageSwapAnim start() {
        mActive = true;
        advanceFrame();
        return this;
    }

    public ImageSwapAnim stop() {
        mActive = false;
        mHandler.removeCallbacks(mAdvanceFrameRunnable);
        return this;
    }

    private void advanceFrame() {
        if (!mActive) return;
        if (mResIds.length <= 0) {
            Utils.LOGE("ImageSwapAnim can't advance frame, mResIds.length <= 0");
            return;
        }
        // Advances before drawing, so the first frame shown is index 1: with three ids it shows 1,
        // 2, 0, 1 and so on, and with one id it shows index 0 each time.
        mCurFrame = (mCurFrame + 1) % mResIds.length;
        mImageView.setImageResource(mResIds[mCurFrame]);
        mHandler.postDelayed(mAdvanceFrameRunnable, mIntervalMillis);
    }

    Runnable mAdvanceFrameRunnable = new Runnable() {
        @Override
        public void run() {
            advanceFrame();
        }
    };
}
