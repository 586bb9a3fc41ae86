package solrelio.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;

import sagex.api.AiringAPI;
import sagex.api.Configuration;
import sagex.api.Utility;

/**
 * Fetches videos through the YouTube Data API and offers static helpers that read fields from a
 * Video. Results are kept in static caches shared by all instances, and each instance keeps the
 * state of its last request for paging with getNextPage.
 */
public class Videos {
	
	private List<Video> videosResultList = null;
	YouTube.Videos.List search;
	private String apiKey = null;
	
	private String kind = null;
	private String etag = null;
	private String nextPageToken = null;
	private String prevPageToken = null;
	
	//If true, skip cache checks.
	private boolean skipCacheCheck = false;

	/*
	 * Cached items.
	 */
	//Maps of results from query for video/video list by id
	private static Map<String, List<Video>> searchByIdMap = new HashMap<String, List<Video>>();
	//Maps of charted videos by category
	private static Map<String, List<Video>> searchChartedByCategoryIdMap = new HashMap<String, List<Video>>();
	//Maps of results from query for videos associated with a playlist
	private static Map<String, List<Video>> searchByPlaylistIdMap = new HashMap<String, List<Video>>();
	//Maps of result from query for info for a single video
	private static Map<String, Video> videoInfoMap = new HashMap<String, Video>();
	//Cached list of all charted videos.
	private static List<Video> chartedVideos = new ArrayList<Video>();

	public Videos() {
		this.apiKey = Search.getKeyFromProperties();
		this.skipCacheCheck = false;
	}
	
	
	/**
	 * Clear all the caches in this class.
	 */
	public static void clearCache() {
		// The caches are static and shared by every instance, so this clears results for all
		// callers.
		Log.getInstance().write(25, "Videos.clearCache: Cleared.");
		searchByIdMap.clear();
		searchChartedByCategoryIdMap.clear();
		searchByPlaylistIdMap.clear();
		videoInfoMap.clear();
		chartedVideos = new ArrayList<Video>();
	}

	/**
	 * Set to true if you want to skip the query caches.
	 */
	public void setSkipCacheCheck(boolean value) {
		this.skipCacheCheck = value;
	}
	
	/**
	 * Get the current setting of skipCacheCheck.
	 */
	public boolean getSkipCacheCheck() {
		return this.skipCacheCheck;
	}
	
	/**
	 * Get the currently most charted/popular videos on YouTube.
	 * 
	 * returns List<Video> of charted videos. 
	 */
	public List<Video> getChartedVideos() {
		
        // Cleared so that a failed request returns nothing of an earlier query.
        this.nextPageToken = null;
        this.videosResultList = null;
        try {            
        	
        	// This object is used to make YouTube Data API requests.
            YouTube youtube = new YouTube
            			.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
				// The initializer adds nothing to each request. Authorization comes only from the
				// key and the optional OAuth token set below.
				public void initialize(HttpRequest request) throws IOException {}})
            			.setApplicationName("YouTube for SageTV").build();
            
            //Create query parameter variables.
            this.search = youtube.videos().list("snippet,contentDetails,topicDetails,statistics");
            
            //Add key.
            search.setKey(this.apiKey);

        	//Add OAuth if available.
            String accessToken = DeviceAuth.getUsableAccessToken();
            // Without a usable token the request is sent with the API key alone.
            if(accessToken != null) {
            	search.setOauthToken(accessToken);
            }
            
            //Set fields to return.
            search.setPart("snippet,contentDetails,topicDetails,statistics");
                        
            //Request the most popular chart.
            search.setChart("mostPopular");
                        
            //Set max results.
            search.setMaxResults(50L);

            //Add 9 to quota.
            Quota.addQuota(9);
            
            //Execute query and return response.
            VideoListResponse searchResponse = search.execute();
            
        	//Get values from response.
            this.kind = searchResponse.getKind();
            this.etag = searchResponse.getEtag();
            this.nextPageToken = searchResponse.getNextPageToken();
            this.prevPageToken = searchResponse.getPrevPageToken();
            this.videosResultList = searchResponse.getItems();
            
            Log.getInstance().write(25, "Videos.getChartedVidoes: " + "kind:" + kind + " etag:" + etag + " nextPageToken:" + nextPageToken + " prevPageToken:" + prevPageToken); 
        } catch (GoogleJsonResponseException e) {
        	Log.getInstance().write(75, "Videos.getChartedVidoes: " + "JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
        } catch (IOException e) {
        	Log.getInstance().write(75, "Videos.getChartedVidoes: " + "IOException. " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        // This method never returns null. When no response items were stored, for example after a
        // failed request, the caller gets an empty list.
        if(videosResultList == null) {
        	videosResultList = new ArrayList<Video>();
        }
        
        Log.getInstance().write(25, "Videos.getChartedVidoes: " + "Size of items " + videosResultList.size());
        
        return videosResultList;
	}
	

	/**
	 * Get videos based off of input id or ids.
	 * Input can be a single id.
	 * Input can be comma separated list of more than 50 ids.
	 * 
	 * Caches output.
	 * 
	 * @param id
	 * @return List<Video>
	 */
	public List<Video> getAllVideosForId(String id) {		
		
		if(id == null || id.isEmpty()) {
			return null;
		}
		
        // The cache key is the whole comma-separated string, so the same ids in a different order
        // are a separate entry. Lists of 50 or fewer ids go straight to getVideoForId, and that
        // path does not store anything in searchByIdMap.
        if(!this.skipCacheCheck && searchByIdMap.containsKey(id)) {
        	Log.getInstance().write(25, "Videos.getAllVideosForId: Returning results from cache.");
        	return searchByIdMap.get(id);
        }

        // One videos.list request takes at most 50 ids, so longer lists are sent in chunks of 50.
        // Example: 120 ids make three requests of 50, 50 and 20, and their results are joined in
        // that order.
        String[] parts = id.split(",");
        if (parts.length <= 50) {
        	return getVideoForId(id);
        }
		
		String videoIds = null;
		List<Video> videoList = new ArrayList<Video>();
		int totalAdded = 0;
		for(String thisId : parts) {
			if(videoIds == null) {
				videoIds = thisId;
			} else {
				videoIds = videoIds + "," + thisId;
			}
			totalAdded++;
			// totalAdded is reset to 0 after every chunk, so this is true exactly when the chunk
			// reaches 50 ids.
			if(totalAdded % 50 == 0) {
				List<Video> list = getVideoForId(videoIds);
				if(list != null) {
					videoList.addAll(list);
				}
				videoIds = null;
				totalAdded = 0;
			}
		}
		
		// Sends the last partial chunk, if any. When the id count is an exact multiple of 50,
		// videoIds is null here and no extra request is made.
		if(videoIds != null) {
			List<Video> list = getVideoForId(videoIds);
			if(list != null) {
				videoList.addAll(list);
			}
		}
    	// An empty result is not cached, so the next call with the same ids will query again.
    	if(!videoList.isEmpty()) {
    		searchByIdMap.put(id, videoList);
    	}
		return videoList;
	}
	
	
	/**
	 * Get unwatched videos based off of input id or ids.
	 * 
	 * @param id
	 * @return List<Video>
	 */
	public List<Video> getAllUnwatchedVideosForId(String id) {		
		
		if(id == null || id.isEmpty()) {
			return null;
		}
		
        // Reads the same cache as getAllVideosForId but never writes to it. The watched filter
        // runs on every call, so the result follows the current watched state even when the videos
        // come from the cache.
        if(!this.skipCacheCheck && searchByIdMap.containsKey(id)) {
        	Log.getInstance().write(25, "Videos.getAllVideosForId: Returning results from cache.");
        	return filterWatched(searchByIdMap.get(id));
        }

        String[] parts = id.split(",");
        if (parts.length <= 50) {
        	return filterWatched(getVideoForId(id));
        }
		
		String videoIds = null;
		List<Video> videoList = new ArrayList<Video>();
		int totalAdded = 0;
		for(String thisId : parts) {
			if(videoIds == null) {
				videoIds = thisId;
			} else {
				videoIds = videoIds + "," + thisId;
			}
			totalAdded++;
			// The watched filter is applied to each chunk as it arrives. The returned list holds
			// only unwatched videos, in chunk order.
			if(totalAdded % 50 == 0) {
				List<Video> list = filterWatched(getVideoForId(videoIds));
				if(list != null) {
					videoList.addAll(list);
				}
				videoIds = null;
				totalAdded = 0;
			}
		}
		
		if(videoIds != null) {
			List<Video> list = filterWatched(getVideoForId(videoIds));
			if(list != null) {
				videoList.addAll(list);
			}
		}
		return videoList;
	}
	
	

	/**
	 * Get video for specific id or id list.
	 * Input can be a single id.
	 * Input can be comma separated list of 50 or less ids.
	 * 
	 * @param idString String of id or id list.
	 * @return List of Videos, empty if nothing was found.
	 */
	public List<Video> getVideoForId(String idString) {
				
		this.videosResultList = null;
		try {            
        	
        	// This object is used to make YouTube Data API requests.
            YouTube youtube = new YouTube
            			.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {}})
            			.setApplicationName("YouTube for SageTV").build();
            
            //Create query parameter variables.
            this.search = youtube.videos().list("snippet,contentDetails,topicDetails,statistics");
            
            //Add key.
            search.setKey(this.apiKey);

        	//Add OAuth if available.
            String accessToken = DeviceAuth.getUsableAccessToken();
            if(accessToken != null) {
            	search.setOauthToken(accessToken);
            }
            
            //Set fields to return.
            search.setPart("snippet,contentDetails,topicDetails,statistics");

            //Add id or id list.
            search.setId(idString);
            
            //Add 9 to quota.
            Quota.addQuota(9);
            
            //Execute query and return response.
            VideoListResponse searchResponse = search.execute();
            
        	//Get values from response.
            this.kind = searchResponse.getKind();
            this.etag = searchResponse.getEtag();
            this.nextPageToken = searchResponse.getNextPageToken();
            this.prevPageToken = searchResponse.getPrevPageToken();
            this.videosResultList = searchResponse.getItems();
            
            Log.getInstance().write(25, "Videos.getVideoForId: " + "kind:" + kind + " etag:" + etag + " nextPageToken:" + nextPageToken + " prevPageToken:" + prevPageToken); 
        } catch (GoogleJsonResponseException e) {
        	Log.getInstance().write(75, "Videos.getVideoForId: " + "JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
        } catch (IOException e) {
        	Log.getInstance().write(75, "Videos.getVideoForId: " + "IOException. " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        if(videosResultList == null) {
        	videosResultList = new ArrayList<Video>();
        }
        
        Log.getInstance().write(25, "Videos.getVideoForId: " + "Size of items " + videosResultList.size());
        
        return videosResultList;
	}
	

	/**
	 * Get currently charted videos for specific category.
	 * 
	 * @param category String of category id.
	 * @return List of charted videos for specific category.
	 */
	public List<Video> getChartedVideosForCategory(String category) {
				
		this.nextPageToken = null;
		this.videosResultList = null;
		try {            
        	
        	// This object is used to make YouTube Data API requests.
            YouTube youtube = new YouTube
            			.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {}})
            			.setApplicationName("YouTube for SageTV").build();
            
            //Create query parameter variables.
            this.search = youtube.videos().list("snippet,contentDetails,topicDetails,statistics");
            
            //Add key.
            search.setKey(this.apiKey);

        	//Add OAuth if available.
            String accessToken = DeviceAuth.getUsableAccessToken();
            if(accessToken != null) {
            	search.setOauthToken(accessToken);
            }
            
            //Set fields to return.
            search.setPart("snippet,contentDetails,topicDetails,statistics");
                        
            //Add category.
            search.setChart("mostPopular");
            // The category filter only applies together with the mostPopular chart set on the line
            // above.
            search.setVideoCategoryId(category);
                        
            //Set max results.
            search.setMaxResults(50L);

            //Add 9 to quota.
            Quota.addQuota(9);
            
            //Execute query and return response.
            VideoListResponse searchResponse = search.execute();
            
        	//Get values from response.
            this.kind = searchResponse.getKind();
            this.etag = searchResponse.getEtag();
            this.nextPageToken = searchResponse.getNextPageToken();
            this.prevPageToken = searchResponse.getPrevPageToken();
            this.videosResultList = searchResponse.getItems();
            
            Log.getInstance().write(25, "Videos.getChartedVideosForCategory: " + "kind:" + kind + " etag:" + etag + " nextPageToken:" + nextPageToken + " prevPageToken:" + prevPageToken); 
        } catch (GoogleJsonResponseException e) {
        	Log.getInstance().write(75, "Videos.getChartedVideosForCategory: " + "JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
        } catch (IOException e) {
        	Log.getInstance().write(75, "Videos.getChartedVideosForCategory: " + "IOException. " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        if(videosResultList == null) {
        	videosResultList = new ArrayList<Video>();
        }
        
        Log.getInstance().write(25, "Videos.getChartedVideosForCategory: " + "Size of items " + videosResultList.size());
        
        return videosResultList;
	}
	

	/**
	 * Get video information based off of id.
	 * Returned result might not be complete.
	 * Caches output.
	 * 
	 * @param id
	 * @return Video
	 */
	public Video getVideoInfo(String id) {

		//Check id.
		if(id == null || id.isEmpty()) {
			return null;
		}
		
		//Check cache.
        if(!this.skipCacheCheck && videoInfoMap.containsKey(id)) {
        	Log.getInstance().write(25, "Videos.getVideoInfo: Returning results from cache.");
        	return videoInfoMap.get(id);
        }
        
		this.videosResultList = null;
		try {            
        	
        	// This object is used to make YouTube Data API requests.
            YouTube youtube = new YouTube
            			.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {}})
            			.setApplicationName("YouTube for SageTV").build();
            
            //Create query parameter variables.
            this.search = youtube.videos().list("snippet,contentDetails,statistics,topicDetails");
            
            //Add key.
            search.setKey(this.apiKey);

        	//Add OAuth if available.
            String accessToken = DeviceAuth.getUsableAccessToken();
            if(accessToken != null) {
            	search.setOauthToken(accessToken);
            }
            
            //Add id.
            search.setId(id);
            
            //Set fields to return.
            search.setPart("snippet,contentDetails,statistics,topicDetails");
                        
            //Add 9 to quota.
            Quota.addQuota(9);
            
            //Execute query and return response.
            VideoListResponse searchResponse = search.execute();
            
        	//Get values from response.
            this.kind = searchResponse.getKind();
            this.etag = searchResponse.getEtag();
            this.nextPageToken = searchResponse.getNextPageToken();
            this.prevPageToken = searchResponse.getPrevPageToken();
            this.videosResultList = searchResponse.getItems();
            
            Log.getInstance().write(25, "Videos.getVideoInfo: " + "kind:" + kind + " etag:" + etag + " nextPageToken:" + nextPageToken + " prevPageToken:" + prevPageToken); 
        } catch (GoogleJsonResponseException e) {
        	Log.getInstance().write(75, "Videos.getVideoInfo: " + "JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
        } catch (IOException e) {
        	Log.getInstance().write(75, "Videos.getVideoInfo: " + "IOException. " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        if(videosResultList == null) {
        	videosResultList = new ArrayList<Video>();
        }
        
        Log.getInstance().write(25, "Videos.getVideoInfo: " + "Size of items " + videosResultList.size());
        
        // Unlike the list methods, this returns null when nothing is found. Only the first item is
        // cached, keyed by the id as given.
        if(videosResultList.isEmpty()) {
        	return null;
        }
        
        //Cache results.
		videoInfoMap.put(id, videosResultList.get(0));
        
        return videosResultList.get(0);
	}


	/**
	 * Returns the next page of videos or null if
	 * at the end of the results.  Next page needs to be returned
	 * via multiple calls of this method.
	 * 
	 * Does not cache output.
	 * 
	 * @return List<Video> or null
	 */
	public List<Video> getNextPage() {
			
		// Returns null only when there is no further page. Otherwise it returns the newly fetched
		// page and updates both page tokens.
		if(this.nextPageToken == null || this.nextPageToken.isEmpty()) {
			return null;
		}
		
		//Set next page token.
		this.search.setPageToken(this.nextPageToken);
		// Cleared so that a failed request ends paging instead of repeating it.
		this.nextPageToken = null;
		this.videosResultList = null;
		
		try {
			Quota.addQuota(9);
			VideoListResponse searchResponse = this.search.execute();
            this.videosResultList = searchResponse.getItems();
            this.nextPageToken = searchResponse.getNextPageToken();
            this.prevPageToken = searchResponse.getPrevPageToken();
        } catch (GoogleJsonResponseException e) {
        	Log.getInstance().write(75, "Videos.getNextPage: " + "JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
        } catch (IOException e) {
        	Log.getInstance().write(75, "Videos.getNextPage: " + "IOException. " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        if(videosResultList == null) {
        	videosResultList = new ArrayList<Video>();
        }
            
        return videosResultList;
	}

	
	/**
	 * Caches output.
	 * 
	 * @param max
	 * @return List of all charted videos, up to a maximum.
	 */
	public List<Video> getAllChartedVideos(int max) {
		
        // This cache ignores skipCacheCheck and max. Once filled, it is returned as-is until
        // clearCache runs, whatever max the caller passes.
        if(chartedVideos.size() > 0) {
        	return chartedVideos;
        }
        
        List<Video> resultList = getChartedVideos();
        
        if(resultList == null || resultList.isEmpty()) {
        	return resultList;
        }
        
		// The size is checked before each page is fetched, so the result can pass max by up to one
		// page. Example: with max 120 and 50-item pages, the list grows 50, 100, 150 and stops at
		// 150. The loop also ends when the response carries no further page token.
		while(this.nextPageToken != null && !this.nextPageToken.isEmpty() && resultList.size() < max) {
			List<Video> nextList = getNextPage();
			if(nextList != null) {
				resultList.addAll(nextList);
			}
		}
		
		// The same list object is both stored as the cache and returned. Changes the caller makes
		// to it, such as sortByTitle or sortByDate, also change the cached copy.
		chartedVideos = resultList;
		return resultList;
	}
	
	
	/**
	 * Caches output.
	 * Get a list of the currently charted videos for the given category.
	 * 
	 * @param categoryId
	 * @return List<Video>
	 */
	public List<Video> getAllChartedVideosForCategory(String categoryId) {
		return getAllChartedVideosForCategory(categoryId, 500);
	}
	

	/**
	 * Caches output.
	 * Get a list of the currently charted videos for the given category.
	 * 
	 * @param category
	 * @return List<Video>
	 */
	public List<Video> getAllChartedVideosForCategory(String category, int max) {
		
		if(category == null || category.isEmpty()) {
			return null;
		}
		
        // The cache is keyed by category only, so a result fetched with one max is also returned
        // for calls with a different max.
        if(!this.skipCacheCheck && searchChartedByCategoryIdMap.containsKey(category)) {
        	Log.getInstance().write(25, "Videos.getAllChartedVideosForCategory: Returning results from cache.");
        	return searchChartedByCategoryIdMap.get(category);
        }
        
        List<Video> resultList = getChartedVideosForCategory(category);
        
        if(resultList == null || resultList.isEmpty()) {
        	return resultList;
        }

		// Same paging rule as getAllChartedVideos. The size is tested before each fetch, so the
		// default max of 500 can yield up to 549 items when pages hold 50.
		while(this.nextPageToken != null && !this.nextPageToken.isEmpty() && resultList.size() < max) {
			List<Video> nextList = getNextPage();
			if(nextList != null) {
				resultList.addAll(nextList);
			}
		}
		
		if(!resultList.isEmpty()) {
			searchChartedByCategoryIdMap.put(category, resultList);
		}
		return resultList;
	}

	
	
	/**
	 * Returns a list of Videos converted from a list of SearchResults.
	 * Caches output.
	 * @param searchList
	 * @return List<Video>
	 */
	public static List<Video> searchListToVideoList(List<SearchResult> searchList) {
		
		// Null or empty input returns null. A non-empty list with no video results returns an
		// empty list.
		if(searchList == null || searchList.isEmpty()) {
			return null;
		}
		
		String videoIds = null;
		List<Video> videoList = new ArrayList<Video>();
		int totalAdded = 0;
		for(SearchResult search : searchList) {
			
			// Only results whose id kind contains "youtube#video" are counted and looked up.
			// Channels and playlists are skipped, so totalAdded counts videos, not search results.
			if(Search.getIdKind(search).contains("youtube#video")) {
				totalAdded++;
				String vidId = Search.getVideoId(search);  
				if(videoIds == null) {
					videoIds = vidId;
				} else {
					videoIds = videoIds + ","  + vidId;
				}
				// Each chunk of up to 50 ids becomes its own cache key in getFromCacheIfPossible.
				// A later search returning the same chunk in the same order avoids a request.
				if(totalAdded % 50 == 0) {
					Log.getInstance().write(25, "Videos.searchListToVideoList: VideoIds " + videoIds);				
					List<Video> vList = getFromCacheIfPossible(videoIds);
					if(vList != null && !vList.isEmpty()) {
						videoList.addAll(vList);
					}
					totalAdded = 0;
					videoIds = null;
				}
			}
		}
		
		if(videoIds != null) {
			Log.getInstance().write(25, "Videos.searchListToVideoList: VideoIds " + videoIds);				
			List<Video> vList = getFromCacheIfPossible(videoIds);
			if(vList != null && !vList.isEmpty()) {
				videoList.addAll(vList);
			}
		}
		
		return videoList;
	}
	

	/**
	 * Checks to see if id is in the cache.
	 * If so, get video at id.
	 * If not, add stuff to be cached.
	 * 
	 * @param videoIds
	 * @return List<Video>
	 */
	private static List<Video> getFromCacheIfPossible(String videoIds) {
		List<Video> vList;
		// Being static, this has no skipCacheCheck setting, so a cached chunk is always used when
		// present.
		if(searchByIdMap.containsKey(videoIds)) {
			//Load videos from cache, if any.  Avoids a lookup.
        	Log.getInstance().write(25, "Videos.getFromCacheIfPossible: Returning results from cache.");
        	vList = searchByIdMap.get(videoIds);
		} else {
			// A new instance is needed because getVideoForId is an instance method and keeps its
			// response state in instance fields.
			vList = new Videos().getVideoForId(videoIds);
			if(vList != null && !vList.isEmpty()) {
				searchByIdMap.put(videoIds, vList);
			}
		}
		return vList;
	}
	
	
	/**
	 * Get a list of the user's favorite videos
	 * as shown in the app.
	 * 
	 * @return List<Video>
	 */
	public static List<Video> getAllFavoriteVideos() {

		String[] favoriteVideos = FavoriteVideo.getAll();
		
		// No favorites gives an empty list, not null. Otherwise every id is joined with commas and
		// passed to getAllVideosForId, which splits them into chunks of 50.
		if(favoriteVideos == null || favoriteVideos.length == 0) {
			return new ArrayList<Video>();
		}
		
		String idString = null;
		
		for(String videoId : favoriteVideos) {
			if(idString == null) {
				idString = videoId;
			} else {
				idString = idString + ","  + videoId;
			}
		}

		Log.getInstance().write(25, "Videos.getAllFavoriteVideos: VideoIds " + idString);

		return new Videos().getAllVideosForId(idString);
	}
	
	
	/**
     * Check if provided object is a Video object from YouTube Data API.
     * 
     * @param object
     * @return boolean
     */
    public static boolean isVideoObject(Object object) {
    	
    	if(object == null) {
    		return false;
    	} else {
    		// An exact class match, so a subclass of Video gives false here. isVideo uses
    		// instanceof and gives true for it.
    		return object.getClass().equals(Video.class);
    	}
    }

    
	/**
	 * Gets videos associated with a playlist.
	 * Caches output.
	 * 
	 * @param playlistId
	 * @return List of Videos
	 */
	public List<Video> getVideosForPlaylist(String playlistId) {
		return getVideosForPlaylist(playlistId, 500);
	}
	
	/**
	 * Gets videos associated with a playlist.
	 * Caches output.
	 * 
	 * @param playlistId
	 * @return List of Videos
	 */
	public List<Video> getVideosForPlaylist(String playlistId, int max) {

		if(playlistId == null || playlistId.isEmpty()) {
			return null;
		}
		
        // The cache is keyed by playlist id only, so a result fetched with one max is also
        // returned for calls with a different max.
        if(!this.skipCacheCheck && searchByPlaylistIdMap.containsKey(playlistId)) {
        	Log.getInstance().write(25, "Videos.getVideosForPlaylist: Returning results from cache.");
        	return searchByPlaylistIdMap.get(playlistId);
        }
		
		List<PlaylistItem> items = new PlaylistItems().getAllPlaylistItems(playlistId, max);
		
		if(items == null || items.isEmpty()) {
			Log.getInstance().write(25, "Videos.getVideosForPlaylist: No PlaylistItems for " + playlistId);
			return null;
		}
		
		String videoIds = null;
		
		for(PlaylistItem i : items) {
			String kind = PlaylistItems.getKind(i);
			// Items whose kind does not contain "video" are logged and left out of the id list.
			if(kind.contains("video")) {
				String vidId = PlaylistItems.getVideoId(i);
				if(videoIds == null) {
					videoIds = vidId;
				} else {
					videoIds = videoIds + ","  + vidId;
				}
			} else {
				Log.getInstance().write(25, "Videos.getVideosForPlaylist: Non-video item " + kind);
			}
		}
		
		// Returns null both when the playlist has no items and when none of its items are videos.
		if(videoIds == null) {
			Log.getInstance().write(25, "Videos.getVideosForPlaylist: No videos for " + playlistId);
			return null;
		}

		Log.getInstance().write(25, "Videos.getVideosForPlaylist: Videos for playlist " + videoIds);

		// getAllVideosForId may also cache this id string in searchByIdMap when there are more
		// than 50 ids. The playlist cache below is a separate entry keyed by playlist id.
		List<Video> list = getAllVideosForId(videoIds);
    	if(list != null && !list.isEmpty()) {
    		searchByPlaylistIdMap.put(playlistId, list);
    	}
		return list;
	}
	
	
    /*
     * Gets for currently loaded Video object.
     */
    public static String getKind(Video vid) {
    	
    	if(vid == null || vid.isEmpty()) {
    		return null;
    	}
    	
    	return vid.getKind();
    }
    
    public static String getEtag(Video vid) {
    	
    	if(vid == null || vid.isEmpty()) {
    		return null;
    	}
    	
    	return vid.getEtag();
    }

    public static String getId(Video vid) {
    	
    	if(vid == null || vid.isEmpty()) {
    		return null;
    	}
    	
    	return vid.getId();
    }
    
    
    public static String getPublishedAt(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null || vid.getSnippet().getPublishedAt() == null) {
    		return null;
    	}
    	
        //Convert from ISO 8601 format to millis.
        DateTime jodaTime = new DateTime(vid.getSnippet().getPublishedAt().toString());
        long millis = jodaTime.getMillis();
        
    	return Utility.PrintDateShort(millis);
    }
    
    public static long getPublishedAtAsMillis(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null || vid.getSnippet().getPublishedAt() == null) {
    		// 0 means there is no published date, and DateComparator relies on that value.
    		return 0;
    	}
    	
        //Convert from ISO 8601 format to millis.
        DateTime jodaTime = new DateTime(vid.getSnippet().getPublishedAt().toString());
        return jodaTime.getMillis();
    }
    
    public static String getPublishedAtAsISO8601(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null || vid.getSnippet().getPublishedAt() == null) {
    		return null;
    	}
    	
        return vid.getSnippet().getPublishedAt().toString();
    }
    
    public static String getChannelId(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getChannelId();
    }
    
    public static String getTitle(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getTitle();
    }

    public static String getDescription(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getDescription();
    }

    public static String getChannelTitle(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getChannelTitle();
    }
    
    public static List<String> getChannelTags(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getTags();
    }
    
    public static String getCategoryId(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getCategoryId();
    }
    
    public static String getLiveBroadcastContent(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getLiveBroadcastContent();
    }

    public static String getDefaultAudioLanguage(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getDefaultAudioLanguage();
    }
    
    /**
     * Gets default thumbnail.
     * @param vid
     * @return Low resolution thumbnail.
     */
    public static String getThumbnailUrl(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null || vid.getSnippet().getThumbnails() == null || vid.getSnippet().getThumbnails().getDefault() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getThumbnails().getDefault().getUrl();
    }

    
    public static String getHighThumbnailUrl(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null || vid.getSnippet().getThumbnails() == null || vid.getSnippet().getThumbnails().getHigh() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getThumbnails().getHigh().getUrl();
    }

    public static String getMaxresThumbnailUrl(Video vid) {
    	
	    	if(vid == null || vid.isEmpty()) {
    		return null;
    	}
    	
    	// A missing snippet, thumbnails or maxres entry throws NullPointerException. That
    	// exception is caught and the default thumbnail is returned instead, which can itself be
    	// null.
    	try {
    		return vid.getSnippet().getThumbnails().getMaxres().getUrl();
    	} catch (Exception e) {
        	return getThumbnailUrl(vid);
    	}
    	
    }

    public static String getMediumThumbnailUrl(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null || vid.getSnippet().getThumbnails() == null || vid.getSnippet().getThumbnails().getMedium() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getThumbnails().getMedium().getUrl();
    }

    public static String getStandardThumbnailUrl(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getSnippet() == null || vid.getSnippet().getThumbnails() == null || vid.getSnippet().getThumbnails().getStandard() == null) {
    		return null;
    	}
    	
    	return vid.getSnippet().getThumbnails().getStandard().getUrl();
    }

    public static String getDuration(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getContentDetails() == null) {
    		return null;
    	}
    	
    	return Util.formatISO8601Duration(vid.getContentDetails().getDuration());
    }
    
    public static String getDurationAsISO8601(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getContentDetails() == null) {
    		return null;
    	}
    	
    	return vid.getContentDetails().getDuration();
    }
    
    public static long getDurationAsMillis(Video vid) {
    	
    	if(vid == null || vid.isEmpty()) {
    		return 0;
    	}
    	
        String duration = getDurationAsISO8601(vid);
        if(duration == null) {
        	return 0;
        }
        
        long millisPerSecond = 1000;
        long millisPerMinute = 60 * millisPerSecond;
        long millisPerHour = 60 * millisPerMinute;
        long millisPerDay = 24 * millisPerHour;
        
        Period jodaTime = new Period(duration);
        Integer years = jodaTime.getYears();
        Integer months = jodaTime.getMonths();
        Integer weeks = jodaTime.getWeeks();
        Integer days = jodaTime.getDays();
        Integer hours = jodaTime.getHours();
        Integer minutes = jodaTime.getMinutes();
        Integer seconds = jodaTime.getSeconds();
               
        //Durations with years, months or weeks are rejected.
        if(years > 0 || months > 0 || weeks > 0){
        	Log.getInstance().write(75, "Videos.getDurationAsMillis: Duration is too long.");
        	return 0;
        }
        
    	// days is an Integer and millisPerDay is a long, so every product is computed in long
    	// arithmetic. Example: PT1H2M3S gives 3,600,000 + 120,000 + 3,000 = 3,723,000 ms, and P1D
    	// gives 86,400,000 ms.
    	return (days * millisPerDay) + (hours * millisPerHour) + (minutes * millisPerMinute) + (seconds * millisPerSecond);
        
    }
    
    
    public static String getDimension(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getContentDetails() == null) {
    		return null;
    	}
    	
    	return vid.getContentDetails().getDimension();
    }
    
    /**
     * Gets video quality.
     * 
     * @param vid
     * @return String "hd" or "sd"
     */
    public static String getDefinition(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getContentDetails() == null) {
    		return null;
    	}
    	
    	return vid.getContentDetails().getDefinition();
    }
    
    public static String getCaption(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getContentDetails() == null) {
    		return null;
    	}
    	
    	return vid.getContentDetails().getCaption();
    }
    
    public static boolean getLicensedContent(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getContentDetails() == null) {
    		return false;
    	}
    	
    	return vid.getContentDetails().getLicensedContent();
    }
    
    
    public static String getViewCount(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getStatistics() == null || vid.getStatistics().getViewCount() == null) {
    		return null;
    	}
    	
    	return vid.getStatistics().getViewCount().toString();
    }
    
    public static long getViewCountAsLong(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getStatistics() == null || vid.getStatistics().getViewCount() == null) {
    		return 0;
    	}
    	
    	return vid.getStatistics().getViewCount().longValue();
    }
   
    public static String getLikeCount(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getStatistics() == null || vid.getStatistics().getLikeCount() == null) {
    		return null;
    	}
    	
    	return vid.getStatistics().getLikeCount().toString();
    }
 
    public static long getLikeCountAsLong(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getStatistics() == null || vid.getStatistics().getLikeCount() == null) {
    		return 0;
    	}
    	
    	return vid.getStatistics().getLikeCount().longValue();
    }

    public static String getDislikeCount(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getStatistics() == null || vid.getStatistics().getDislikeCount() == null) {
    		return null;
    	}
    	
    	return vid.getStatistics().getDislikeCount().toString();
    }

    public static long getDislikeCountAsLong(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getStatistics() == null || vid.getStatistics().getDislikeCount() == null) {
    		return 0;
    	}
    	
    	return vid.getStatistics().getDislikeCount().longValue();
    }

    public static String getFavoriteCount(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getStatistics() == null || vid.getStatistics().getFavoriteCount() == null) {
    		return null;
    	}
    	
    	return vid.getStatistics().getFavoriteCount().toString();
    }

    public static long getFavoriteCountAsLong(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getStatistics() == null || vid.getStatistics().getFavoriteCount() == null) {
    		return 0;
    	}
    	
    	return vid.getStatistics().getFavoriteCount().longValue();
    }

    public static String getCommentCount(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getStatistics() == null || vid.getStatistics().getCommentCount() == null) {
    		return null;
    	}
    	
    	return vid.getStatistics().getCommentCount().toString();
    }

    public static long getCommentCountAsLong(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getStatistics() == null || vid.getStatistics().getCommentCount() == null) {
    		return 0;
    	}
    	
    	return vid.getStatistics().getCommentCount().longValue();
    }


    public static List<String> getTopicIds(Video vid) {
    	
    	if(vid == null || vid.isEmpty()) {
    		return null;
    	}
    	
    	// topicDetails is optional in the response, so a video without it returns null instead of
    	// throwing.
    	return vid.getTopicDetails() == null ? null : vid.getTopicDetails().getTopicIds();
    }

    public static List<String> getRelevantTopicIds(Video vid) {
    	
    	if(vid == null || vid.isEmpty()) {
    		return null;
    	}
    	
    	return vid.getTopicDetails() == null ? null : vid.getTopicDetails().getRelevantTopicIds();
    }

    /**
     * Gets the video's movie rating.
     * Raw result.
     * 
     * @param vid
     * @return String - Result based off of API:  mpaaG, mpaaNc17, mpaaPg, mpaaPg13, mpaaR, mpaaUnrated, ""
     */
    public static String getMpaaRating(Video vid) {
    	
    	if(vid == null || vid.isEmpty() || vid.getContentDetails() == null) {
    		return null;
    	}
    	
    	// contentDetails without a contentRating counts as "mpaaUnrated". A null contentDetails
    	// still returns null.
    	if(vid.getContentDetails().getContentRating() == null) {
    		return "mpaaUnrated";
    	}
    	
    	return vid.getContentDetails().getContentRating().getMpaaRating();
    }

    
    /**
     * Gets the video's movie rating.
     * Formatted result from getMpaaRating method.
     * 
     * @param vid
     * @return String - Result based off of common movie rating system:  G, NC-17, PG, PG-13, R, Not Rated, or null if there is no rating
     */
    public static String getMpaaRatingFormatted(Video vid) {
    	
    	String rawRating = getMpaaRating(vid);
    	
    	if(rawRating == null || rawRating.isEmpty()) {
    		return null;
    	}
  
    	if(rawRating.contains("mpaaG")) {
    		return "G";
    	} else if(rawRating.contains("mpaaNc17")) {
    		return "NC-17";
    	} else if(rawRating.contains("mpaaPg13")) {
    		return "PG-13";
    	} else if(rawRating.contains("mpaaPg")) {
    		return "PG";
    	} else if(rawRating.contains("mpaaR")) {
    		return "R";
    	} else if(rawRating.contains("mpaaUnrated")) {
    		return "Not Rated";
    	} else {
    		// Values not matched above are passed back unchanged.
    		return rawRating;
    	}
    }

    
	/**
     * Sort by title.
     * 
     * @param unsortedList List of unsorted Videos
     * @return List of sorted Videos
     */
    public static List<Video> sortByTitle(List<Video> unsortedList) {
    	
    	if(unsortedList == null || unsortedList.isEmpty()) {
    		return null;
    	}
    	
    	// Sorts the given list in place and returns the same object. Null or empty input returns
    	// null.
    	Collections.sort(unsortedList, new TitleComparator());
    	
    	return unsortedList;
    }
    
	/**
     * Sort by published at date.
     * 
     * @param unsortedList List of unsorted Videos
     * @return List of sorted Videos
     */
    public static List<Video> sortByDate(List<Video> unsortedList) {
    	
    	if(unsortedList == null || unsortedList.isEmpty()) {
    		return null;
    	}
    	
    	// Oldest first. A video with no published date maps to 0 millis, so it sorts ahead of
    	// every dated video.
    	Collections.sort(unsortedList, new DateComparator());
    	
    	return unsortedList;
    }
    

    /**
     * Validate result type.
     * @param o Object to validate
     * @return true if instance of Video, otherwise false
     */
    public static boolean isVideo(Object o) {
        return (o instanceof Video);
    }
    
    
    public static boolean isWatched(Video vid) {
    	return vid == null ? false : isWatched(getId(vid));
    }

    public static boolean isWatched(SearchResult vid) {
    	return vid == null ? false : isWatched(Search.getVideoId(vid));
    }
    
    /**
     * Check if video is watched.
     * 
     * @param videoId
     * @return boolean
     */
    public static boolean isWatched(String videoId) {

    	if(videoId == null || videoId.isEmpty()) {
    		return false;
    	}
    	
    	//See if video is loaded.  If so, then use AiringAPI.IsWatched.
    	Object airing = MonitorJob.getVideoMediaFile(videoId);
    	if(airing == null) {
    		//Use local watched video map if video is not loaded.
        	return Watched.isWatched(videoId);
    	} else {
    		return AiringAPI.IsWatched(airing);
    	}
    }
    
    
    /**
     * Filter out watched videos.
     * 
     * @param unfilteredList
     * @return List<Video>
     */
    public static List<Video> filterWatched(List<Video> unfilteredList) {
    	
    	// Null or empty input is returned as-is. Otherwise a new list is built and the input is
    	// left unchanged.
    	if(unfilteredList == null || unfilteredList.isEmpty()) {
    		return unfilteredList;
    	}
    	
    	List<Video> filteredList = new ArrayList<Video>();
    	
    	for(Video vid : unfilteredList) {
    		if(!isWatched(vid)) {
    			filteredList.add(vid);
    		}
    	}
    	
    	return filteredList;
    }
	
    
    public static class TitleComparator implements Comparator<Video> {

    	@Override
    	public int compare(Video o1, Video o2) {
    		// Null videos and videos with null titles sort after all titled videos.
    		if(o1 == null) {
    			return (o2 == null) ? 0 : 1;
    		} else if(o2 == null) {
    			return -1;
    		} else {
    			String t1 = Videos.getTitle(o1);
    			String t2 = Videos.getTitle(o2);
    			if(t1 == null) {
    				return (t2 == null) ? 0 : 1;
    			} else if(t2 == null) {
    				return -1;
    			} else {
    				
        			//If the user prefers that articles at beginning of string are ignored,
        			//then strip off those articles.
        			if(Configuration.GetProperty("ui/ignore_the_when_sorting", "true").equalsIgnoreCase("true")) {
        				t1 = Util.stripLeadingArticles(t1);
        				t2 = Util.stripLeadingArticles(t2);
        			}
        			
    				// Case is ignored, so titles differing only in case compare equal and keep
    				// their input order, since Collections.sort is stable.
    				return t1.compareToIgnoreCase(t2);
    			}
    		}
    	}
    }

    
    
    public static class DateComparator implements Comparator<Video> {

    	@Override
    	public int compare(Video o1, Video o2) {
    		if(o1 == null) {
    			return (o2 == null) ? 0 : 1;
    		} else if(o2 == null) {
    			return -1;
    		} else {
    			long l1 = Videos.getPublishedAtAsMillis(o1);
    			long l2 = Videos.getPublishedAtAsMillis(o2);
    			return Long.compare(l1, l2);
    		}
    	}
    }
    
}
