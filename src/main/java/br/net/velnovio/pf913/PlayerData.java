/*
 * Keeps the player's progress in the default SharedPreferences: the highest completed level, the
 * best star count per level, and a count of review requests left. The single instance loads
 * everything when it is first requested. Each setter writes every value back together with a
 * synchronous commit.
 */
package br.net.velnovio.pf913;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlayerData {
	private static final String KEY_HIGHEST_COMPLETED_LEVEL = "pf913.data00";
	private static final String KEY_LEVEL_STARS = "pf913.data01";
	private static final String KEY_REVIEW_REQUEST_IMPRESSIONS_LEFT = "pf913.data02";

	private static final int INITIAL_REVIEW_IMPRESSIONS_LEFT = 3;

	private static PlayerData sInstance = null;
	public static PlayerData instance(Context context) {
		if (sInstance == null) sInstance = new PlayerData(context);
		return sInstance;
	}

	private Context mContext;

	/**
	 * -1 means no level has been completed yet; it is also the default when nothing is stored.
	 */
	private int mHighestCompletedLevel = -1;
	private int mReviewRequestImpressionsLeft = 0;
	private int mLevelStars[] = new int[Consts.TOTAL_LEVELS];

	private PlayerData(Context context) {
		mContext = context.getApplicationContext();
		loadData();
	}

	public int highestCompletedLevel() {
		return mHighestCompletedLevel;
	}

	public int levelStars(int levelNumber) {
		// Level numbers out of range read as zero stars rather than throwing.
		if (levelNumber >= 0 && levelNumber < mLevelStars.length) {
			return mLevelStars[levelNumber];
		} else {
			return 0;
		}
	}

	public void setCompletedLevel(int level, int stars) {
		if (level > mHighestCompletedLevel) mHighestCompletedLevel = level;
		if (level >= 0 && level < mLevelStars.length) {
			// Keeps the best result, so replaying a level with fewer stars never lowers the stored
			// count.
			mLevelStars[level] = Math.max(mLevelStars[level], stars);
		}
		saveData();
	}

	public int reviewRequestImpressionsLeft() {
		return mReviewRequestImpressionsLeft;
	}

	public void consumeReviewRequestImpression() {
		--mReviewRequestImpressionsLeft;
		saveData();
	}

	public void setReviewRequestImpressionsLeft(int impressions) {
		mReviewRequestImpressionsLeft = impressions;
		saveData();
	}

	private SharedPreferences getSp() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	private void saveData() {
		SharedPreferences.Editor spe = getSp().edit();
		spe.putInt(KEY_HIGHEST_COMPLETED_LEVEL, mHighestCompletedLevel);
		spe.putInt(KEY_REVIEW_REQUEST_IMPRESSIONS_LEFT, mReviewRequestImpressionsLeft);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mLevelStars.length; ++i) {
			// Each level's stars become one character offset from the space character, so 3 stars
			// is stored as '#' and 0 as a space; the string has one character per level.
			char c = (char)(mLevelStars[i] + ' ');
			sb.append(c);
		}
		spe.putString(KEY_LEVEL_STARS, sb.toString());
		spe.commit();
	}

	private void loadData() {
		SharedPreferences sp = getSp();
		mHighestCompletedLevel = sp.getInt(KEY_HIGHEST_COMPLETED_LEVEL, -1);
		mReviewRequestImpressionsLeft = sp.getInt(KEY_REVIEW_REQUEST_IMPRESSIONS_LEFT,
				INITIAL_REVIEW_IMPRESSIONS_LEFT);

		String value = sp.getString(KEY_LEVEL_STARS, "");
		for (int i = 0; i < mLevelStars.length; ++i) {
			// Reverses the encoding in saveData; a stored string shorter than the level count,
			// such as the empty default, leaves the remaining levels at zero.
			mLevelStars[i] = i < value.length() ? (value.charAt(i) - ' ') : 0;
		}
	}
}
