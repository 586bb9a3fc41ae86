package solrelio.youtube;

import com.google.api.services.youtube.model.GuideCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache of YouTube guide categories, emptied with the other caches by Util.clearAllCache.
 */
public class GuideCategories {

	/**
	 * This is static, so every caller shares one cache, and clearCache empties it in place.
	 */
	private static List<GuideCategory> guideCategoryCache = new ArrayList<GuideCategory>();

	public static void clearCache() {
		Log.getInstance().write(25, "GuideCategories.clearCache: Cleared.");
		guideCategoryCache.clear();
	}
}
