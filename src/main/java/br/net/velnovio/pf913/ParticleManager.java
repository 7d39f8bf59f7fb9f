/*
 * Animates a single burst of square particles on a Canvas. createBurst scatters all COUNT
 * particles around a point with random directions and speeds. Each doFrame call then moves, draws
 * and ages them. Positions and speeds are fractions of the canvas and become pixels only at draw
 * time. A new burst reuses the same particle objects, so each manager shows one burst at a time.
 */
package br.net.velnovio.pf913;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class ParticleManager {
	static final int COUNT = 16;
	static final float DURATION = 1.0f;
	static final float SIZE = 0.05f;
	static final float INIT_SPEED_MIN = 0.2f;
	static final float INIT_SPEED_MAX = 0.3f;
	static final float INIT_DIST = 0.02f;

	private static class Particle {
		float x, y;
		float vx, vy;
	}

	Particle mParticles[];
	float mAge;
	int mColor;
	boolean mActive = false;

	private RectF mRect = new RectF();  // so we don't create a lot of short-lived objects
	private Paint mPaint = new Paint();

	public ParticleManager() {
		mParticles = new Particle[COUNT];
		for (int i = 0; i < COUNT; ++i) {
			mParticles[i] = new Particle();
		}
	}

	public void createBurst(float x, float y, int color) {
		mAge = 0.0f;
		mColor = color;
		mActive = true;

		for (int i = 0; i < COUNT; ++i) {
			createParticle(mParticles[i], x, y);
		}
	}

	private void createParticle(Particle p, float x, float y) {
		float angle = (float)(Math.random() * 2 * Math.PI);
		float cos = (float)Math.cos(angle);
		float sin = (float)Math.sin(angle);
		// Speed is in canvas fractions per second, so a speed of 0.25 moves a particle a quarter
		// of the canvas in one second.
		float speed = Utils.randomBetween(INIT_SPEED_MIN, INIT_SPEED_MAX);

		p.x = x + INIT_DIST * angle * cos;
		p.y = y + INIT_DIST * angle * sin;
		p.vx = speed * cos;
		p.vy = speed * sin;
	}

	public void doFrame(float deltaT, Canvas canvas) {
		if (!mActive) return;

		final float cw = canvas.getWidth();
		final float ch = canvas.getHeight();

		mPaint.setColor(mColor);

		for (int i = 0; i < mParticles.length; ++i) {
			Particle p = mParticles[i];
			p.x += p.vx * deltaT;
			p.y += p.vy * deltaT;

			// Size shrinks linearly with age: at mAge 0.5 it is half of SIZE times the canvas
			// height. Both sides use the height, so particles stay square.
			float size = (1 - mAge/DURATION) * SIZE * ch;  // fade out

			Utils.makeCenteredRect(mRect, p.x*cw, p.y*ch, size, size);
			canvas.drawRect(mRect, mPaint);
		}

		mAge += deltaT;
		// Once mAge reaches DURATION, later calls return at once until the next createBurst.
		mActive = (mAge < DURATION);
	}
}
