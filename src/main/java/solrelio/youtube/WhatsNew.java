/*
 * Builds a "what's new" list of unwatched videos from favorite channels and, optionally, from
 * saved keyword searches. getNewForFavorites walks both sources one item at a time. In date order
 * it takes every channel and then every keyword. In alpha order it sorts both lists and merges
 * them with NameComparator. Each channel or keyword runs a paged search through getNewForChannel
 * or getNewForKeyword, which keep up to limit unwatched videos. isVideoWatched prefers a recorded
 * media file's watched flag over Watched. The combined list is then left grouped or re-sorted,
 * depending on configuration.
 */
package solrelio.youtube;

import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import sagex.api.AiringAPI;
import sagex.api.Configuration;

public class WhatsNew {
	
	/**
	 * Only "true", in any case, turns keywords on; null or any other value turns them off.
	 */
	static public List<Video> getNewForFavorites(List<Channel> favorites, String whichString, int limit) {
		if(whichString != null && whichString.equalsIgnoreCase("true")) {
			return WhatsNew.getNewForFavorites(favorites, true, limit);
		}
		else {
			return WhatsNew.getNewForFavorites(favorites, false, limit);
		}
	}
	
	/**
	 * The limit applies to each channel and each keyword separately, not to the total. For
	 * example, two channels and one keyword with limit 5 can yield 15 videos. The method returns
	 * null for a limit of 0 or less, and otherwise a list that may be empty.
	 */
	static public List<Video> getNewForFavorites(List<Channel> favorites, boolean whichKeywords, int limit) {
		if(limit <= 0) {
			return null; // Special handling for a request of 0 or less results.
		}
		// Add keywords
		List<String> keys = new ArrayList<String>();
		Map<String, String> keyMap;
		if(whichKeywords) {
			// Keys are the names used for ordering; each value is the keyword string that is
			// actually searched.
			keyMap = FavoriteSearch.getMapForType("video");
			if(keyMap == null) {
				keyMap = new HashMap<String, String> ();
			}
			// Carry keys so we have a sorted order when needed.
			keys.addAll(keyMap.keySet());
		}
		else {
			// Leaving keys empty means the loop below handles channels only.
			keyMap = new HashMap<String, String> ();
		}
		
		List<Channel> chanList;		
		List<String> nameSortedList = keys;
		if(favorites == null) {
			chanList = new ArrayList<Channel>();		
		}
		else {
			chanList = favorites;
		}
		// sortByName sorts keys in place, so nameSortedList and keys are the same list. The same
		// setting is read again inside the loop to pick the merge rule.
		if(Configuration.GetProperty("youtube_favorite_channel_list_order", "date").equals("alpha")) {
			chanList = Channels.sortByTitle(chanList);
			nameSortedList = WhatsNew.sortByName(keys);
		}
		
		List<Video> videos = new ArrayList<Video>();
		Iterator<Channel> chanIter = chanList.iterator();
		Iterator<String> nameIter = nameSortedList.iterator();
		Channel c = null;
		String n = null;
		// c and n hold the current head of each list, and null means that list is used up.
		if(chanIter.hasNext()) { c = chanIter.next(); }
		if(nameIter.hasNext()) { n = nameIter.next(); }
		
		while (true) {
			// Each pass consumes exactly one channel or one keyword. For example, 3 channels and 2
			// keywords take 5 passes before both are null.
			if(c != null && n != null) { // Still processing both.
				List<Channel> chanListTemp;
				Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Processing channel or keyword " + Channels.getTitle(c) + ":" + n);
				if(Configuration.GetProperty("youtube_favorite_channel_list_order", "date").equals("alpha")) {
					Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Processing alphabetically.");
					// Merge step: the channel goes first only when its title sorts strictly before
					// the keyword name, so ties go to the keyword. NameComparator compares them as
					// both lists were sorted.
					if(new NameComparator().compare(Channels.getTitle(c), n) < 0) {
						Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Processing alphabetically channel " + Channels.getTitle(c));
						chanListTemp = new ArrayList<Channel>();		
						chanListTemp.add(c);
						// Cannot return null here, because the one-element list is non-empty and
						// limit is positive.
						videos.addAll(WhatsNew.getNewForChannels(chanListTemp,limit));
						c = null;
						if(chanIter.hasNext()) { c = chanIter.next(); }
						Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Next channel is " + Channels.getTitle(c));
					}
					else {
						// Keyword comes first alphabetically
						Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Processing alphabetically keyword " + n);
						// A name with no stored value gives a null keyword, and getNewForKeyword
						// then returns an empty list.
						String keyword = keyMap.get(n);
						List<Video> results = WhatsNew.getNewForKeyword(keyword, limit);
						videos.addAll(results);
						n = null;
						if(nameIter.hasNext()) { n = nameIter.next(); }
						Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Next name is " + n);
					}
				}
				else {
					// Date added order, so do channel first.
					Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Processing by date.");
					// This branch never advances n, so in date order every channel is handled
					// before any keyword.
					Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Processing by date channel " + Channels.getTitle(c));
					chanListTemp = new ArrayList<Channel>();
					chanListTemp.add(c);
					videos.addAll(WhatsNew.getNewForChannels(chanListTemp,limit));
					c = null;
					if(chanIter.hasNext()) { c = chanIter.next(); }
					Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Next channel is " + Channels.getTitle(c));
				}
			}
			// Only keywords left, so just process them.
			else if(c == null && n != null) {
				Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Processing keyword " + n);
				String keyword = keyMap.get(n);
				List<Video> results = WhatsNew.getNewForKeyword(keyword, limit);
				videos.addAll(results);
				n = null;
				if(nameIter.hasNext()) { n = nameIter.next(); }
				Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Next name is " + n);
			}
			// Only channel left, so just process them.
			else if(c != null && n == null) {
				Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Processing channel " + Channels.getTitle(c));
				List<Channel> chanListTemp;		
				chanListTemp = new ArrayList<Channel>();		
				chanListTemp.add(c);
				videos.addAll(WhatsNew.getNewForChannels(chanListTemp,limit));
				c = null;
				if(chanIter.hasNext()) { c = chanIter.next(); }
				Log.getInstance().write(25,"WhatsNew.getNewForFavorites: Next channel is " + Channels.getTitle(c));
			}

			// Exit only once both sources are used up; the branches above always advance one of
			// them.
			if(c == null && n == null) {
				break;
			}
		}
		
		// Grouping and sorting.
		if(Configuration.GetProperty("youtube_group_new_by_channel", "true").equalsIgnoreCase("true")) {
			// Do nothing.
		}
		else {
			// Not grouped, so sort by either date or alpha
			if(Configuration.GetProperty("youtube_whats_new_list_order", "alpha").equalsIgnoreCase("alpha")) {
				// This sorts the whole combined list and discards the per-channel grouping built
				// above.
				videos = Videos.sortByTitle(videos);
			}
			else {
				videos = Videos.sortByDate(videos);
			}
		}

		return videos;
	}
	
	/**
	 * Returns null for a null or empty list or a limit of 0 or less. Otherwise it concatenates
	 * each channel's unwatched videos, at most limit per channel.
	 */
	static public List<Video> getNewForChannels(List<Channel> chanList, int limit) {
		if(chanList == null || chanList.isEmpty() || limit <= 0) {
			return null;
		}
		
		List<Channel> chanListLocal = chanList;
		if(Configuration.GetProperty("youtube_favorite_channel_list_order", "date").equals("alpha")) {
			chanListLocal = Channels.sortByTitle(chanList);
		}

		List<Video> videoList = new ArrayList<Video>();
		for (Channel chan: chanListLocal)
		{
			// Get new for channel.
			List<Video> partialList = WhatsNew.getNewForChannel(Channels.getId(chan), limit);
			if(partialList != null && !partialList.isEmpty()) {
				// Only this channel's slice is re-sorted, so the channels stay in the order of
				// chanListLocal.
				if(Configuration.GetProperty("youtube_whats_new_list_order", "date").equals("alpha")) {
					videoList.addAll(Videos.sortByTitle(partialList));
				}
				else {
					videoList.addAll(partialList);
				}
			}
		}
		return videoList;
	}

	/**
	 * Worked case: with limit 3 and a first page holding 2 unwatched videos, the loop fetches the
	 * next page. It stops once 3 are kept, or when a page comes back null or empty.
	 */
	static private List<Video> getNewForChannel(String chanId, int limit) {
		List<Video> newVideoList;
		if(chanId == null || chanId.isEmpty() || limit <= 0) {
			return new ArrayList<Video>();
		}
		newVideoList = new ArrayList<Video>();
		
		// The same Search object is used for the first query and for getNextPage below, so each
		// page follows on from that object's earlier search.
		Search searchInstance = new Search("date");

		List<Video> videoList = Videos.searchListToVideoList(searchInstance.searchByChannelId(chanId));
		// Search for unwatched videos
		// Search results are most recent first.
		do {
			// Process the videos to find unwatched.
			if(videoList != null && !videoList.isEmpty()) {
				for (Video vid: videoList){
					if(isVideoWatched(vid) == false) {
						// Once the limit is reached, the rest of the current page is still checked
						// but nothing more is added.
						if(newVideoList.size() < limit) {
							newVideoList.add(vid);
						}
					}			
				}
			}
			// Retrieve the next page.
			videoList = Videos.searchListToVideoList(searchInstance.getNextPage());
			
		} while (videoList != null && !videoList.isEmpty() && newVideoList.size() < limit);
		return newVideoList;
	}

	/**
	 * Pages through a keyword search the same way getNewForChannel pages through a channel. A null
	 * or empty keyword gives an empty list, not null.
	 */
	static public List<Video> getNewForKeyword(String keyword, int limit) {
		List<Video> newVideoList;
		if(keyword == null || keyword.isEmpty() || limit <= 0) {
			return new ArrayList<Video>();
		}
		newVideoList = new ArrayList<Video>();
		
		Search searchInstance = new Search("date");

		List<Video> videoList = Videos.searchListToVideoList(searchInstance.searchByKeyword(keyword));
		// Search for unwatched videos
		// Search results are most recent first.
		do {
			if(videoList != null && !videoList.isEmpty()) {
				for (Video vid: videoList){
					if(isVideoWatched(vid) == false) {
						if(newVideoList.size() < limit) {
							newVideoList.add(vid);
						}
					}			
				}
			}
			videoList = Videos.searchListToVideoList(searchInstance.getNextPage());
			
		} while (videoList != null && !videoList.isEmpty() && newVideoList.size() < limit);
		return newVideoList;
	}

	static private boolean isVideoWatched(Video vid) {
		String id = Videos.getId(vid);
		// When a recorded media file exists for the id, its watched flag decides; otherwise
		// Watched's stored times decide.
		Object mediaFile = MonitorJob.getVideoMediaFile(id);
		if(mediaFile == null) {
			return Watched.isWatched(id);
		}
		else {
			return AiringAPI.IsWatched(mediaFile);
		}
	}
	
	/**
	 * Sorts the given list in place and returns that same list; a null or empty list is returned
	 * unchanged.
	 */
	static public List<String> sortByName(List<String> unsortedList) {
		if(unsortedList == null || unsortedList.isEmpty()) {
			return unsortedList;
		}
		Collections.sort(unsortedList, new NameComparator());
		return unsortedList;
	}
	
    /**
     * Null strings sort after all others: compare(null, "a") is 1. When ui/ignore_the_when_sorting
     * is "true" (the default), both names go through Util.stripLeadingArticles before the
     * case-insensitive compare. The property is read on every comparison.
     */
    public static class NameComparator implements Comparator<String>
    {
    	@Override
    	public int compare(String lhs, String rhs) {
			if(lhs == null) {
				if(rhs == null) {
					return 0;
				}
				else {
					return 1;
				}
			}
			if(rhs == null) {
				return -1;
			}
    		// Handle stripping out leading articles if needed.
			if(Configuration.GetProperty("ui/ignore_the_when_sorting", "true").equalsIgnoreCase("true")) {
				lhs = Util.stripLeadingArticles(lhs);
				rhs = Util.stripLeadingArticles(rhs);
			}
    		return lhs.compareToIgnoreCase(rhs);
    	}
    }
}
