/*
 * Holds a fixed table of promotional entries, each pairing a drawable with a package and an
 * activity name, and picks one at random. filterLocal narrows the choice to entries whose package
 * names appear in a comma-separated string; pickRandom draws from that subset when it is non-empty
 * and from the whole table otherwise. The subset is static, shared by every caller.
 */
package app.quiz.render;

import com.melmerel.quiz.R;

import java.util.ArrayList;
import java.util.List;

public class PromoAd {
	private int imageResId;
	private String packageName;
	private String activityName;
	private static final PromoAd[] promos = new PromoAd[] {
		new PromoAd(R.drawable.ad_blocks, "com.melmerel.blocks", "com.melmerel.blocks.MainActivity"),
		new PromoAd(R.drawable.ad_bunny, "com.melmerel.bunny", "com.melmerel.bunny.MainActivity"),
		new PromoAd(R.drawable.ad_daylight, "com.melmerel.daylight", "com.melmerel.daylight.MainActivity"),
		new PromoAd(R.drawable.ad_othello, "com.melmerel.othello", "com.melmerel.othello.MainActivity"),
		new PromoAd(R.drawable.ad_ghostmunch, "com.melmerel.ghostmunch", "com.melmerel.ghostmunch.MainActivity"),
		new PromoAd(R.drawable.ad_snooker, "com.melmerel.snooker", "com.melmerel.snooker.MainActivity"),
		new PromoAd(R.drawable.ad_tiltsquish, "com.melmerel.tiltsquish", "com.melmerel.tiltsquish.MainActivity"),
		new PromoAd(R.drawable.ad_twins, "com.melmerel.twins", "com.melmerel.twins.MainActivity"),		
		new PromoAd(R.drawable.ad_word, "com.melmerel.word", "com.melmerel.word.MainActivity"),
		new PromoAd(R.drawable.ad_yahtzee, "com.melmerel.yahtzee", "com.melmerel.yahtzee.MainActivity")
	};
	/**
	 * Starts empty, so pickRandom uses the full table until filterLocal finds a match.
	 */
	private static List localAds = new ArrayList();
	
	private PromoAd(int resId, String pkg, String className) {
		imageResId = resId;
		packageName = pkg;
		activityName = className;
	}

	/**
	 * Null leaves the previous subset unchanged; any other string clears it first. Names must
	 * match exactly with no trimming, so "a, b" yields " b", which matches nothing; a name listed
	 * twice is added twice, doubling its odds.
	 */
	public static void filterLocal(String packagesStr) {
		if (packagesStr != null) {
			Logger.info("AdLocal", "Filtering local ads...");
			localAds.clear();
			String[] local = packagesStr.split(",");
			for (String p : local) {
				for (PromoAd ad : promos) {
					if (p.equals(ad.getPackageName())) {
						localAds.add(ad);
						Logger.info("AdLocal", "Local ad " + ad.getPackageName() + " is available");
						break;
					}
				}
			}
			Logger.info("AdLocal", "There are " + localAds.size() + " local ads available");
		}		
	}
	
	public static PromoAd pickRandom() {
		if (localAds.size() > 0)
			return (PromoAd) localAds.get((int)(Math.random() * localAds.size()));
		return promos[(int)(Math.random() * promos.length)];
	}
	
	public String getActivityName() {
		return activityName;
	}

	public int getImageResId() {
		return imageResId;
	}

	public String getPackageName() {
		return packageName;
	}

}
