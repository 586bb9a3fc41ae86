/*
 * Fetches YouTube activity listings through the YouTube Data API, either for one channel or for
 * the user's home feed, and reads single fields out of the returned Activity objects. A first-page
 * call (getActivitiesForChannel or getActivitiesForUser) builds the request, executes it and keeps
 * it in the search field together with the next-page token. getNextPage then reuses that same
 * request with the stored token, so it only works after a first-page call on the same instance.
 * The getAll variants loop over getNextPage and append each page to the list from the first page,
 * and getAllActivitiesForVideo and getRecommendedVideos filter those merged lists. The static
 * getters walk the snippet or content details of one activity and return null for a null or empty
 * activity.
 */
package solrelio.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Activity;
import com.google.api.services.youtube.model.ActivityListResponse;
import com.google.api.services.youtube.model.Video;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import sagex.api.Utility;

/**
 * Holds the state of one listing at a time: a channel listing and a user listing run on the same
 * instance overwrite each other's stored request and page token, so paging follows whichever
 * first-page call ran last.
 */
public class Activities {
	/**
	 * Items of the last page fetched; each page call replaces it, and it is never null once such a
	 * call has finished.
	 */
	private List<Activity> activitiesResultList = null;
	/**
	 * Developer key read once at construction and sent with every request, whether or not an OAuth
	 * token is also attached.
	 */
	private String apiKey = null;
	/**
	 * Request of the latest first-page call. getNextPage only sets a page token on it and executes
	 * it again, so later pages keep that call's channel id or home flag. It stays null until a
	 * first-page call reaches its assignment.
	 */
	YouTube.Activities.List search;
	
	
	/**
	 * Response metadata kept for the debug log. getNextPage updates only the two page tokens, and
	 * totalResults and resultsPerPage are set only by getActivitiesForUser.
	 */
	private String kind = null;
	private String etag = null;
	/**
	 * A null or empty token means there is no further page; every paging loop tests for both.
	 */
	private String nextPageToken = null;
	private String prevPageToken = null;
	private int totalResults = 0;
	private int resultsPerPage = 0;
	
	public Activities() {
		apiKey = Search.getKeyFromProperties();
	}
	
	
	/**
	 * Fetches the first page, up to 50 activities, of one channel. It never returns null: on an
	 * API error, an I/O error or any other throwable the failure is logged or printed and an empty
	 * list comes back, so a caller cannot tell a failure from a channel without activities.
	 */
	public List<Activity> getActivitiesForChannel(String channelId) {
		// Cleared so that a failed request returns nothing of an earlier listing.
		nextPageToken = null;
		activitiesResultList = null;
		try {

			// This object is used to make YouTube Data API requests. The last
			// argument is required, but since we don't need anything
			// initialized when the HttpRequest is initialized, we override
			// the interface and provide a no-op function.
			YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {
				}
			}).setApplicationName("YouTube for SageTV").build();

			// Define the API request for retrieving activities.
			search = youtube.activities().list("snippet,contentDetails");

			// Set the developer key for non-authenticated requests.
			search.setKey(apiKey);

			// With a usable OAuth token the request is also made as that user; without one it goes
			// out with the developer key alone.
			String accessToken = DeviceAuth.getUsableAccessToken();
			if (accessToken != null) {
				search.setOauthToken(accessToken);
			}

			search.setPart("snippet,contentDetails");

			// Only activities of the given channel.
			search.setChannelId(channelId);
			// Fifty items per page; anything beyond the first page needs getNextPage.
			search.setMaxResults(50L);
			// Quota is counted before execute, so a request that fails is still counted, 5 units
			// per page.
			Quota.addQuota(5);
			
			// Call the API.
			ActivityListResponse searchResponse = search.execute();
			
			kind = searchResponse.getKind();
			etag = searchResponse.getEtag();
			nextPageToken = searchResponse.getNextPageToken();
			prevPageToken = searchResponse.getPrevPageToken();
			// The response's items list is kept as is; the getAll methods append later pages to
			// this same list object.
			activitiesResultList = searchResponse.getItems();
			Log.getInstance().write(25, "Activities.getActivitiesForChannel: kind:" + kind + " etag:" + etag + 
					" nextPageToken:" + nextPageToken + " prevPageToken:" + prevPageToken + " totalResults:" + totalResults + " resultsPerPage:" + resultsPerPage);

		} catch (GoogleJsonResponseException e) {
			Log.getInstance().write(75, "Activities.getActivitiesForChannel: JSON error. " +
					e.getStatusCode() + " : " +
					(e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
			
		} catch (IOException e) {
			Log.getInstance().write(75, "Activities.getActivitiesForChannel: IOException. " +
					e.getCause() + " : " +
					e.getMessage());
			
		} catch (Throwable t) {
			// Any other throwable, such as a runtime exception, is printed rather than logged, and
			// the method still returns normally.
			t.printStackTrace();
		}
		
		// Also covers a response without items, so the caller gets an empty list rather than null.
		if (activitiesResultList == null) {
			activitiesResultList = new ArrayList<Activity>();
		}
		Log.getInstance().write(25, "Activities.getActivitiesForChannel: Size of items " + activitiesResultList.size());
		return activitiesResultList;
	}
	
	
	/**
	 * Follows page tokens until none is left, appending each page to the first page's list. The
	 * loop ends even when a page fails, because getNextPage clears the token before it executes,
	 * and an empty first page returns at once without paging.
	 */
	public List<Activity> getAllActivitiesForChannel(String channelId) {
		List<Activity> resultList = getActivitiesForChannel(channelId);
		if (resultList == null || resultList.isEmpty()) return resultList;
		
		while (nextPageToken != null && !nextPageToken.isEmpty()) {
			List<Activity> nextList = getNextPage();
			if (nextList != null) resultList.addAll(nextList);
		}
		
		return resultList;
	}
	
	/**
	 * Same as the unbounded form but stops asking once the list holds max or more items. The test
	 * runs only between pages, so the result can exceed max by up to one page: with max 60 and
	 * full pages, the list holds 50, then 100, and the loop stops at 100.
	 */
	public List<Activity> getAllActivitiesForChannel(String channelId, int max) {
		List<Activity> resultList = getActivitiesForChannel(channelId);
		if (resultList == null || resultList.isEmpty()) return resultList;
		
		while (nextPageToken != null && !nextPageToken.isEmpty() && resultList.size() < max) {
			List<Activity> nextList = getNextPage();
			if (nextList != null) resultList.addAll(nextList);
		}
		
		return resultList;
	}
	
	/**
	 * Collects the activities of one channel that point at one video. Only the activities fetched
	 * by getAllActivitiesForChannel(channelId, max) are scanned, so older ones past that bound are
	 * never seen. Returns null when that list is empty, and otherwise a list that may be empty.
	 */
	public List<Activity> getAllActivitiesForVideo(String channelId, String videoId, int max) {
		List<Activity> channelActivities = this.getAllActivitiesForChannel(channelId, max);
		if (channelActivities == null || channelActivities.isEmpty()) return null;
		
		
		List<Activity> videoActivities = new ArrayList<Activity>();
		// The branches are tried in order, and the first substring of the activity type that matches
		// decides which content detail is read. Only resource kinds containing "youtube#video" are
		// compared, and video ids are matched ignoring case.
		for (Activity act : channelActivities) {
			String type = getType(act);
			// Upload details have no resource kind, so only the video id is compared.
			if (type.contains("upload")) {
				if (getUploadVideoId(act).equalsIgnoreCase(videoId))
					videoActivities.add(act);
			} else if (type.contains("like")) {
				if (getLikeKind(act).contains("youtube#video") && getLikeVideoId(act).equalsIgnoreCase(videoId))
					videoActivities.add(act);
			} else if (type.contains("favorite")) {
				if (getFavoriteKind(act).contains("youtube#video") && getFavoriteVideoId(act).equalsIgnoreCase(videoId))
					videoActivities.add(act);
			} else if (type.contains("comment")) {
				if (getCommentKind(act).contains("youtube#video") && getCommentVideoId(act).equalsIgnoreCase(videoId))
					videoActivities.add(act);
			} else if (type.contains("playlistItem")) {
				if (getPlaylistItemKind(act).contains("youtube#video") && getPlaylistItemVideoId(act).equalsIgnoreCase(videoId))
					videoActivities.add(act);
			} else if (type.contains("recommendation")) {
				if (getRecommendationKind(act).contains("youtube#video") && getRecommendationVideoId(act).equalsIgnoreCase(videoId))
					videoActivities.add(act);
			} else if (type.contains("bulletin")) {
				if (getBulletinKind(act).contains("youtube#video") && getBulletinVideoId(act).equalsIgnoreCase(videoId))
					videoActivities.add(act);
			} else if (type.contains("social")) {
				if (getSocialKind(act).contains("youtube#video") && getSocialVideoId(act).equalsIgnoreCase(videoId))
					videoActivities.add(act);
			}
		}
		
		return videoActivities;
	}
	
	/**
	 * Same request as getActivitiesForChannel, but for the user's home feed instead of one
	 * channel; it also records the page-info totals for the log. A failure again yields an empty
	 * list, never null.
	 */
	public List<Activity> getActivitiesForUser() {
		// Cleared so that a failed request returns nothing of an earlier listing.
		nextPageToken = null;
		activitiesResultList = null;
		try {

			// This object is used to make YouTube Data API requests. The last
			// argument is required, but since we don't need anything
			// initialized when the HttpRequest is initialized, we override
			// the interface and provide a no-op function.
			YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {
				}
			}).setApplicationName("YouTube for SageTV").build();

			// Define the API request for retrieving activities.
			search = youtube.activities().list("snippet,contentDetails");

			// Set the developer key for non-authenticated requests.
			search.setKey(apiKey);

			String accessToken = DeviceAuth.getUsableAccessToken();
			if (accessToken != null) {
				search.setOauthToken(accessToken);
			}

			search.setPart("snippet,contentDetails");

			// Activities from the user's home feed.
			search.setHome(true);
			search.setMaxResults(50L);
			Quota.addQuota(5);
			
			// Call the API.
			ActivityListResponse searchResponse = search.execute();
			
			kind = searchResponse.getKind();
			etag = searchResponse.getEtag();
			nextPageToken = searchResponse.getNextPageToken();
			prevPageToken = searchResponse.getPrevPageToken();
			totalResults = searchResponse.getPageInfo().getTotalResults();
			resultsPerPage = searchResponse.getPageInfo().getResultsPerPage();
			activitiesResultList = searchResponse.getItems();
			Log.getInstance().write(25, "Activities.getActivitiesForUser: kind:" + kind + " etag:" + etag + 
					" nextPageToken:" + nextPageToken + " prevPageToken:" + prevPageToken + " totalResults:" + totalResults + " resultsPerPage:" + resultsPerPage);

		} catch (GoogleJsonResponseException e) {
			Log.getInstance().write(75, "Activities.getActivitiesForUser: JSON error. " +
					e.getStatusCode() + " : " +
					(e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
			
		} catch (IOException e) {
			Log.getInstance().write(75, "Activities.getActivitiesForUser: IOException. " +
					e.getCause() + " : " +
					e.getMessage());
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		if (activitiesResultList == null) {
			activitiesResultList = new ArrayList<Activity>();
		}
		Log.getInstance().write(25, "Activities.getActivitiesForUser: Size of items " + activitiesResultList.size());
		return activitiesResultList;
	}
	
	/**
	 * Unbounded paging over the home feed, ending under the same rules as
	 * getAllActivitiesForChannel.
	 */
	public List<Activity> getAllActivitiesForUser() {
		List<Activity> resultList = getActivitiesForUser();
		if (resultList == null || resultList.isEmpty()) return resultList;
		
		while (nextPageToken != null && !nextPageToken.isEmpty()) {
			List<Activity> nextList = getNextPage();
			if (nextList != null) resultList.addAll(nextList);
		}
		
		return resultList;
	}
	
	/**
	 * Bounded like the channel form, so the result can exceed max by up to one page of 50.
	 */
	public List<Activity> getAllActivitiesForUser(int max) {
		List<Activity> resultList = getActivitiesForUser();
		if (resultList == null || resultList.isEmpty()) return resultList;
		
		while (nextPageToken != null && !nextPageToken.isEmpty() && resultList.size() < max) {
			List<Activity> nextList = getNextPage();
			if (nextList != null) resultList.addAll(nextList);
		}
		
		return resultList;
	}
	
	/**
	 * Returns the videos recommended in the user's home feed, looked up with one call to
	 * Videos.getAllVideosForId over all their ids. Null comes back when the feed is empty or could
	 * not be read.
	 */
	public List<Video> getRecommendedVideos() {
		List<Activity> allActivities = getAllActivitiesForUser();
		List<Video> recommendedVideos = null;
		if (allActivities != null && !allActivities.isEmpty()) {
			String videoIds = null;
			for (Activity act : allActivities) {
				// Unlike the substring tests in getAllActivitiesForVideo, the type must equal
				// "recommendation" exactly, and the resource kind is not checked.
				if (getType(act).equals("recommendation")) {
					// Builds a comma-separated id list: ids a, b and c give "a,b,c". If no
					// activity matches, videoIds stays null and is passed on as null.
					videoIds = videoIds == null ? getRecommendationVideoId(act) : videoIds + "," + getRecommendationVideoId(act);
				}
			}
			
			recommendedVideos = new Videos().getAllVideosForId(videoIds);
		}
		
		return recommendedVideos;
	}
	
	/**
	 * Fetches the page after the one last fetched, reusing the stored request and so its channel
	 * or home-feed filter. Returns null when there is no next page and an empty list when the
	 * request fails. It needs a prior first-page call, since search is only set there.
	 */
	public List<Activity> getNextPage() {
		if (nextPageToken != null && !nextPageToken.isEmpty()) {
			search.setPageToken(nextPageToken);
			// Cleared so that a failed request ends paging instead of repeating it.
			nextPageToken = null;
			activitiesResultList = null;
			try {
				Quota.addQuota(5);
				ActivityListResponse searchResponse = search.execute();
				// Items and tokens replace those of the previous page, while kind and etag keep
				// the values of the first page.
				activitiesResultList = searchResponse.getItems();
				nextPageToken = searchResponse.getNextPageToken();
				prevPageToken = searchResponse.getPrevPageToken();
				
			} catch (GoogleJsonResponseException e) {
				Log.getInstance().write(75, "Activities.getNextPage: JSON error. " +
						e.getStatusCode() + " : " +
						(e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
				
			} catch (IOException e) {
				Log.getInstance().write(75, "Activities.getNextPage: IOException. " +
						e.getCause() + " : " +
						e.getMessage());
				
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			if (activitiesResultList == null) {
				activitiesResultList = new ArrayList<Activity>();
			}
			Log.getInstance().write(25, "Activities.getNextPage: Size of items " + activitiesResultList.size());
			return activitiesResultList;
		} else {
			return null;
		}
	}
	
	
	
	
	/**
	 * Each static getter below returns null for a null or empty activity; past that check it
	 * follows the nested objects without further null tests.
	 */
	public static String getKind(Activity act) {
		if (act == null || act.isEmpty()) return null; 
		return act.getKind();
	}
	
	public static String getEtag(Activity act) {
		if (act == null || act.isEmpty()) return null; 
		return act.getEtag();
	}
	
	public static String getId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getId();
	}
	
	public static String getPublishedAt(Activity act) {
		if (act == null || act.isEmpty()) return null;
		// Reparses the RFC 3339 text of the API timestamp with Joda-Time to get epoch
		// milliseconds, which Utility.PrintDateShort formats.
		DateTime jodaTime = new DateTime(act.getSnippet().getPublishedAt().toString());
		long millis = jodaTime.getMillis();
		return Utility.PrintDateShort(millis);
	}
	
	public static String getPublishedAtAsISO8601(Activity act) {
		if (act == null || act.isEmpty()) return null;
		// Returns the timestamp text as the API client renders it, without conversion.
		return act.getSnippet().getPublishedAt().toString();
	}
	
	public static String getChannelId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getSnippet().getChannelId();
	}
	
	public static String getTitle(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getSnippet().getTitle();
	}
	
	public static String getDescription(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getSnippet().getDescription();
	}
	
	public static String getThumbnailUrl(Activity act) {
		if (act == null || act.isEmpty()) return null;
		// Default-size thumbnail; it is also what getMaxresThumbnailUrl falls back to.
		return act.getSnippet().getThumbnails().getDefault().getUrl();
	}
	
	public static String getHighThumbnailUrl(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getSnippet().getThumbnails().getHigh().getUrl();
	}
	
	/**
	 * Any exception while reading the maxres thumbnail, not only a missing one, leads to the
	 * default URL.
	 */
	public static String getMaxresThumbnailUrl(Activity act) {
		if (act == null || act.isEmpty()) return null;
		try {
			return act.getSnippet().getThumbnails().getMaxres().getUrl();
		} catch (Exception e) {
			//maxres is null if there is no hi-res source. We then return the default.
			return getThumbnailUrl(act);
		}
	}
	
	/**
	 * Unlike getMaxresThumbnailUrl, the medium, standard and high getters have no fallback, so a
	 * missing size reaches the caller as an exception.
	 */
	public static String getMediumThumbnailUrl(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getSnippet().getThumbnails().getMedium().getUrl();
	}
	
	public static String getStandardThumbnailUrl(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getSnippet().getThumbnails().getStandard().getUrl();
	}
	
	public static String getChannelTitle(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getSnippet().getChannelTitle();
	}
	
	/**
	 * This type string chooses the branch in getAllActivitiesForVideo and is the filter in
	 * getRecommendedVideos.
	 */
	public static String getType(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getSnippet().getType();
	}
	
	public static String getGroupId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getSnippet().getGroupId();
	}
	
	/**
	 * Each content-detail getter reads the detail object matching one activity type; if that
	 * object is not set, the chained call throws a NullPointerException rather than returning
	 * null.
	 */
	public static String getUploadVideoId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getUpload().getVideoId();
	}
	
	public static String getLikeKind(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getLike().getResourceId().getKind();
	}
	
	public static String getLikeVideoId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getLike().getResourceId().getVideoId();
	}
	
	public static String getFavoriteKind(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getFavorite().getResourceId().getKind();
	}
	
	public static String getFavoriteVideoId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getFavorite().getResourceId().getVideoId();
	}
	
	public static String getCommentKind(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getComment().getResourceId().getKind();
	}
	
	public static String getCommentVideoId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getComment().getResourceId().getVideoId();
	}
	
	public static String getCommentChannelId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getComment().getResourceId().getChannelId();
	}
	
	/**
	 * Subscription activities are read only for kind and channel id, with no video id getter.
	 */
	public static String getSubscriptionKind(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getSubscription().getResourceId().getKind();
	}
	
	public static String getSubscriptionChannelId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getSubscription().getResourceId().getChannelId();
	}
	
	public static String getPlaylistItemKind(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getPlaylistItem().getResourceId().getKind();
	}
	
	public static String getPlaylistItemVideoId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getPlaylistItem().getResourceId().getVideoId();
	}
	
	/**
	 * Playlist id and playlist item id come from the playlistItem detail itself, not from its
	 * resource id.
	 */
	public static String getPlaylistItemPlaylistId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getPlaylistItem().getPlaylistId();
	}
	
	public static String getPlaylistItemPlaylistItemId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getPlaylistItem().getPlaylistItemId();
	}
	
	public static String getRecommendationKind(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getRecommendation().getResourceId().getKind();
	}
	
	public static String getRecommendationVideoId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getRecommendation().getResourceId().getVideoId();
	}
	
	public static String getRecommendationChannelId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getRecommendation().getResourceId().getChannelId();
	}
	
	public static String getRecommendationReason(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getRecommendation().getReason();
	}
	
	/**
	 * The seed resource is a second resource id inside the recommendation, read field by field
	 * like the main one.
	 */
	public static String getRecommendationSeedResourceKind(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getRecommendation().getSeedResourceId().getKind();
	}
	
	public static String getRecommendationSeedResourceVideoId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getRecommendation().getSeedResourceId().getVideoId();
	}
	
	public static String getRecommendationSeedResourceChannelId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getRecommendation().getSeedResourceId().getChannelId();
	}
	
	public static String getRecommendationSeedResourcePlaylistId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getRecommendation().getSeedResourceId().getPlaylistId();
	}
	
	public static String getBulletinKind(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getBulletin().getResourceId().getKind();
	}
	
	public static String getBulletinVideoId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getBulletin().getResourceId().getVideoId();
	}
	
	public static String getBulletinChannelId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getBulletin().getResourceId().getChannelId();
	}
	
	public static String getBulletinPlaylistId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getBulletin().getResourceId().getPlaylistId();
	}
	
	/**
	 * Reads the type of the social detail, which is separate from the snippet type returned by
	 * getType.
	 */
	public static String getSocialType(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getSocial().getType();
	}
	
	public static String getSocialKind(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getSocial().getResourceId().getKind();
	}
	
	public static String getSocialVideoId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getSocial().getResourceId().getVideoId();
	}
	
	public static String getSocialChannelId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getSocial().getResourceId().getChannelId();
	}
	
	public static String getSocialPlaylistId(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getSocial().getResourceId().getPlaylistId();
	}
	
	/**
	 * Author, reference URL and image URL are plain strings of the social detail, read without
	 * going through its resource id.
	 */
	public static String getSocialAuthor(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getSocial().getAuthor();
	}
	
	public static String getSocialReferenceUrl(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getSocial().getReferenceUrl();
	}
	
	public static String getSocialImageUrl(Activity act) {
		if (act == null || act.isEmpty()) return null;
		return act.getContentDetails().getSocial().getImageUrl();
	}
	
}
