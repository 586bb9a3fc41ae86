/*
 * Pages through a playlist's items with the YouTube Data API and caches the gathered list by
 * playlist id, while getKind and getVideoId read the resource id of a fetched item. Each request
 * carries the key from youtube.properties and, when DeviceAuth has a usable token, that OAuth
 * token too. Each page asks for 50 items and adds 5 to Quota before it is sent. The cache is a
 * static map shared by all instances until clearCache empties it.
 */
package solrelio.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the items of a playlist through the YouTube Data API, page by page. Results are cached by
 * playlist id until clearCache runs.
 */
public class PlaylistItems {

	private String apiKey = null;

	// Cache of playlist items, keyed by playlist id.
	private static Map<String, List<PlaylistItem>> playlistItemsMap = new HashMap<String, List<PlaylistItem>>();

	public PlaylistItems() {
		// Read once per instance; null when youtube.properties cannot be read or has no key entry.
		apiKey = Search.getKeyFromProperties();
	}

	public static void clearCache() {
		Log.getInstance().write(25, "PlaylistItems.clearCache: Cleared.");
		playlistItemsMap.clear();
	}

	/**
	 * Every page of the playlist's items until max items are held or the pages run out.
	 */
	public List<PlaylistItem> getAllPlaylistItems(String playlistId, int max) {
		// Null, not an empty list, for a null or empty id.
		if (playlistId == null || playlistId.isEmpty()) {
			return null;
		}
		// A cached list is returned whatever max is asked now, so max only bounds the first fetch
		// of a playlist.
		if (playlistItemsMap.containsKey(playlistId)) {
			Log.getInstance().write(25, "PlaylistItems.getAllPlaylistItems: Returning results from cache.");
			return playlistItemsMap.get(playlistId);
		}
		List<PlaylistItem> items = new ArrayList<PlaylistItem>();
		try {
			// The initializer adds nothing to each request; the key and token set on the request
			// below carry the auth.
			YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {
				}
			}).setApplicationName("YouTube for SageTV").build();

			YouTube.PlaylistItems.List search = youtube.playlistItems().list("snippet,contentDetails");
			search.setKey(apiKey);
			String accessToken = DeviceAuth.getUsableAccessToken();
			if (accessToken != null) {
				search.setOauthToken(accessToken);
			}
			search.setPlaylistId(playlistId);
			search.setMaxResults(50L);
			String pageToken = null;
			// A do-while, so one page is always fetched, even when max is zero or less. The size
			// is checked only after a whole page, so the list can pass max: with max 60 the first
			// page brings 50, the second makes 100, and the loop stops there.
			do {
				search.setPageToken(pageToken);
				Quota.addQuota(5);
				PlaylistItemListResponse searchResponse = search.execute();
				if (searchResponse.getItems() != null) {
					items.addAll(searchResponse.getItems());
				}
				pageToken = searchResponse.getNextPageToken();
			} while (pageToken != null && !pageToken.isEmpty() && items.size() < max);
		} catch (GoogleJsonResponseException e) {
			Log.getInstance().write(75, "PlaylistItems.getAllPlaylistItems: JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
		} catch (IOException e) {
			Log.getInstance().write(75, "PlaylistItems.getAllPlaylistItems: IOException. " + e.getCause() + " : " + e.getMessage());
		}
		Log.getInstance().write(25, "PlaylistItems.getAllPlaylistItems: Size of items " + items.size());
		// An empty result is not cached, so the next call asks the API again; items gathered
		// before a failure are still returned and cached.
		if (!items.isEmpty()) {
			playlistItemsMap.put(playlistId, items);
		}
		return items;
	}

	/**
	 * The kind of the item's resource, youtube#video for a video.
	 */
	public static String getKind(PlaylistItem item) {
		// Null when the item, its snippet or its resource id is absent, or when the item holds no
		// fields at all.
		if (item == null || item.isEmpty() || item.getSnippet() == null || item.getSnippet().getResourceId() == null) {
			return null;
		}
		return item.getSnippet().getResourceId().getKind();
	}

	/**
	 * Same null rules as getKind.
	 */
	public static String getVideoId(PlaylistItem item) {
		if (item == null || item.isEmpty() || item.getSnippet() == null || item.getSnippet().getResourceId() == null) {
			return null;
		}
		return item.getSnippet().getResourceId().getVideoId();
	}
}
