/*
 * Fetches a YouTube channel's sections through the YouTube Data API channelSections.list call and
 * caches them per channel id in a static map that every instance shares. Callers filter the
 * sections by type with getChannelSections(type). They then gather the playlist or channel ids
 * from those sections, join the ids with commas and pass the string to Playlists or Channels for a
 * single lookup. Calling setSkipCacheCheck(true) before getChannelSections forces a new request.
 * The static accessors read one field of a section and return null for a null or empty section.
 */
package solrelio.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelSection;
import com.google.api.services.youtube.model.ChannelSectionListResponse;
import com.google.api.services.youtube.model.Playlist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelSections {

	/**
	 * Read from the properties in the constructor and set as the key on every request.
	 */
	private String apiKey = null;

	/**
	 * kind and etag hold the values from this instance's last successful response, and are only
	 * logged.
	 */
	private String kind = null;
	private String etag = null;
	private String id = null;

	/**
	 * When true, getChannelSections ignores any cached entry and always calls the API; the fresh
	 * result still replaces the cache entry.
	 */
	private boolean skipCacheCheck = false; // Cache set/check.

	// Cache of channel sections, keyed by channel id.
	private static Map<String, List<ChannelSection>> channelSectionsMap = new HashMap<String, List<ChannelSection>>();

	/**
	 * Items of the last successful response. A failed request leaves it unchanged, so on a new
	 * instance it stays null and an empty list is returned.
	 */
	private List<ChannelSection> channelSectionsResultList = null;

	/**
	 * skipCacheCheck starts false, so a new instance reads from the cache whenever an entry for
	 * this channel exists.
	 */
	public ChannelSections(String channelId) {

		id = channelId;
		apiKey = Search.getKeyFromProperties();
		skipCacheCheck = false;
	}

	/**
	 * The map is static, so this empties the cached sections of every channel for all instances.
	 */
	public static void clearCache() {
		Log.getInstance().write(25, "ChannelSections.clearCache: Cleared.");
		channelSectionsMap.clear();
	}

	/**
	 * Do what it says. Handy when you need to guarantee the return of fresh data.
	 * @param value true to bypass the cache
	 */
	public void setSkipCacheCheck(boolean value){
		this.skipCacheCheck = value;
	}

	public boolean getSkipCacheCheck(){
		return skipCacheCheck;
	}

	/**
	 * Returns null for a blank id, for no "popularUploads" sections, or for sections that hold no
	 * playlist ids. For example, sections listing playlists A and B lead to one call with "A,B".
	 */
	public static List<Playlist> getPopularVideoPlaylists(String channelId){

		if(channelId == null || channelId.isEmpty()){
			return null;
		}

		ChannelSections sections = new ChannelSections(channelId);
		List<ChannelSection> results = sections.getChannelSections("popularUploads");

		if(results == null || results.isEmpty()){
			Log.getInstance().write(25, "ChannelSections.getPopularVideos: No popularUploads.");
			return null;
		}

		List<String> playListsIds = new ArrayList<String>();

		for(ChannelSection sect : results){

			// getPlaylists returns null when a section has no contentDetails or no playlist list,
			// so those sections are skipped.
			if(getPlaylists(sect) != null){
				playListsIds.addAll(getPlaylists(sect));
			}
		}

		if(playListsIds.isEmpty()){
			return null;
		}

		String idStr = null;

		// idStr being null marks the first id; ids "A", "B", "C" become "A,B,C".
		for(String id : playListsIds){
			if(idStr == null){
				idStr = id;
			} else {
				idStr += ("," + id);
			}
		}

		return new Playlists().getAllPlaylistsForId(idStr);
	}

	/*
	 * Returns this channel's subscribed channels.
	 *
	 * @return List<Channel> of channels
	 */
	public static List<Channel> getSubscribedChannels(String channelId){

		// Blank ids return null. Otherwise the sections of type "subscriptions" are resolved to
		// channels.
		if(channelId == null || channelId.isEmpty()){
			return null;
		}

		ChannelSections sections = new ChannelSections(channelId);
		return sections.getSpecificChannels("subscriptions");
	}

	/*
	 * Returns the channels listed in this channel's sections of the given type.
	 *
	 * @param type the channel section type
	 * @return List<Channel> of channels
	 */
	private List<Channel> getSpecificChannels(String type){

		// Follows the same steps as getPopularVideoPlaylists but collects channel ids and resolves
		// them through Channels.getAllChannelsForId. It returns null when nothing is found.
		if(type == null || type.isEmpty() ){
			return null;
		}

		List<ChannelSection> sections = getChannelSections(type);

		if(sections == null || sections.isEmpty()){
			return null;
		}

		List<String> channelIds = new ArrayList<String>();

		for(ChannelSection sect : sections){

			if(getChannels(sect) != null){
				channelIds.addAll(getChannels(sect));
			}
		}

		if(channelIds.isEmpty()){
			return null;
		}

		String idStr = null;

		for(String thisId : channelIds){
			if(idStr == null){
				idStr = thisId;
			} else {
				idStr += ("," + thisId);
			}
		}

		Log.getInstance().write(75, "ChannelSections.getSpecificChannels: Ids " + idStr);

		return new Channels().getAllChannelsForId(idStr);
	}

	/**
	 * Returns null for a blank id and the cached list on a cache hit. Otherwise it makes one API
	 * request and returns an empty list if the request fails.
	 */
	public List<ChannelSection> getChannelSections(){

		if(this.id == null || this.id.isEmpty()){
			return null;
		}

		// Check cache first.
		if(!skipCacheCheck){
			// A cache hit returns the stored list object itself, so all callers for this channel
			// share that list.
			if(channelSectionsMap.containsKey(id)){
				Log.getInstance().write(25, "ChannelSections.getChannelSections: Returning results from cache.");
				return channelSectionsMap.get(id);
			}
		}

		try {

			// This object is used to make YouTube Data API requests. The last
			// argument is required, but since we don't need anything
			// initialized when the HttpRequest is initialized, we override
			// the interface and provide a no-op function.
			YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {
				}
			}).setApplicationName("YouTube for SageTV").build();


			// Define the API request for retrieving channel sections.
			YouTube.ChannelSections.List search = youtube.channelSections().list("snippet,contentDetails");

			// Set API key from .properties file.
			search.setKey(apiKey);

			// See if OAuth is available.
			String accessToken = DeviceAuth.getUsableAccessToken();
			// The OAuth token is added only when DeviceAuth supplies one; otherwise the request
			// carries just the API key.
			if(accessToken != null){
				search.setOauthToken(accessToken);
			}

			// snippet supplies type, title and position; contentDetails supplies the playlist and
			// channel ids read by getPlaylists and getChannels.
			search.setPart("snippet,contentDetails");

			search.setChannelId(this.id);

			// Call the API.
			Quota.addQuota(5);
			// The quota is counted before execute runs, so it is added even when the request
			// throws.
			ChannelSectionListResponse searchResponse = search.execute();

			kind = searchResponse.getKind();
			etag = searchResponse.getEtag();
			channelSectionsResultList = searchResponse.getItems();


			Log.getInstance().write(25, "ChannelSections.getChannelSections: kind:" + kind + " etag:" + etag);

		} catch (GoogleJsonResponseException e) {
			// The message comes from the error details when present, otherwise from the HTTP
			// status message.
			Log.getInstance().write(75, "ChannelSections.getChannelSections: JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
		} catch (IOException e) {
			Log.getInstance().write(75, "ChannelSections.getChannelSections: IOException. " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {
			// Any other failure is printed, and control falls through to the null check below.
			t.printStackTrace();
		}
		// An empty list returned here is not cached, so the next call for this channel tries the
		// API again.
		if(channelSectionsResultList == null){
			return new ArrayList<ChannelSection>();
		}
		// Any non-null item list is cached, including an empty one from a channel with no
		// sections.
		Log.getInstance().write(25, "ChannelSections.getChannelSections: Size of items " + channelSectionsResultList.size());


		// Update cache.
		channelSectionsMap.put(this.id, channelSectionsResultList);

		return channelSectionsResultList;
	}

	/**
	 * Returns null when the channel has no sections at all, and an empty list when sections exist
	 * but none match. Callers therefore check for both.
	 */
	public List<ChannelSection> getChannelSections(String type){

		List<ChannelSection> channelSections = getChannelSections();

		if(channelSections == null || channelSections.isEmpty()){
			return null;
		}

		// Keep only the sections of the requested type.
		List<ChannelSection> sections = new ArrayList<ChannelSection>();

		for(ChannelSection sect : channelSections){
			// Matching is exact and case-sensitive against the snippet type, for example
			// "popularUploads" or "subscriptions". A null type matches nothing.
			if(sect.getSnippet().getType().equals(type)){
				sections.add(sect);
			}
		}
		Log.getInstance().write(25, "ChannelSections.getChannelSections: Matches for " + type + ":" + sections.size());
		return sections;
	}

	/*
	 * All the get methods below...
	 */
	public static String getKind(ChannelSection sect){
		// Every accessor below returns null for a null section or one whose isEmpty reports that
		// no fields are set.
		if(sect == null || sect.isEmpty()){
			return null;
		}
		return sect.getKind();
	}

	public static String getEtag(ChannelSection sect){
		if(sect == null || sect.isEmpty()){
			return null;
		}
		return sect.getEtag();
	}

	public static String getId(ChannelSection sect){
		if(sect == null || sect.isEmpty()){
			return null;
		}
		return sect.getId();
	}

	public static String getType(ChannelSection sect){
		if(sect == null || sect.isEmpty()){
			return null;
		}
		return sect.getSnippet().getType();
	}

	public static String getStyle(ChannelSection sect){
		if(sect == null || sect.isEmpty()){
			return null;
		}
		return sect.getSnippet().getStyle();
	}

	public static String getChannelId(ChannelSection sect){
		if(sect == null || sect.isEmpty()){
			return null;
		}
		return sect.getSnippet().getChannelId();
	}

	public static String getTitle(ChannelSection sect){
		if(sect == null || sect.isEmpty()){
			return null;
		}
		return sect.getSnippet().getTitle();
	}

	public static Long getPosition(ChannelSection sect){
		if(sect == null || sect.isEmpty()){
			return null;
		}
		return sect.getSnippet().getPosition();
	}

	public static List<String> getPlaylists(ChannelSection sect){
		// Both playlist and channel ids live in contentDetails, so a section without it yields
		// null rather than an empty list.
		if(sect == null || sect.isEmpty() || sect.getContentDetails() == null){
			return null;
		}
		return sect.getContentDetails().getPlaylists();
	}

	public static List<String> getChannels(ChannelSection sect){
		if(sect == null || sect.isEmpty() || sect.getContentDetails() == null){
			return null;
		}
		return sect.getContentDetails().getChannels();
	}

	public static List<String> getTargetLanguages(ChannelSection sect){
		// The three targeting accessors return null when the section has no targeting block.
		if(sect == null || sect.isEmpty() || sect.getTargeting() == null){
			return null;
		}
		return sect.getTargeting().getLanguages();
	}

	public static List<String> getTargetRegions(ChannelSection sect){
		if(sect == null || sect.isEmpty() || sect.getTargeting() == null){
			return null;
		}
		return sect.getTargeting().getRegions();
	}

	public static List<String> getTargetCountries(ChannelSection sect){
		if(sect == null || sect.isEmpty() || sect.getTargeting() == null){
			return null;
		}
		return sect.getTargeting().getCountries();
	}
}
