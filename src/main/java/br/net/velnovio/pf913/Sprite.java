/*
 * Draws a looping frame animation from a list of bitmap resources, choosing the frame from elapsed
 * time at a fixed interval.
 */
package br.net.velnovio.pf913;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class Sprite {
	private float mFrameInterval = 0.25f;  // seconds
	private Paint mPaint = new Paint();  // used to draw the sprite
	private Bitmap[] mFrameBitmaps;

	public Sprite(Context context, int... frameResIds) {
		mFrameBitmaps = new Bitmap[frameResIds.length];
		for (int i = 0; i < frameResIds.length; ++i) {
			mFrameBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), frameResIds[i]);
		}
	}

	public void draw(Canvas canvas, RectF destRect, float animTime) {
		// Each frame lasts 0.25 s and the sequence wraps: with 3 frames at animTime 1.1,
		// floor(4.4)=4 and 4%3 gives frame 1. The null source rect scales the whole bitmap into
		// destRect.
		int frame = ((int)Math.floor(animTime / mFrameInterval)) % mFrameBitmaps.length;
		canvas.drawBitmap(mFrameBitmaps[frame], null, destRect, mPaint);
	}
}
