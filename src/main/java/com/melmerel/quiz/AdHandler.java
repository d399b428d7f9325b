package com.melmerel.quiz;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.EnumMap;

import app.quiz.render.Logger;
import app.quiz.render.PromoAd;

/**
 * Shows a house promotion tile (a PromoAd) in the current layout's ad container while ads are
 * enabled for that layout and set visible. A tap opens the promoted app, or its market page.
 */
public class AdHandler {

	/**
	 * The kinds of ad there are: only the house promotions. A priority of 0 switches a kind off;
	 * each kind starts at DEFAULT_PRIORITY.
	 */
	public enum AdType {
		HOUSE
	}

	public static final int DEFAULT_PRIORITY = 1;

	private final MainActivity activity;
	private final EnumMap<AdType, Integer> priorities = new EnumMap<AdType, Integer>(AdType.class);
	private String appsAvailable;
	private ViewGroup container;
	private ImageView tile;
	private boolean adsEnabled;
	private boolean visible = true;
	private boolean destroyed;

	public AdHandler(MainActivity activity) {
		this.activity = activity;
	}

	public void setPriority(AdType type, int priority) {
		priorities.put(type, priority);
		refresh();
	}

	public int getPriority(AdType type) {
		Integer p = priorities.get(type);
		return p == null ? DEFAULT_PRIORITY : p;
	}

	/**
	 * Reads "NAME:priority" pairs separated by commas, e.g. "HOUSE:2". Unknown names, negative
	 * numbers and malformed pairs are skipped.
	 */
	public void parsePriorities(String adTypePri) {
		for (String pair : adTypePri.split(",")) {
			String[] parts = pair.split(":");
			if (parts.length != 2)
				continue;
			try {
				AdType type = AdType.valueOf(parts[0].trim());
				int priority = Integer.parseInt(parts[1].trim());
				if (priority >= 0)
					setPriority(type, priority);
			} catch (IllegalArgumentException ex) {
				// includes NumberFormatException
				Logger.debug("AdHandler", "Ignored ad priority " + pair);
			}
		}
	}

	/**
	 * The server's list of the apps a house ad may promote; it selects the PromoAd tiles.
	 */
	public void setAppsAvailable(String appsAvailable) {
		this.appsAvailable = appsAvailable;
		PromoAd.filterLocal(appsAvailable);
	}

	public String getAppsAvailable() {
		return appsAvailable;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		refresh();
	}

	/** Removes the tile shown in the current container. */
	public void clear() {
		if (tile != null) {
			ViewGroup parent = (ViewGroup) tile.getParent();
			if (parent != null)
				parent.removeView(tile);
			tile = null;
		}
	}

	/** The current layout's ad container, or null when the layout has none. */
	public void attachAdContainer(ViewGroup container) {
		clear();
		this.container = container;
		refresh();
	}

	public void setAdsEnabled(boolean enabled) {
		this.adsEnabled = enabled;
		refresh();
	}

	public void destroy() {
		clear();
		container = null;
		destroyed = true;
	}

	private void refresh() {
		boolean show = !destroyed && container != null && adsEnabled && visible
				&& getPriority(AdType.HOUSE) > 0;
		if (!show) {
			clear();
		} else if (tile == null) {
			final PromoAd ad = PromoAd.pickRandom();
			tile = new ImageView(activity);
			tile.setImageResource(ad.getImageResId());
			tile.setAdjustViewBounds(true);
			tile.setContentDescription(ad.getPackageName());
			tile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.openApp(ad.getPackageName(), ad.getActivityName());
				}
			});
			container.addView(tile);
		}
	}
}
