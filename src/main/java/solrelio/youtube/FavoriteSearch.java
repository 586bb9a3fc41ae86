package solrelio.youtube;

import java.util.HashMap;
import java.util.Map;

import sagex.api.Configuration;

/**
 * The keyword favorites, kept per type in the server property youtube_favorite_searches_TYPE as
 * name=search text entries separated by ';'.
 */
public class FavoriteSearch {
	static final String PROPERTY_FAVORITE_SEARCHES = "youtube_favorite_searches_";

	/**
	 * Name to search text for the keyword favorites of the type, or null when there are none.
	 */
	public static Map<String, String> getMapForType(String type) {
		String entries = Configuration.GetServerProperty(PROPERTY_FAVORITE_SEARCHES + type, "").trim();
		if (entries.isEmpty()) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String entry : entries.split(";")) {
			int equals = entry.indexOf('=');
			// Entries without '=' or with '=' first are skipped. A later entry with the same name
			// replaces the earlier one, and text with no valid entry gives an empty map, not null.
			if (equals > 0) {
				map.put(entry.substring(0, equals).trim(), entry.substring(equals + 1).trim());
			}
		}
		return map;
	}
}
