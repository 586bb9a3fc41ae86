package solrelio.youtube;

import com.google.api.services.youtube.model.Video;

import java.util.ArrayList;
import java.util.List;

import sagex.api.AiringAPI;
import sagex.api.Configuration;
import sagex.api.UserRecordAPI;

/**
 * Stores per-video watched state in three SageTV user records under one store: watched ms,
 * duration ms and the linked airing id, each keyed by YouTube id.
 */
public class Watched {
	final static String store = "solrelio.youtube";
	final static String watchedKey = "Watched";
	final static String durationKey = "Duration";
	final static String airingKey = "Airing"; // A Sage Recordings id and YouTube id

	// General helpers
	
	/**
	 * Utility getter for a given userRecord.
	 * @param s The store where the user record exists.
	 * @param k The key value of the user record.
	 * @return Reference to existing userRecord. Creates and then returns a new userRecord if one doesn't exist.
	 */
	private static Object getUserRecord(String s, String k) {
		// Creates the record on first use, so even reads can add an empty record to the store.
		Object userRecord = UserRecordAPI.GetUserRecord(s, k);
		if (userRecord == null) {
			userRecord = UserRecordAPI.AddUserRecord(s, k);
		if (userRecord == null) {
			Log.getInstance().write(75, "Watched: Failed to create UserRecord.");
			}
		}
		return userRecord;
	}

	/**
	 * @return Array of YouTube ids in our watched history.
	 */
	static public String[] getAllWatched() {
		Object userRecord = getUserRecord(store, watchedKey);
		if (userRecord == null) {
			return null;
		}
		return UserRecordAPI.GetUserRecordNames(userRecord);
	}
	
	/**
	 * @return Array of YouTube ids with a tracked duration.
	 */
	static public String[] getAllDuration() {
		Object userRecord = getUserRecord(store, durationKey);
		if (userRecord == null) {
			return null;
		}
		return UserRecordAPI.GetUserRecordNames(userRecord);
	}
	
	static public boolean deleteAllWatched() {
		Object userRecord = getUserRecord(store, watchedKey);
		if (userRecord == null) {
			return false;
		}
		// Deletes the whole record; the next access re-creates it empty.
		return UserRecordAPI.DeleteUserRecord(userRecord);
	}
	
	static public boolean deleteAllDuration() {
		Object userRecord = getUserRecord(store, durationKey);
		if (userRecord == null) {
			return false;
		}
		return UserRecordAPI.DeleteUserRecord(userRecord);
	}
	
	static public boolean deleteAllAiring() {
		Object userRecord = getUserRecord(store, airingKey);
		if (userRecord == null) {
			return false;
		}
		return UserRecordAPI.DeleteUserRecord(userRecord);
	}
	
	
	
	/**
	 * Utility functions to work with mapping video ids to airing ids.
	 */
	static public boolean setAiringForVideoId(String videoId, String airingId) {
		// Check for invalid data.
		if(videoId == null || videoId.isEmpty()) {
			return false;
		}
		Object userRecord = getUserRecord(store, airingKey);
		if(userRecord == null) {
			return false;
		}
		// A null airingId is passed through as is; the same null write is how the remove methods
		// clear an entry.
		UserRecordAPI.SetUserRecordData(userRecord, videoId, airingId);		
		return true;
	}
	
	/**
	 * @param videoId YouTube id for which to retrieve the airing id
	 * @return Airing id mapped to a YouTube video.
	 */
	static public String getAiringForVideoId(String videoId) {
		// Check for invalid data.
		if(videoId == null || videoId.isEmpty()) {
			return null;
		}
		Object userRecord = getUserRecord(store, airingKey);
		if(userRecord == null) {
			return null;
		}
		return UserRecordAPI.GetUserRecordData(userRecord, videoId);
	}

	
	// Implementation for tracking how much watched.

	/**
	 * Utility functions to work with tracking watched time. 
	 * setWatchedTime, setDuration, getWatchedTime, getDuration, removeWatchedTime, removeDuration
	 *
	 * "Watched" User Record. Keys are YouTube video ids. Data is time in ms watched.
	 * "Duration" User Record. Keys are YouTube video ids. Data is video duration in ms.
	 * Functions work with time in ms. 0 -- Not watched, (Duration - 5000) -- Watched, Long.MAX_VALUE -- Fully watched.
	 * 5000 default value in case we didn't capture the duration.
	 * "youtube_consider_watched" Configuration option defines how much of a video needs to be watched (in ms) before
	 * we consider it watched. Defaults to 5000ms.
	 */
	
	/**
	 * Set watched time in ms for a YouTube video id.
	 * @param videoId YouTube id
	 * @param ms Time in ms watched.
	 */
	static public boolean setWatchedTime(String videoId, Long ms) {
		// Check for invalid data.
		if(videoId == null || videoId.isEmpty()) {
			return false;
		}
		Object userRecord = getUserRecord(store, watchedKey);
		if(userRecord == null) {
			return false;
		}
		// Throws NullPointerException if ms is null, after the record may already have been
		// created.
		UserRecordAPI.SetUserRecordData(userRecord, videoId, ms.toString());
		return true;
	}
	
	/**
	 * Set duration in ms for a YouTube video id.
	 * @param videoId YouTube id
	 * @param ms Duration in ms.
	 */
	static public boolean setDuration(String videoId, Long ms) {
		// Check for invalid data.
		if(videoId == null || videoId.isEmpty()) {
			return false;
		}
		Object userRecord = getUserRecord(store, durationKey);
		if(userRecord == null) {
			return false;
		}
		UserRecordAPI.SetUserRecordData(userRecord, videoId, ms.toString());		
		return true;
	}

	/**
	 * @param videoId YouTube id for which to retrieve time
	 * @return Watched time in ms for a YouTube video.
	 */
	static public long getWatchedTime(String videoId) {
		// Check for invalid data.
		if(videoId == null || videoId.isEmpty()) {
			return 0;
		}
		Object userRecord = getUserRecord(store, watchedKey);
		if(userRecord == null) {
			return 0;
		}
		String s = UserRecordAPI.GetUserRecordData(userRecord, videoId);
		if(s == null || s.isEmpty()) {
			return 0;
		}
		long watched = 0;
		try {
			// Corrupt stored text is read as 0, the same as never watched.
			watched = Long.parseLong(s);
		}
		catch(NumberFormatException e) {
		}
		return watched;
	}

	/**
	 * @param videoId YouTube id for which to retrieve duration
	 * @return Duration in ms for a YouTube video.
	 */
	static public long getDuration(String videoId) {
		// Check for invalid data.
		if(videoId == null || videoId.isEmpty()) {
			return 0;
		}
		Object userRecord = getUserRecord(store, durationKey);
		if(userRecord == null) {
			return 0;
		}
		long duration = 0;
		String s = UserRecordAPI.GetUserRecordData(userRecord, videoId);
		if(s == null || s.isEmpty()) {
			return 0;
		}
		try {
			duration = Long.parseLong(s);
		}
		catch(NumberFormatException e) {
		}
		return duration;
	}

	/**
	 * Remove a watched entry entirely.
	 * @param videoId YouTube id
	 */
	static public boolean removeWatchedTime(String videoId) {
		if(videoId == null || videoId.isEmpty()) {
			return false;
		}
		Object userRecord = getUserRecord(store, watchedKey);
		if(userRecord == null) {
			return false;
		}
		// Writing null removes the key, so getWatchedTime then returns 0.
		UserRecordAPI.SetUserRecordData(userRecord, videoId, null);		
		return true;
	}

	/**
	 * Remove a duration entry entirely.
	 * @param videoId YouTube id
	 */
	static public boolean removeDuration(String videoId) {
		if(videoId == null || videoId.isEmpty()) {
			return false;
		}
		Object userRecord = getUserRecord(store, durationKey);
		if(userRecord == null) {
			return false;
		}
		UserRecordAPI.SetUserRecordData(userRecord, videoId, null);
		return true;
	}

	/**
	 * Determine watched percentage for a video.
	 * @param videoId the YouTube id of the video to check
	 * @return Percentage watched
	 */
	static public float getWatchedPercent(String videoId) {
		long watchedMs = Watched.getWatchedTime(videoId);
		// Returns a ratio, not a percentage: 30000 watched of 60000 gives 0.5. After setWatched
		// with no duration it stays 0, since duration is checked next; with one it is 1.
		if(watchedMs == 0) {
			return 0f; // Unwatched
		}
		long durationMs = Watched.getDuration(videoId);
		if(durationMs == 0) {
			return 0f; // Never tracked duration
		}
		return (float)Math.min(watchedMs, durationMs) / durationMs;
	}
	
	/**
	 * Determine if a video is already watched or not.
	 * @param videoId the YouTube id of the video to check
	 * @return True - watched, False - not watched
	 */
	static public boolean isWatched(String videoId) {
		// Check for invalid data.
		if(videoId == null || videoId.isEmpty()) {
			return false;
		}
		// If we have a matching airing, then check its value.
		String airingId = Watched.getAiringForVideoId(videoId);
		if(airingId != null && !airingId.isEmpty()){
			// A stored airing id that is not an integer throws NumberFormatException to the
			// caller.
			int id = Integer.parseInt(airingId);
			Object airing = AiringAPI.GetAiringForID(id);
			if(airing != null) {
				// A linked SageTV airing decides the answer and the internal record is ignored; if
				// the airing is gone it falls through to the internal store.
				return AiringAPI.IsWatched(airing);
			}
		}
		// Didn't have a match.  Check internal store.
		long duration = Watched.getDuration(videoId);
		long watched = Watched.getWatchedTime(videoId);
		// Long.MAX_VALUE is the marker setWatched writes when no duration is known.
		if(duration == 0 && watched == Long.MAX_VALUE) {
			return true; // Fully watched and duration is unknown, so we'll go with the MAX_VALUE here.
		}
		// Has it exceeded where we would consider it watched?
		String s = Configuration.GetProperty("youtube_consider_watched", "5000");
		// A non-numeric youtube_consider_watched value throws NumberFormatException.
		long ms = Long.parseLong(s); // TODO: Handle if we don't have a valid long.
		if(duration == 0) {
			return false; // If we don't have a value, do not have enough information to make determination.
		}
		else {
			// Watched when less than the threshold remains: a duration of 60000 with 56000 watched
			// leaves 4000, under the 5000 default, so true. MAX_VALUE with a known duration gives
			// a negative remainder, also true.
			return ((duration - watched) < ms );
		}
	}

	/**
	 * Track video as being fully watched.
	 * @param videoId YouTube id
	 */
	static public void setWatched(String videoId) {
		// Check for invalid data.
		if(videoId == null || videoId.isEmpty()) {
			return;
		}
		// Update our internal store.
		long duration = getDuration(videoId);
		if(duration == 0) {
			// With no duration, the MAX_VALUE marker is written so isWatched can still report
			// watched.
			setWatchedTime(videoId, Long.MAX_VALUE);
		}
		else {
			setWatchedTime(videoId, duration);
		}
	}

	/**
	 * Track video as being unwatched.
	 * @param videoId YouTube id
	 */
	static public void clearWatched(String videoId) {
		// Check for invalid data.
		if(videoId == null || videoId.isEmpty()) {
			return;
		}
		// Update our internal store.
		setWatchedTime(videoId, 0L);
	}

	/**
	 * 
	 * @return List of YouTube video ids from past airings followed by those we've tracked.
	 */
	static private List<String> getWatchedHistoryIds(List<Object> pastAirings) {
		// History ids come from the Duration record, not the Watched record, so videos whose
		// duration was never stored are left out.
		String[] videoIds = Watched.getAllDuration();
		List<String> videoIdList = new ArrayList<String>();
		if(pastAirings != null) {
			for (Object airing: pastAirings){
				String id = MonitorJob.getVideoIdFromMediaFile(airing);
				if(id != null && !id.isEmpty()) {
					videoIdList.add(id);
				}
			}
		}
		if(videoIds != null && videoIds.length > 0) {
			for (String id: videoIds){
				// No de-duplication; an id present in both sources appears twice.
				videoIdList.add(id);
			}
		}
		return videoIdList;
	}

	/**
	 * 
	 * @return Video search result list for all watched videos in watched history
	 */
	static public List<Video> getWatchedHistory(List<Object> pastAirings) {
		List<String> list = Watched.getWatchedHistoryIds(pastAirings);
		if(list == null || list.isEmpty()) {
			return null;
		}
		String videoIds = Util.listToString(list);
		if(videoIds == null || videoIds.isEmpty()) {
			return null;
		}
		// Ids are joined into one string for a single lookup; null is returned when there is
		// nothing to look up.
		return new Videos().getAllVideosForId(videoIds);
	}
}
