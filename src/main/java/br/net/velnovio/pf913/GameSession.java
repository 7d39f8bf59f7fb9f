/*
 * Runs one level of an arithmetic game in which a host calls doFrame once per frame with a Canvas.
 * Each frame measures elapsed time, advances the enemies, draws the scene and particles, and then
 * notifies the listener. Enemies live in a fixed slot per column and are reused: spawnEnemy fills
 * a slot that reports isNone with the next problem from the level data, and killEnemy resets it.
 * submitAnswer removes every active enemy whose answer matches. Life drains while enemies sit at
 * the bottom, and the session ends with a loss at zero life. It ends with a win once every problem
 * has spawned, no enemy remains and a short delay has passed since the last kill.
 */
package br.net.velnovio.pf913;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public final class GameSession {
    /**
     * Both callbacks are invoked from inside doFrame. onGameOver fires at most once per session,
     * because update returns early once mEnded is set.
     */
    public interface GameSessionListener {
        void onGameOver(GameSession session, boolean won, int stars);
        void onGameSessionFrame(GameSession session, float dt);
    }

    /**
     * City, goal line and spawn height are fractions of the canvas height; enemy and star
     * positions are normalised 0..1 and scaled by the canvas size when drawn.
     */
    private static final float CITY_HEIGHT = 0.2f;
    private static final float GOAL_LINE_THICKNESS = 0.02f;
    private static final int GOAL_LINE_COLOR = 0x30FFFFFF;
    private static final int GOAL_LINE_DAMAGE_COLOR = 0xFFFFE017;
    private static final float ENEMY_SPAWN_Y = 0.1f;
    private static final float SECONDS_TO_WAIT_BEFORE_WIN = 1.0f;
    private static final float PROBLEM_TEXT_OFFSET_Y = -0.10f;
    private static final float INITIAL_SPAWN_WAIT = 4.5f;
    private Context mContext;
    /**
     * Slot i always belongs to column i, whose x position is COLUMN_X[i].
     */
    private Enemy[] mEnemies = new Enemy[COLUMN_COUNT];
    /**
     * -1 means no frame has run yet, so the first doFrame computes a dt of 0.
     */
    private long mLastFrameTime = -1;
    /**
     * Also serves as the index of the next entry to take from mLevelData.problems.
     */
    private int mTotalEnemiesSpawned = 0;
    /**
     * Scratch result overwritten by every generateProblem call; setUpEnemyProblem copies its
     * fields into the enemy before the next call.
     */
    private ProblemGen.ProblemGenResult mProblemGenResult = new ProblemGen.ProblemGenResult();
    private RectF mTmpRect = new RectF();
    private Paint mPaint = new Paint();
    /**
     * Kept as a float because damage drains in fractions per frame; it is truncated to int only
     * for the star rating and statistics.
     */
    private float mLife = MAX_LIFE;
    private Paint.FontMetrics mFontMetrics;
    /**
     * Life lost per second for each enemy at the bottom; two enemies there for 0.5 s cost 2 * 4 *
     * 0.5 = 4 life.
     */
    private static final float ENEMY_DAMAGE_RATE = 4.0f;
    public static final int MAX_LIFE = 100;
    /**
     * Milliseconds between hit sounds while damage continues.
     */
    private static final int HIT_SOUND_INTERVAL = 500;
    private ParticleManager mParticleManager = new ParticleManager();
    private boolean mIsTakingDamage = false;
    private boolean mEnded = false;
    private boolean mWon = false;
    private Bitmap mWorldBackgroundBitmap;
    private Bitmap mWorldBackgroundBitmapBlink;
    /**
     * Indexed by ProblemGen's OPERATION_ constants, which is how renderEnemy picks the operator
     * image.
     */
    private Bitmap[] mOperatorBitmap = new Bitmap[ProblemGen.OPERATION_COUNT];
    private static final float[] COLUMN_X = new float[] { 0.2f, 0.5f, 0.8f };
    private static final int COLUMN_COUNT = COLUMN_X.length;
    private int mLevelNumber;
    /**
     * Session clock in seconds. It advances only while neither paused nor ended, and drives the
     * initial spawn wait, the win delay and the star pulse.
     */
    private float mSessionElapsed = 0;
    private LevelData mLevelData;
    private static final float PROBLEM_OPERATOR_SIZE_FRAC = 1.0f;
    private static final float PROBLEM_OPERATOR_MARGIN = 0.002f;
    private static final int PROBLEM_TEXT_COLOR = 0xFFFFFFFF;
    private int mBackgroundColor;

    /**
     * Session time of the most recent kill; the win check measures SECONDS_TO_WAIT_BEFORE_WIN from
     * here.
     */
    private float mLastEnemyKillTime = 0;
    private static final float ENEMY_POP_IN_ANIM_DURATION = 0.75f;
    private Sprite mSpriteEnemyAlpha;
    private Sprite mSpriteEnemyBeta;
    private Sprite mSpriteEnemyGamma;
    private Sprite mSpriteEnemyDelta;
    private long mLastHitSoundPlayedTime = 0;
    private static final int PARTICLE_COLOR_ENEMY_ALPHA = 0xFF258A68;
    private static final int PARTICLE_COLOR_ENEMY_BETA = 0xFFA9DB2A;
    private static final int PARTICLE_COLOR_ENEMY_GAMMA = GOAL_LINE_DAMAGE_COLOR;
    private static final int PARTICLE_COLOR_ENEMY_DELTA = 0xFFFD7300;
    /**
     * Fraction of canvas height used for both star sides, so stars stay square.
     */
    private static final float STAR_SIZE = 0.005f;
    private static final int STAR_ROWS = 8;
    private static final int STAR_COLS = 8;
    private static final int STAR_COLOR = 0x60FFFFFF;
    /**
     * A jittered star with y at or past this fraction is not created, leaving its slot in mStarPos
     * null.
     */
    private static final float STAR_MAX_Y = 0.75f;

    /**
     * Upper bound for dt, so a long stall cannot move enemies or drain life in one jump; a 500 ms
     * gap still yields dt = 0.1.
     */
    private static final float MAX_DELTA_T = 0.1f;
    private boolean mPaused = false;
    private int mMistakes = 0;
    private int mEnemiesKilled = 0;
    /**
     * Entries can be null (see STAR_MAX_Y), and renderStars skips those.
     */
    private PointF[] mStarPos;
    private GameSessionListener mListener = null;

    /**
     * Indexed by (world - 1) modulo the length, so world 5 wraps back to index 0 and reuses the
     * first image; WORLD_BG_BLINK must keep the same order.
     */
    private static final int[] WORLD_BG = new int[] {
            R.drawable.world_1_bg,
            R.drawable.world_2_bg,
            R.drawable.world_3_bg,
            R.drawable.world_4_bg
    };

    private static final int[] WORLD_BG_BLINK = new int[] {
            R.drawable.world_1_bg_blink,
            R.drawable.world_2_bg_blink,
            R.drawable.world_3_bg_blink,
            R.drawable.world_4_bg_blink
    };

    private static int[] EXPLODE_SOUNDS = new int[] {
            R.raw.sfx_explode,
            R.raw.sfx_explode2,
            R.raw.sfx_explode3,
            R.raw.sfx_explode4
    };

    // creates a GameSession for the given level number
    public GameSession(Context ctx, int rawLevel) {
        // The analytics start event is sent before any resources load.
        int world = Utils.worldForRawLevel(rawLevel);
        Ga.sendLevelEvent(ctx, rawLevel, Ga.AC_LEVEL_STARTED);
        // Only the application context is kept, so the session does not hold on to the caller's
        // context.
        mContext = ctx.getApplicationContext();
        mLevelNumber = rawLevel;
        mBackgroundColor = Utils.backgroundForWorld(mContext, world);

        for (int i = 0; i < mEnemies.length; i++) {
            mEnemies[i] = new Enemy();
        }

        Utils.LOGD("Preparing to play level %d. Loading level data.", rawLevel);
        mLevelData = LevelData.loadData(mContext, rawLevel);
        Utils.LOGD("Level data OK.");

        // set up text paint
        mPaint.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.text_l));
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(PROBLEM_TEXT_COLOR);
        mPaint.setTextAlign(Paint.Align.CENTER);
        TypefaceUtils.applyCustomFont(mContext, mPaint);
        // Metrics are taken after size and font are set; renderEnemy sizes the operator images
        // from this ascent, so later text-size changes would not be reflected here.
        mFontMetrics = mPaint.getFontMetrics();

        // enemy sprites -- two sprites form the animation
        mSpriteEnemyAlpha = new Sprite(mContext, R.drawable.enemy_alpha_0, R.drawable.enemy_alpha_1);
        mSpriteEnemyBeta = new Sprite(mContext, R.drawable.enemy_beta_0, R.drawable.enemy_beta_1);
        mSpriteEnemyGamma = new Sprite(mContext, R.drawable.enemy_gamma_0, R.drawable.enemy_gamma_1);
        mSpriteEnemyDelta = new Sprite(mContext, R.drawable.enemy_delta_0, R.drawable.enemy_delta_1);

        // prepare problem operators (+, -, *, /)
        mOperatorBitmap[ProblemGen.OPERATION_ADD] = BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.operator_add);
        mOperatorBitmap[ProblemGen.OPERATION_SUB] = BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.operator_sub);
        mOperatorBitmap[ProblemGen.OPERATION_MUL] = BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.operator_mul);
        mOperatorBitmap[ProblemGen.OPERATION_DIV] = BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.operator_div);

        // load world background image
        mWorldBackgroundBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                WORLD_BG[(world-1) % WORLD_BG.length]);
        mWorldBackgroundBitmapBlink = BitmapFactory.decodeResource(mContext.getResources(),
                WORLD_BG_BLINK[(world - 1) % WORLD_BG_BLINK.length]);

        createStars();
    }

    public void setPaused(boolean paused) {
        // Only a paused-to-running transition can regenerate problems, and only when
        // Consts.REPLACE_ENEMY_PROBLEMS_ON_RESUME is set; repeated calls with the same value
        // change nothing.
        if (mPaused && !paused) {
            if (Consts.REPLACE_ENEMY_PROBLEMS_ON_RESUME) replaceAllEnemyProblems();
        }
        mPaused = paused;
    }

    public boolean paused() {
        return mPaused;
    }

    private void createStars() {
        // Places one star per cell of an 8 x 8 grid over the unit square, then jitters each by up
        // to three quarters of a cell on both axes. Row 5 has centre y 0.6875, so its stars range
        // 0.59..0.78 and are sometimes dropped; row 7 (0.9375 +/- 0.094) is always dropped.
        mStarPos = new PointF[STAR_ROWS * STAR_COLS];
        float cell_w = 1.0f / (float) STAR_COLS;
        float jitter_w = cell_w * 0.75f;
        for (int r = 0; r < STAR_ROWS; r++) {
            for (int c = 0; c < STAR_COLS; c++) {
                float x=cell_w * ((float)c + 0.5f), y=cell_w * ((float)r + 0.5f);
                x += Utils.randomBetween(-jitter_w, jitter_w);
                y += Utils.randomBetween(-jitter_w, jitter_w);
                if (y < STAR_MAX_Y) {
                    mStarPos[r * STAR_COLS + c] = new PointF(x, y);
                }
            }
        }
    }

    public int rawLevelNumber() {
        return mLevelNumber;
    }

    public void setListener(GameSessionListener listener) {
        mListener = listener;
    }

    public void doFrame(Canvas canvas) {
        // The background is cleared every frame, even when paused or ended, because only update
        // stops in those states.
        canvas.drawColor(mBackgroundColor);
        if (mLastFrameTime < 0) {
            mLastFrameTime = System.currentTimeMillis();
        }
        // Converts milliseconds to seconds.
        float dt = (System.currentTimeMillis() - mLastFrameTime) * 0.001f;
        mLastFrameTime = System.currentTimeMillis();
        // Clamping at 0 turns a backwards clock jump into a zero step instead of a negative one.
        dt = Math.min(Math.max(dt, 0), MAX_DELTA_T);

        // State is advanced before drawing, and particles are drawn last so bursts appear on top
        // of the enemies.
        update(dt);
        render(canvas, dt);

        mParticleManager.doFrame(dt, canvas);

        if (mListener != null) {
            mListener.onGameSessionFrame(this, dt);
        }
    }

    private void update(float dt) {
        if (mEnded) {
            return;
        }

        if (mPaused){
            return;
        }

        mSessionElapsed += dt;
        // No enemy moves or spawns during the first INITIAL_SPAWN_WAIT seconds of unpaused play.
        if (mSessionElapsed < INITIAL_SPAWN_WAIT) {
            return;
        }

        int enemiesAtBottom = 0;
        int enemyCount = 0;

        // Only active slots are updated and counted; those that report hitBottom decide the damage
        // applied further down.
        for (int i = 0; i < mEnemies.length; i++) {
            if (mEnemies[i].isSome()) {
                enemyCount++;
                mEnemies[i].update(dt);
                if (mEnemies[i].hitBottom()) {
                    enemiesAtBottom++;
                }
            }
        }

        // do we have to wait before calling the level complete?
        if (enemyCount == 0 && mTotalEnemiesSpawned >= mLevelData.problems.length &&
                mSessionElapsed - mLastEnemyKillTime > SECONDS_TO_WAIT_BEFORE_WIN) {
            mEnded = true;
            mWon = true;

            int starsEarned = Utils.getStarRatingForLifeLeft((int) mLife);
            sendLevelCompleteStats(starsEarned);

            if (mListener != null) {
                mListener.onGameOver(this, true, starsEarned);
                return;
            }
        }

        int enemiesLeft = enemyCount();

        // do we need to spawn more enemies?
        if (enemiesLeft < mLevelData.enemiesAtATime) {
            spawnEnemy();
        }

        // is anyone taking damage?
        mIsTakingDamage = enemiesAtBottom > 0;
        // Damage scales with the number of enemies at the bottom and with dt, so it is frame-rate
        // independent.
        mLife -= enemiesAtBottom * ENEMY_DAMAGE_RATE * dt;

        // Life is clamped to 0 so life() never reports a negative value.
        if (mLife <= 0) {
            sendLevelFailStats();

            mLife = 0;
            mEnded = true;
            mWon = false;
            if (mListener != null) {
                mListener.onGameOver(this, false, 0);
            }
        }

        if (mIsTakingDamage) {
            // Throttles the hit sound to one play per HIT_SOUND_INTERVAL ms while damage
            // continues.
            if (System.currentTimeMillis() - mLastHitSoundPlayedTime > HIT_SOUND_INTERVAL) {
                mLastHitSoundPlayedTime = System.currentTimeMillis();
                SfxManager.instance(mContext).play(R.raw.sfx_hit);
            }
        }
    }

    public boolean isTakingDamage() {
        return mIsTakingDamage;
    }

    private int findFreeColumn() {
        // Scans cyclically from a random start so each column is checked exactly once; with 3
        // columns and start 2 the order is 2, 0, 1. Returns -1 when every column is occupied.
        int start = ((int)(Math.random() * 100000)) % mEnemies.length;
        for (int k = 0, i; k < mEnemies.length; k++) {
            i = (k + start) % mEnemies.length;
            if (mEnemies[i].isNone()) {
                return i;
            }
        }
        return -1;
    }

    private void spawnEnemy() {
        // Does nothing once all problems have spawned or no column is free. The counter advances
        // only when a column is found, so no problem is skipped.
        if (mTotalEnemiesSpawned < mLevelData.problems.length) {
            int column = findFreeColumn();
            if (column >= 0) {
                String problemType = mLevelData.problems[mTotalEnemiesSpawned++];

                Enemy e = mEnemies[column];
                e.reset();
                e.problemType = problemType;
                e.type = enemyTypeForProblem(problemType);
                e.x = COLUMN_X[column];
                e.y = ENEMY_SPAWN_Y;
                e.speed = calcEnemySpeed(problemType);
                setUpEnemyProblem(e);
            }
        }
    }

    /**
     * Returns the first active enemy with this answer, or null if none has it.
     */
    private Enemy enemyForAnswer(int expectedAnswer) {
        for (Enemy e : mEnemies) {
            if (e.isSome() && e.answer == expectedAnswer) return e;
        }
        return null;
    }

    private void setUpEnemyProblem(Enemy e) {
        // retry a few times to get an answer no other enemy has
        for (int i = 0; i < 10; i++) {
            ProblemGen.generateProblem(e.problemType, mProblemGenResult);
            boolean taken = enemyForAnswer(mProblemGenResult.answer) != null;
            if (!taken) {
                break;
            }
        }

        e.answer = mProblemGenResult.answer;
        e.leftOp = mProblemGenResult.leftOp;
        e.rightOp = mProblemGenResult.rightOp;
        e.operation = mProblemGenResult.operation;
    }

    private void replaceAllEnemyProblems() {
        for (Enemy e : mEnemies) {
            if (e.isSome()) setUpEnemyProblem(e);
        }
    }

    /**
     * Maps '+', '-' and '*' to alpha, beta and gamma, and any other first character to delta. The
     * same order selects sprites and particle colours.
     */
    private int enemyTypeForProblem(String problem) {
        Utils.DEBUG_ABORT_IF(problem.length() < 1, "Problem type is empty.");
        switch (problem.charAt(0)) {
        case '+': return Enemy.ENEMY_ALPHA;
        case '-': return Enemy.ENEMY_BETA;
        case '*': return Enemy.ENEMY_GAMMA;
        default: return Enemy.ENEMY_DELTA;
        }
    }

    /**
     * Any type outside alpha..delta gives white particles.
     */
    private int enemyParticleColor(int enemyType) {
        switch (enemyType) {
        case Enemy.ENEMY_ALPHA: return PARTICLE_COLOR_ENEMY_ALPHA;
        case Enemy.ENEMY_BETA: return PARTICLE_COLOR_ENEMY_BETA;
        case Enemy.ENEMY_GAMMA: return PARTICLE_COLOR_ENEMY_GAMMA;
        case Enemy.ENEMY_DELTA: return PARTICLE_COLOR_ENEMY_DELTA;
        }
        return 0xFFFFFFFF;
    }

    /**
     * Scales the level base speed by problem kind. With base 0.1: '+' gives 0.1, '-' 0.08, '*'
     * 0.05 and any other first character 0.03.
     */
    private float calcEnemySpeed(String problem) {
        float base = mLevelData.baseSpeed;
        switch (problem.charAt(0)) {
        case '+': break;
        case '-': base *= 0.80f; break;
        case '*': base *= 0.50f; break;
        default: base *= 0.30f; break;
        }
        return base;
    }

    private int enemyCount() {
        int c = 0;
        for (int i = 0; i < mEnemies.length; i++) {
            if (mEnemies[i].isSome()) ++c;
        }
        return c;
    }

    private void render(Canvas canvas, float dt) {
        // Drawn back to front: stars, city, goal line, then enemies on top.
        renderStars(canvas);
        renderCity(canvas);
        renderGoalLine(canvas);
        for (int i = 0; i < mEnemies.length; i++) {
            if (mEnemies[i].isSome()) {
                renderEnemy(mEnemies[i], canvas);
            }
        }
    }

    private void renderStars(Canvas canvas) {
        final float ch = canvas.getHeight();
        final float cw = canvas.getWidth();
        // Star size pulses +/-20% around STAR_SIZE following sin(2t) of session time, so it
        // freezes while paused.
        final float size = STAR_SIZE * (1 + 0.2f * (float)Math.sin(mSessionElapsed * 2f));

        mPaint.setColor(STAR_COLOR);

        for (int i = 0; i < mStarPos.length; i++) {
            if (mStarPos[i] != null) {
                Utils.makeCenteredRect(mTmpRect, mStarPos[i].x*cw, mStarPos[i].y*ch,
                        size*ch, size*ch);
                canvas.drawRect(mTmpRect, mPaint);
            }
        }
    }

    private void renderCity(Canvas canvas) {
        final float ch = canvas.getHeight();
        final float cw = canvas.getWidth();

        // draw city
        mPaint.setColor(0xFFFFFFFF); // for bitmap, paint color should be white
        // Width keeps the bitmap's aspect ratio at 20% of canvas height. On a 1000 px tall canvas
        // with a 400x100 bitmap, the city is 200 x 800 with top 1000 - 200 - 20 = 780, sitting
        // just above the goal line.
        float cityHeight = ch * CITY_HEIGHT, cityWidth = mWorldBackgroundBitmap.getWidth() *
                cityHeight / mWorldBackgroundBitmap.getHeight();
        mTmpRect.left = cw * 0.5f - cityWidth * 0.5f;
        mTmpRect.right = cw * 0.5f + cityWidth * 0.5f;
        mTmpRect.top = ch - cityHeight - GOAL_LINE_THICKNESS * ch;
        mTmpRect.bottom = mTmpRect.top + cityHeight;

        canvas.drawBitmap(isGoalBlinking() ? mWorldBackgroundBitmapBlink : mWorldBackgroundBitmap,
                null, mTmpRect, mPaint);
    }

    private boolean isGoalBlinking() {
        // Bit 0x100 of the millisecond clock flips every 256 ms, giving a blink period of about
        // half a second, and only while damage is being taken before the session ends.
        return !mEnded && mIsTakingDamage && 0 != (System.currentTimeMillis() & 0x100);
    }

    private int getGoalLineColor() {
        return isGoalBlinking() ? GOAL_LINE_DAMAGE_COLOR : GOAL_LINE_COLOR;
    }

    private void renderGoalLine(Canvas canvas) {
        final float cw = canvas.getWidth();
        final float ch = canvas.getHeight();

        mPaint.setColor(getGoalLineColor());
        canvas.drawRect(0, ch - GOAL_LINE_THICKNESS * ch, cw, ch, mPaint);
    }

    private void renderEnemy(Enemy enemy, Canvas canvas) {
        final float cw = canvas.getWidth();
        final float ch = canvas.getHeight();
        final float OVERSIZING_FACTOR = 0.20f;
        // The sprite is a square 20% of the smaller canvas side, centred on the enemy's scaled
        // position.
        float enemySize = Math.min(cw, ch) * OVERSIZING_FACTOR;
        mTmpRect.left = enemy.x * cw - enemySize * 0.5f;
        mTmpRect.right = enemy.x * cw + enemySize * 0.5f;
        mTmpRect.top = enemy.y * ch - enemySize * 0.5f;
        mTmpRect.bottom = enemy.y * ch + enemySize * 0.5f;

        // During pop-in the rectangle grows linearly from zero to full size over
        // ENEMY_POP_IN_ANIM_DURATION seconds of age.
        if (enemy.age < ENEMY_POP_IN_ANIM_DURATION) {
            Utils.scaleRectCentered(mTmpRect, enemy.age / ENEMY_POP_IN_ANIM_DURATION);
        }

        // Any type not matched below falls back to the alpha sprite.
        Sprite sprite = mSpriteEnemyAlpha;
        switch (enemy.type) {
        case Enemy.ENEMY_BETA: sprite = mSpriteEnemyBeta; break;
        case Enemy.ENEMY_GAMMA: sprite = mSpriteEnemyGamma; break;
        case Enemy.ENEMY_DELTA: sprite = mSpriteEnemyDelta; break;
        default: break;
        }

        sprite.draw(canvas, mTmpRect, enemy.age);

        // Problems are hidden while paused; sprites still draw.
        if (!mPaused) {

            // The text baseline sits 10% of canvas height above the enemy centre. The operator
            // square, one ascent wide, is centred half an ascent above the baseline. The left
            // operand is right-aligned just left of it and the right operand left-aligned just
            // right of it.
            float textY = (enemy.y + PROBLEM_TEXT_OFFSET_Y) * ch;
            float operatorSize = Math.abs(mFontMetrics.ascent) * PROBLEM_OPERATOR_SIZE_FRAC;
            float operatorY = textY - Math.abs(mFontMetrics.ascent) * 0.5f;
            float leftOpX = enemy.x * cw - operatorSize * 0.5f - PROBLEM_OPERATOR_MARGIN * cw;
            float rightOpX = enemy.x * cw + operatorSize * 0.5f + PROBLEM_OPERATOR_MARGIN * cw;
            Utils.makeCenteredRect(mTmpRect, enemy.x * cw, operatorY, operatorSize, operatorSize);

            mPaint.setColor(PROBLEM_TEXT_COLOR);
            // operation is one of ProblemGen's OPERATION_ values, which index mOperatorBitmap.
            canvas.drawBitmap(mOperatorBitmap[enemy.operation], null, mTmpRect, mPaint);

            mPaint.setColor(PROBLEM_TEXT_COLOR);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(enemy.leftOp, leftOpX, textY, mPaint);

            mPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(enemy.rightOp, rightOpX, textY, mPaint);

            // Restores the CENTER alignment set in the constructor, since mPaint is shared by all
            // drawing.
            mPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    public float life() {
        return mLife;
    }

    public boolean submitAnswer(int number) {
        // Every active enemy whose answer matches dies in one call. When
        // Consts.Debug.ENABLE_MAGIC_ANSWER is set, every active enemy dies. If none dies, a hit
        // sound plays and a mistake is counted. Returns whether at least one enemy died.
        boolean enemiesKilled = false;
        for (int c = 0; c < COLUMN_COUNT; c++) {
            Enemy e = mEnemies[c];
            if (e.isSome() && (e.answer == number || Consts.Debug.ENABLE_MAGIC_ANSWER)) {
                killEnemy(e);
                enemiesKilled = true;
            }
        }

        if (enemiesKilled) {
            playRandomExplodeSound();
        } else {
            SfxManager.instance(mContext).play(R.raw.sfx_hit);
            mMistakes++;
        }

        return enemiesKilled;
    }

    private void playRandomExplodeSound() {
        // Picks one of the explosion sounds at random by taking a random integer modulo the array
        // length.
        SfxManager.instance(mContext).play(EXPLODE_SOUNDS[(int)(Math.random() * 100000) %
                                                          EXPLODE_SOUNDS.length]);
    }

    private void killEnemy(Enemy e) {
        // Particles burst at the enemy's normalised position in its type's colour.
        mParticleManager.createBurst(e.x, e.y, enemyParticleColor(e.type));
        mEnemiesKilled++;

        // we throttle this logging a bit
        if (mEnemiesKilled % 2 == 0) {
            Ga.sendEvent(mContext, Ga.CA_PROBLEM, Ga.AC_PROBLEM_SOLVED, e.problemType, (long)e.age);
        } else {
            Utils.LOGD("Throttled logging of AC_PROBLEM_SOLVED, problem type %s, age %f",
                    e.problemType, e.age);
        }
        // Reset frees the slot for spawnEnemy. Recording the kill time restarts the delay before a
        // win can be declared.
        e.reset();
        mLastEnemyKillTime = mSessionElapsed;
    }

    public boolean ended() {
        return mEnded;
    }

    public boolean won() {
        return mEnded && mWon;
    }

    private void sendLevelFailStats() {
        Ga.sendLevelEvent(mContext, mLevelNumber, Ga.AC_LEVEL_FAILED, "", (long) mSessionElapsed);
        Ga.sendLevelEvent(mContext, mLevelNumber, Ga.AC_LEVEL_MISTAKES_MADE, "on failed level",
                mMistakes);

        // send event for EVERY enemy you failed to kill
        for (Enemy e : mEnemies) {
            if (e.isSome()) {
                Ga.sendEvent(mContext, Ga.CA_PROBLEM, Ga.AC_PROBLEM_FAILED, e.problemType, (long)e.age);
            }
        }
    }

    private void sendLevelCompleteStats(int starsEarned) {
        Ga.sendLevelEvent(mContext, mLevelNumber, Ga.AC_LEVEL_COMPLETED, "", (long) mSessionElapsed);
        // Life is truncated to a whole number here, matching how the star rating is computed.
        Ga.sendLevelEvent(mContext, mLevelNumber, Ga.AC_LEVEL_LIFE_AT_COMPLETION,
                "", (long) mLife);
        Ga.sendLevelEvent(mContext, mLevelNumber, Ga.AC_LEVEL_MISTAKES_MADE, "on completed level",
                mMistakes);
        Ga.sendLevelEvent(mContext, mLevelNumber, Ga.AC_LEVEL_STARS_EARNED, "", starsEarned);
    }

    public float elapsed() {
        return mSessionElapsed;
    }
}
