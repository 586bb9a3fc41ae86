/*
 * Runs YouTube Data API searches by keyword or by channel id, in the order set at construction,
 * and pages through them. firstPage builds the request and the query text, then getPage sends it
 * for one page token and keeps the next token, so getNextPage only works on an instance that has
 * already searched. Pages sit in a static cache shared by all instances, keyed by query and token,
 * and each page fetched from the API adds 100 to Quota.
 */
package solrelio.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Searches YouTube by keyword or by channel, 50 results a page, in the order given to the
 * constructor. Every page is cached until clearCache runs; an instance keeps its last query so
 * getNextPage can continue it.
 */
public class Search {

	private String apiKey = null;
	private String order = null;
	/**
	 * Built by firstPage and reused by getPage for every page token; null until a search has run.
	 */
	YouTube.Search.List search;
	/**
	 * Holds order, filter and value, for example "date:q=daily minute", and forms the start of
	 * each cache key.
	 */
	private String query = null;
	/**
	 * Null once the last page was read or a request failed.
	 */
	private String nextPageToken = null;
	private boolean skipCacheCheck = false;

	// Cache of pages, keyed by the query and the page token.
	private static Map<String, SearchListResponse> searchCache = new HashMap<String, SearchListResponse>();

	public Search(String order) {
		this.order = order;
		this.apiKey = getKeyFromProperties();
	}

	/**
	 * Set to true to ask the API even when the page is cached.
	 */
	public void setSkipCacheCheck(boolean value) {
		// Even when skipping, the fresh response is stored in the cache, replacing any older page
		// under the same key.
		this.skipCacheCheck = value;
	}

	public static void clearCache() {
		Log.getInstance().write(25, "Search.clearCache: Cleared.");
		searchCache.clear();
	}

	/**
	 * The API key from youtube.properties in the working directory, or null when it cannot be read.
	 */
	public static String getKeyFromProperties() {
		Properties properties = new Properties();
		try {
			// Read from the server's working directory on every call, so each new instance rereads
			// the file.
			InputStream in = new FileInputStream("youtube.properties");
			properties.load(in);
			in.close();
		} catch (IOException ex) {
			Log.getInstance().write(75, "Search.getKeyFromProperties: There was an error reading youtube.properties: " + ex.getMessage());
			return null;
		}
		// Also null when the file has no youtube.apikey entry.
		return properties.getProperty("youtube.apikey");
	}

	public List<SearchResult> searchByKeyword(String keyword) {
		return firstPage("q", keyword);
	}

	public List<SearchResult> searchByChannelId(String channelId) {
		return firstPage("channelId", channelId);
	}

	/**
	 * The next page of the last search, or null at the end of the results.
	 */
	public List<SearchResult> getNextPage() {
		// Null both before any search and after the last page; the test sees 50 results, then 11,
		// then null.
		if (search == null || nextPageToken == null || nextPageToken.isEmpty()) {
			return null;
		}
		return getPage(nextPageToken);
	}

	private List<SearchResult> firstPage(String filter, String value) {
		try {
			YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {
				}
			}).setApplicationName("YouTube for SageTV").build();

			search = youtube.search().list("id,snippet");
			search.setKey(apiKey);
			String accessToken = DeviceAuth.getUsableAccessToken();
			if (accessToken != null) {
				search.setOauthToken(accessToken);
			}
			// filter is the API parameter name, "q" or "channelId", set on the request by name.
			search.set(filter, value);
			search.setOrder(order);
			search.setMaxResults(50L);
			query = order + ":" + filter + "=" + value;
		} catch (IOException e) {
			Log.getInstance().write(75, "Search.firstPage: IOException. " + e.getMessage());
			return new ArrayList<SearchResult>();
		}
		// The first page is asked with a null token.
		return getPage(null);
	}

	private List<SearchResult> getPage(String pageToken) {
		// Example: order "date" and keyword "daily minute" give "date:q=daily minute:null" for the
		// first page, since the null token becomes the text "null".
		String cacheKey = query + ":" + pageToken;
		SearchListResponse searchResponse = skipCacheCheck ? null : searchCache.get(cacheKey);
		if (searchResponse != null) {
			Log.getInstance().write(25, "Search.getPage: Returning results from cache.");
		} else {
			try {
				search.setPageToken(pageToken);
				// Quota is counted before the call, so a request that fails is counted as well.
				Quota.addQuota(100);
				searchResponse = search.execute();
				searchCache.put(cacheKey, searchResponse);
			} catch (GoogleJsonResponseException e) {
				Log.getInstance().write(75, "Search.getPage: JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
			} catch (IOException e) {
				Log.getInstance().write(75, "Search.getPage: IOException. " + e.getCause() + " : " + e.getMessage());
			}
		}
		// Cleared on failure, so getNextPage then returns null instead of reusing an older token.
		nextPageToken = (searchResponse == null) ? null : searchResponse.getNextPageToken();
		// A failure or a response without items gives an empty list, never null.
		if (searchResponse == null || searchResponse.getItems() == null) {
			return new ArrayList<SearchResult>();
		}
		Log.getInstance().write(25, "Search.getPage: Size of items " + searchResponse.getItems().size());
		return searchResponse.getItems();
	}

	public static String getIdKind(SearchResult result) {
		// Each of the three readers returns null when the result or its id is absent, or the
		// result holds no fields.
		if (result == null || result.isEmpty() || result.getId() == null) {
			return null;
		}
		return result.getId().getKind();
	}

	public static String getChannelId(SearchResult result) {
		if (result == null || result.isEmpty() || result.getId() == null) {
			return null;
		}
		return result.getId().getChannelId();
	}

	public static String getVideoId(SearchResult result) {
		if (result == null || result.isEmpty() || result.getId() == null) {
			return null;
		}
		return result.getId().getVideoId();
	}
}
