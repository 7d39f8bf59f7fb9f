package br.net.velnovio.pf913;

/**
 * Represents a single falling enemy.
 */
public final class Enemy {
    public static final float ENEMY_SIZE = 0.2f; // size, normalized over the full size of the screen

    public String leftOp, rightOp;
    int operation;
    public int answer;
    public float x, y; // normalized positions in the range [0, 1]
    public float age;
    public float speed; // in normalized screen heights per time unit

    public String problemType;

    // Enemy type:
    public static final int ENEMY_NONE = 0; // no enemy in this spot
    public static final int ENEMY_ALPHA = 1;
    public static final int ENEMY_BETA = 2;
    public static final int ENEMY_GAMMA = 3;
    public static final int ENEMY_DELTA = 4;

    // type of this enemy (ENEMY_*)
    public int type;


    public Enemy() {
        // A new enemy starts as ENEMY_NONE, a placeholder, until a caller sets its type.
        reset();
    }

    public void reset() {
        type = ENEMY_NONE;
        leftOp = rightOp = "?";
        operation = 0;
        answer = -1;
        speed = y = x = age = 0;
    }

    /**
     * Updates the state of this enemy by the given delta t.
     * @param deltaT The time passing by for this update.
     */
    public void update(final float deltaT) {
        // Movement stops once the lower edge passes 1, but age keeps growing. For example, y =
        // 0.91 gives 0.91 + 0.1 = 1.01, so the enemy stays put.
        if (!hitBottom()) {
            // y grows toward the bottom, so a positive speed moves the enemy down.
            y += speed * deltaT;
        }
        age += deltaT;
    }

    /**
     * Returns whether or not this is an actual enemy - not a placeholder.
     */
    public boolean isSome() { return type != ENEMY_NONE; }

    /**
     * Returns whether or not this is a placeholder (i.e. not an enemy).
     */
    public boolean isNone() { return type == ENEMY_NONE; }

    /**
     * Returns whether or not this enemy has reached the bottom of the screen (e.g. a collision).
     */
    public boolean hitBottom() { return y + ENEMY_SIZE / 2 > 1; }
}
