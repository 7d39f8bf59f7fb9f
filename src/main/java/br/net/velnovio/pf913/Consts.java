package br.net.velnovio.pf913;

/**
 * The set of global constants that drive the game.
 */
public final class Consts {
    /**
     * 36 = 4 worlds * 9 levels, so changing either count means updating this total by hand.
     */
    public static final int TOTAL_LEVELS = 36; // must be world count * level count
    public static final int LEVELS_PER_WORLD = 9;
    public static final int NUM_WORLDS = 4;

    public static final boolean REPLACE_ENEMY_PROBLEMS_ON_RESUME = false;


    /**
     * Class used to hold constants that define the debug build behavior.
     */
    public static final class Debug {
        public static final boolean IS_DEBUG = false;
        /**
         * The && IS_DEBUG term keeps these flags false whenever IS_DEBUG is false.
         */
        public static final boolean ENABLE_MAGIC_ANSWER = false && IS_DEBUG;
        public static final boolean UNLOCK_ALL_LEVELS = false && IS_DEBUG;
    }
}
