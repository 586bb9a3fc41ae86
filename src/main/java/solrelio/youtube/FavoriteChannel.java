package solrelio.youtube;

import java.util.Arrays;

import sagex.api.Configuration;

/**
 * The favorite channels, kept in the server property youtube_favorite_channels as a
 * comma-separated list of channel ids.
 */
public class FavoriteChannel {
	static final String PROPERTY_FAVORITE_CHANNELS = "youtube_favorite_channels";

	/**
	 * The favorite channel ids, or null when there are none.
	 */
	public static String[] getAll() {
		String ids = Configuration.GetServerProperty(PROPERTY_FAVORITE_CHANNELS, "").trim();
		// Spaces around commas are dropped, so " a , b " gives "a" and "b".
		return ids.isEmpty() ? null : ids.split("\\s*,\\s*");
	}

	public static boolean isFavorite(String channelId) {
		String[] ids = getAll();
		return ids != null && Arrays.asList(ids).contains(channelId);
	}
}
