/*
 * Fetches the YouTube video categories for the US region through the YouTube Data API and keeps
 * the last fetched list in a static cache shared by every instance. Later calls return that cache
 * without a network request unless skipCacheCheck is set. getVideoCategories builds a client,
 * attaches the API key and an access token when one exists, adds 3 to Quota, runs the request and
 * copies the response metadata into instance fields. The static accessors each read one field of a
 * single VideoCategory and return null or false for a null or empty category.
 */
package solrelio.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoCategories {
	private String apiKey;
	private String kind;
	private String etag;
	private String id;
	private String nextPageToken;
	private String prevPageToken;
	private int totalResults;
	private int resultsPerPage;
	private boolean skipCacheCheck;
		
	/**
	 * Static, so shared by all instances. A size of zero counts as "not cached", so an empty
	 * response is fetched again on the next call.
	 */
	private static List<VideoCategory> videoCategoryCache = new ArrayList<VideoCategory>();
	private List<VideoCategory> videoCategoriesResultList;
	
	public VideoCategories() {
		this.kind = null;
		this.etag = null;
		this.id = null;
		this.nextPageToken = null;
		this.prevPageToken = null;
		this.totalResults = 0;
		this.resultsPerPage = 0;
		this.skipCacheCheck = false;
		this.videoCategoriesResultList = null;
		// The key is read once here, so a later change to the properties only affects new
		// instances.
		this.apiKey = Search.getKeyFromProperties();
	}

	public static void clearCache() {
		Log.getInstance().write(25, "VideoCategories.clearCache: Cleared.");
		// Assigns a new list instead of clearing the old one, so lists already returned to callers
		// keep their contents.
		videoCategoryCache = new ArrayList<VideoCategory>();
	}

	public void setSkipCacheCheck(boolean value) {
		this.skipCacheCheck = value;
	}

	public boolean getSkipCacheCheck() {
		return this.skipCacheCheck;
	}

	public List<VideoCategory> getVideoCategories() {
		// A cache hit returns the cached list object itself, so a caller that modifies it changes
		// what later callers get.
		if (skipCacheCheck == false && videoCategoryCache.size() > 0) {
			Log.getInstance().write(25, "VideoCategories.getVideoCategories: Returning results from cache.");
			return videoCategoryCache;
		}
		
		try {
			// The initializer adds nothing to each request; the key and token set below carry the
			// credentials.
			YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {
				}
			}).setApplicationName("YouTube for SageTV").build();
			
			YouTube.VideoCategories.List search = youtube.videoCategories().list("snippet");
			
			search.setKey(this.apiKey);
			String accessToken = DeviceAuth.getUsableAccessToken();
			// Without a usable token the request runs with the API key alone.
			if (accessToken != null) {
				search.setOauthToken(accessToken);
			}
			search.setPart("snippet");
			search.setRegionCode("US");
			
			// Quota is counted before execute, so a request that then fails is still counted.
			Quota.addQuota(3);
			VideoCategoryListResponse searchResponse = search.execute();
			
			this.kind = searchResponse.getKind();
			this.etag = searchResponse.getEtag();
			this.nextPageToken = searchResponse.getNextPageToken();
			this.prevPageToken = searchResponse.getPrevPageToken();
			this.videoCategoriesResultList = searchResponse.getItems();
			
			Log.getInstance().write(25,"GuideCategories.getVideoCategories: kind:" + this.kind + " etag:" + this.etag 
					+ " nextPageToken:" + this.nextPageToken + " prevPageToken:" + this.prevPageToken 
					+ " totalResults:" + this.totalResults + " resultsPerPage:" + this.resultsPerPage);
		} catch (GoogleJsonResponseException e) {
			Log.getInstance().write(75, "GuideCategories.getVideoCategories: JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
		} catch (IOException e) {
			Log.getInstance().write(75, "GuideCategories.getVideoCategories: IOException. " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {
			// Any other failure is printed and swallowed, and control falls through to the null
			// check below.
			t.printStackTrace();
		}
		
		// The field is only assigned on success. A failure on a fresh instance leaves it null and
		// returns a new empty list without touching the cache. A failure after an earlier success
		// on the same instance returns the earlier result.
		if (this.videoCategoriesResultList == null) {
			return new ArrayList<VideoCategory>();
		}
		
		Log.getInstance().write(25, "GuideCategories.getVideoCategories: Size of items " + this.videoCategoriesResultList.size());
		videoCategoryCache = this.videoCategoriesResultList;
		return this.videoCategoriesResultList;
	}

	public static String getKind(VideoCategory cat) {
		// VideoCategory is a map-backed JSON model, so isEmpty is true when no fields were set.
		if (cat == null || cat.isEmpty()) {
			return null;
		}
		return cat.getKind();
	}

	public static String getEtag(VideoCategory cat) {
		if (cat == null || cat.isEmpty()) {
			return null;
		}
		return cat.getEtag();
	}

	public static String getId(VideoCategory cat) {
		if (cat == null || cat.isEmpty()) {
			return null;
		}
		return cat.getId();
	}

	public static String getChannelId(VideoCategory cat) {
		if (cat == null || cat.isEmpty()) {
			return null;
		}
		return cat.getSnippet().getChannelId();
	}

	public static String getTitle(VideoCategory cat) {
		if (cat == null || cat.isEmpty()) {
			return null;
		}
		return cat.getSnippet().getTitle();
	}

	public static boolean getAssignable(VideoCategory cat) {
		if (cat == null || cat.isEmpty()) {
			return false;
		}
		return cat.getSnippet().getAssignable();
	}

}
