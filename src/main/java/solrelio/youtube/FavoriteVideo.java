package solrelio.youtube;

import sagex.api.Configuration;

/**
 * The favorite videos, kept in the server property youtube_favorite_videos as a comma-separated
 * list of video ids.
 */
public class FavoriteVideo {
	static final String PROPERTY_FAVORITE_VIDEOS = "youtube_favorite_videos";

	/**
	 * The favorite video ids, or null when there are none.
	 */
	public static String[] getAll() {
		String ids = Configuration.GetServerProperty(PROPERTY_FAVORITE_VIDEOS, "").trim();
		// Spaces around commas are dropped, so " a , b " gives "a" and "b".
		return ids.isEmpty() ? null : ids.split("\\s*,\\s*");
	}
}
