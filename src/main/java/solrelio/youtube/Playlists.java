/*
 * Looks up playlists by a comma-separated id string through the YouTube Data API, splitting the
 * ids into requests of at most 50 and joining the answers in order. The joined list is cached
 * under the exact string given, in a static map shared by all instances until clearCache. Each
 * request adds 5 to Quota and carries the key from youtube.properties plus the DeviceAuth OAuth
 * token when one is usable.
 */
package solrelio.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches playlists by id through the YouTube Data API. Results are cached by the id string until
 * clearCache runs.
 */
public class Playlists {

	private String apiKey = null;

	// Cache of playlists, keyed by the comma-separated id string.
	private static Map<String, List<Playlist>> searchByIdMap = new HashMap<String, List<Playlist>>();

	public Playlists() {
		apiKey = Search.getKeyFromProperties();
	}

	public static void clearCache() {
		Log.getInstance().write(25, "Playlists.clearCache: Cleared.");
		searchByIdMap.clear();
	}

	/**
	 * Playlists for a comma-separated list of ids, asking at most 50 ids a request.
	 */
	public List<Playlist> getAllPlaylistsForId(String ids) {
		// Null, not an empty list, for null or empty input.
		if (ids == null || ids.isEmpty()) {
			return null;
		}
		// The key is the string exactly as given, so the same ids in another order or with spaces
		// are fetched again.
		if (searchByIdMap.containsKey(ids)) {
			Log.getInstance().write(25, "Playlists.getAllPlaylistsForId: Returning results from cache.");
			return searchByIdMap.get(ids);
		}
		String[] parts = ids.split(",");
		List<Playlist> playlistList = new ArrayList<Playlist>();
		// Example: 120 ids make groups starting at 0, 50 and 100 with sizes 50, 50 and 20, so
		// three requests and 15 quota in all.
		for (int first = 0; first < parts.length; first += 50) {
			String[] group = new String[Math.min(50, parts.length - first)];
			System.arraycopy(parts, first, group, 0, group.length);
			playlistList.addAll(getPlaylistsForId(Util.arrayToString(group)));
		}
		// Nothing is cached when every request failed or found nothing, so a later call tries
		// again.
		if (!playlistList.isEmpty()) {
			searchByIdMap.put(ids, playlistList);
		}
		return playlistList;
	}

	private List<Playlist> getPlaylistsForId(String ids) {
		try {
			YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {
				}
			}).setApplicationName("YouTube for SageTV").build();

			YouTube.Playlists.List search = youtube.playlists().list("snippet,contentDetails");
			search.setKey(apiKey);
			String accessToken = DeviceAuth.getUsableAccessToken();
			if (accessToken != null) {
				search.setOauthToken(accessToken);
			}
			// The group rejoined by Util.arrayToString goes out as one id parameter.
			search.setId(ids);
			search.setMaxResults(50L);
			Quota.addQuota(5);
			PlaylistListResponse searchResponse = search.execute();
			if (searchResponse.getItems() != null) {
				Log.getInstance().write(25, "Playlists.getPlaylistsForId: Size of items " + searchResponse.getItems().size());
				return searchResponse.getItems();
			}
		} catch (GoogleJsonResponseException e) {
			Log.getInstance().write(75, "Playlists.getPlaylistsForId: JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
		} catch (IOException e) {
			Log.getInstance().write(75, "Playlists.getPlaylistsForId: IOException. " + e.getCause() + " : " + e.getMessage());
		}
		// A failed request or a response without items yields an empty list, so the addAll above
		// never receives null.
		return new ArrayList<Playlist>();
	}
}
