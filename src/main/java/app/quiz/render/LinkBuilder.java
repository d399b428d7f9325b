/*
 * Builds Uris from the given context's string resources, filling format-string resources with a
 * package name, the market name, a fixed server address, the game key, a player id or a list
 * number.
 */
package app.quiz.render;

import android.content.Context;
import android.net.Uri;

import com.melmerel.quiz.App;
import com.melmerel.quiz.R;

/**
 * This encapsulates building Uri links based on a Context for resource strings.
 */
public class LinkBuilder {
	
	private final Context context;
	
	public LinkBuilder(Context context) {
		this.context = context;
	}
	
	public Uri getHomepageUri() {
		String uriString = context.getString(R.string.homepage_uri);
		return Uri.parse(uriString);
	}
	
	public Uri getMarketAppUri(String packageName) {
		// packageName is the only format argument here.
		String uriString = context.getString(R.string.market_app_uri_mf, packageName);
		return uriString == null? null: Uri.parse(uriString);
	}

	public Uri getDefaultMarketAppUri(String packageName) {
		// The package name and App.marketName fill the format's first and second arguments.
		String uriString = context.getString(R.string.market_default_app_uri_mf,
				packageName, App.marketName);
		return uriString == null? null: Uri.parse(uriString);
	}

	public Uri getMarketMoreUri() {
		String uriString = context.getString(R.string.market_more_uri);
		return uriString == null? null: Uri.parse(uriString);
	}

	public Uri getWebpageUri() {
		String uriString = context.getString(R.string.webpage_uri);
		return Uri.parse(uriString);
	}
	
	public Uri getRankingUri(long playerId) {
		// The server address, game key and player id fill the format's three arguments, with the
		// id as its decimal string.
		String uriString = context.getString(R.string.ranking_uri_mf,
				"https://hiscores.example/",
				"quiz_a",
				String.valueOf(playerId));
		return Uri.parse(uriString);
	}
	
	/**
	 * Like the ranking link, with the value list as a fourth argument.
	 */
	public Uri getHiscoreUri(long playerId, int list) {
		String uriString = context.getString(R.string.hiscore_uri_mf, 
				"https://hiscores.example/",
				"quiz_a",
				String.valueOf(playerId),
				String.valueOf(list));
		return Uri.parse(uriString);
	}
}
