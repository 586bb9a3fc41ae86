package solrelio.youtube;

import com.google.api.services.youtube.model.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import sagex.api.Configuration;

/**
 * The periodic check of the favorite channels: their newest videos are queued for download unless
 * they are queued already, imported, deleted by the user, or watched while the channel's
 * FetchWatched value is "false". The values of each favorite channel are server properties named
 * youtube_favorite_channel_ID_NAME.
 */
public class FavoriteManager extends TimerTask {
	static final String PROPERTY_PREFIX = "youtube_favorite_channel_";

	// The Favorite Manager scheduled last; stop ends it.
	static FavoriteManager current = null;
	private volatile boolean stopped = false;

	public FavoriteManager() {
		// Each new instance replaces current, so stop reaches only the one constructed last.
		current = this;
	}

	/**
	 * The stored text of a favorite channel's value, "" when it was never written.
	 */
	static String getRawValue(String channelId, String name) {
		return Configuration.GetServerProperty(PROPERTY_PREFIX + channelId + "_" + name, "");
	}

	private static void setRawValue(String channelId, String name, String value) {
		Configuration.SetServerProperty(PROPERTY_PREFIX + channelId + "_" + name, value);
	}

	static void setFetchWatched(String channelId, boolean fetchWatched) {
		setRawValue(channelId, "FetchWatched", Boolean.toString(fetchWatched));
	}

	static void setIncWhatsNew(String channelId, boolean incWhatsNew) {
		setRawValue(channelId, "IncWhatsNew", Boolean.toString(incWhatsNew));
	}

	private static List<String> getDeleted(String channelId) {
		String ids = getRawValue(channelId, "Deleted");
		// This is copied into an ArrayList because the Arrays.asList view cannot grow or shrink,
		// and callers add and remove ids.
		return new ArrayList<String>(ids.isEmpty() ? new ArrayList<String>() : Arrays.asList(ids.split(",")));
	}

	/**
	 * Records, for a favorite channel only, that the user deleted one of its videos.
	 */
	static void setHasBeenDeleted(String channelId, String videoId, boolean deleted) {
		if (!FavoriteChannel.isFavorite(channelId)) {
			return;
		}
		List<String> ids = getDeleted(channelId);
		// Removing first keeps an id listed at most once. Adding it back puts it at the end.
		ids.remove(videoId);
		if (deleted) {
			ids.add(videoId);
		}
		// An empty list is written as null rather than as an empty string.
		setRawValue(channelId, "Deleted", ids.isEmpty() ? null : Util.listToString(ids));
		Log.getInstance().write(25, "FavoriteManager.setHasBeenDeleted: " + channelId + ":" + videoId + ":" + deleted);
	}

	/**
	 * Ends a check in progress and the later runs of the Favorite Manager scheduled last.
	 */
	public static void stop() {
		if (current != null) {
			current.stopped = true;
			current.cancel();
		}
	}

	@Override
	public void run() {
		String[] channels = FavoriteChannel.getAll();
		if (channels == null) {
			Log.getInstance().write(25, "FavoriteManager: No Favorite Channels defined.");
			return;
		}
		for (String channelId : channels) {
			// Any value but "false", including "" when never written, counts as fetching watched
			// videos.
			boolean fetchWatched = !getRawValue(channelId, "FetchWatched").equals("false");
			List<String> deleted = getDeleted(channelId);
			Search search = new Search("date");
			// The cache is bypassed so each periodic check sees new uploads, not a page from an
			// earlier run.
			search.setSkipCacheCheck(true);
			for (SearchResult result : search.searchByChannelId(channelId)) {
				String videoId = Search.getVideoId(result);
				// This is checked per result, so a stop lands mid-channel but only after that
				// channel's search request.
				if (stopped) {
					Log.getInstance().write(25, "FavoriteManager: Stopped.");
					return;
				}
				// The video is skipped when it has no id, is queued already, has a media file, was
				// deleted by the user, or was watched while watched videos are not fetched.
				if (videoId == null || JobManager.getInstance().getQueue().contains(videoId)
						|| MonitorJob.hasVideoMediaFile(videoId) || deleted.contains(videoId)
						|| (!fetchWatched && Videos.isWatched(videoId))) {
					continue;
				}
				Log.getInstance().write(25, "FavoriteManager: Queuing " + videoId + " of " + channelId);
				JobManager.getInstance().startDownload(videoId);
			}
		}
	}
}
