package solrelio.youtube;

import sagex.api.UserRecordAPI;

/**
 * RecordingHistory contains the history of which youtube videos have been played.
 * The history is kept in a UserRecord identified by store & key.
 * <p>
 * Each entry's <b>name</b> is the youtube videoID.
 * The user data contains the <b>watched time</b> of the video.
 */
public class RecordingHistory
{
	final static String store = "solrelio.youtube";
	final static String key = "RecordingHistory";
	String videoId = null;
	
	public RecordingHistory (String id)
	{
		videoId = id;
	}

	/**
	 * Returns the existing record or creates it. It is null only when creation also fails, and
	 * every caller treats null as having no history.
	 */
	private static Object getUserRecord (String s, String k)
	{
		Object userRecord = UserRecordAPI.GetUserRecord (s, k);

		if (userRecord == null)
		{
			userRecord = UserRecordAPI.AddUserRecord(s, k);
			if (userRecord == null)
			{
				Log.getInstance().write (75, "RecordingHistory: Failed to create UserRecord.");
			}
		}
		return userRecord;
	}

	public static boolean deleteAllHistory()
	{
		Object userRecord = getUserRecord (store, key);
		if (userRecord == null)
			return false;
		else
			return UserRecordAPI.DeleteUserRecord(userRecord);		
	}

	/**
	 * The names are video IDs, one per watched video.
	 */
	public static String[] getAllHistory()
	{
		Object userRecord = getUserRecord (store, key);
		if (userRecord == null)
			return null;
		else
			return UserRecordAPI.GetUserRecordNames (userRecord);
	}

	public void setWatchedTime (Long watchedTime)
	{
		Object userRecord = getUserRecord (store, key);
		if (userRecord != null)
		{
			// Each video has one entry keyed by its ID, so a later call overwrites the earlier
			// watched time.
			UserRecordAPI.SetUserRecordData (userRecord, videoId, watchedTime.toString());
		}
	}

	public String getWatchedTimeAsString()
	{
		Object userRecord = getUserRecord (store, key);
		if (userRecord == null)
			return null;
		else
			return UserRecordAPI.GetUserRecordData (userRecord, videoId);
	}

	public long getWatchedTime()
	{
		// A missing entry gives a null string, which Long.parseLong rejects. That case and any
		// other parse failure return 0.
		try
		{
			return Long.parseLong(getWatchedTimeAsString());
		}
		catch (Exception ex) { }

		return 0;
	}

}
