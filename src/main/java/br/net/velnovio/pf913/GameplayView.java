package br.net.velnovio.pf913;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view the game is played on. Each draw runs one frame of the session and asks for the next,
 * so frames keep coming while a session is set.
 */
public class GameplayView extends View {
    private GameSession mSession = null;

    public GameplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(GameSession session) {
        mSession = session;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSession != null) {
            mSession.doFrame(canvas);
            invalidate();
        }
    }
}
