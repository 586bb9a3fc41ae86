/*
 * Keeps a bounded list of search terms in one user record. Each entry's name is the term, source
 * and entry time joined by semicolons, and its data is the bare term. Adding checks for the term
 * case-insensitively. Once the count reaches maxSize, it evicts the entry with the smallest time,
 * then writes the new one. Every read goes back to the record through getAllValues, so size,
 * lookup and ordering reflect what is stored. maxSize lives only in a static field, so it starts
 * at 10 each time the class loads.
 */
package solrelio.youtube;

import java.util.Arrays;
import java.util.Collections;

import sagex.api.UserRecordAPI;

public class SearchHistory 
{
	final static String store = "solrelio.youtube";
	final static String key = "SearchHistory";

	// List maxSize (default is 10)
	static int maxSize = 10;

	public static void setMaxSize (int size)
	{
		// Zero or negative sizes are ignored and the old limit stays.
		if (size <= 0) return;
		
		maxSize = size;

		// Reduce history if we have too many entries now
		while (getSize() > maxSize)
		{
			// Lowering the limit evicts by time, oldest first: with 12 entries and a new size of
			// 10, the two entries with the smallest times go.
			removeHistory (getOldestValue());
		}

		Log.getInstance().write (25, "SearchHistory: Set maxSize to " + size);
	}
	
	public static int getMaxSize()
	{
		return maxSize;
	}
	
	public static int getSize()
	{
		String[] values = getAllValues();
		if (values == null)
			return 0;
		else
			return values.length;
	}

	/**
	 * Fetches the shared record and creates it on first use; it returns null only when creation
	 * also fails, and every caller treats that as failure.
	 */
	private static Object getUserRecord (String s, String k)
	{
		Object userRecord = UserRecordAPI.GetUserRecord (s, k);

		if (userRecord == null)
		{
			userRecord = UserRecordAPI.AddUserRecord(s, k);
			if (userRecord == null)
			{
				Log.getInstance().write (75, "SearchHistory: Failed to create UserRecord.");
			}
		}
		return userRecord;
	}

	// Clears all history
	public static boolean deleteAllHistory()
	{
		Object userRecord = getUserRecord (store, key);
		if (userRecord == null)
			return false;
		else
		{
			Log.getInstance().write (25, "SearchHistory.deleteAllHistory: History has been deleted.");
			return UserRecordAPI.DeleteUserRecord(userRecord);		
		}
	}

	// Adds a single term to the history list
	public static boolean addHistory (String term, String source)
	{
		if (term == null || term.isEmpty())
			return false;

		if (source == null || source.isEmpty())
			return false;

		// A duplicate is reported as success without touching the stored entry, so its original
		// time and source stay.
		if (isInHistory(term))
			return true;

		Object userRecord = getUserRecord (store, key);
		if (userRecord == null)
			return false;

		// If history buffer is full then delete oldest entry first
		if( getSize() >= maxSize)
		{
			// Evicting before writing keeps the count at maxSize: with maxSize 10 and 10 stored
			// entries, one is removed and the new one brings it back to 10.
			removeHistory(getOldestValue());
		}

		// The new value is stamped with the current time. Its joined form becomes the entry name
		// and the bare term becomes the data.
		SearchHistoryValue value = new SearchHistoryValue(term, source);
		String thisTerm = value.getValue();
		Log.getInstance().write (25, "SearchHistory.addHistory: Adding " + thisTerm);
		UserRecordAPI.SetUserRecordData (userRecord, thisTerm, term);
		printHistory();
		return true;
	}

	// Removes a single term from the history list
	private static boolean removeHistory (String value)
	{
		if (value == null || value.isEmpty())
			return false;

		Object userRecord = getUserRecord (store, key);
		if (userRecord == null)
			return false;
		else 
		{
			Log.getInstance().write (25, "SearchHistory.removeHistory: Removing " + value);
			// An entry is cleared by writing null data under its name. The name must be the full
			// joined value, not the bare term.
			UserRecordAPI.SetUserRecordData (userRecord, value, null);
			return true;
		}
	}

	private static String[] getAllValues()
	{
		Object userRecord = getUserRecord (store, key);
		if (userRecord == null)
			return null;
		else
			return UserRecordAPI.GetUserRecordNames (userRecord);
	}

	private static boolean isInHistory (String term)
	{
		if (term == null || term.isEmpty())
			return false;

		String[] values = getAllValues();
		if (values == null || values.length == 0)
			return false;

		for (String value : values)
		{
			// Stored names are parsed back so only the term part is compared, ignoring case:
			// "Cats" matches "cats;ui;123".
			SearchHistoryValue v = new SearchHistoryValue(value);
			if (term.equalsIgnoreCase(v.getTerm()))
				return true;
		}
		return false;
	} 

	private static String getOldestValue()
	{
		String[] values = getAllValues();
		if (values == null || values.length == 0)
			return null;

		String oldestValue = null;
		// Every entry can be chosen, including one stamped 0 or in the future, so an entry is
		// always found while the history holds any.
		long time = Long.MAX_VALUE;

		for (String thisValue : values)
		{
			SearchHistoryValue v = new SearchHistoryValue(thisValue);
			Long thisTime = v.getTime();
			// Using <= lets a later entry with an equal time replace an earlier one, so among ties
			// the last name in record order wins: times 5, 3, 3 pick the third entry.
			if (thisTime <= time)
			{
				oldestValue = thisValue;
				time = thisTime;
			}
		}
		Log.getInstance().write (25, "SearchHistory.getOldest: " + oldestValue);
		return oldestValue;
	}

	private static String getNewestValue()
	{
		String[] values = getAllValues();
		if (values == null || values.length == 0)
			return null;

		String newestValue = null;
		// Starting at 0 with a strict comparison means entries stamped 0 or earlier are never
		// chosen and ties keep the first; if no time is positive the result is null.
		long time = 0;

		for (String thisValue : values)
		{
			SearchHistoryValue v = new SearchHistoryValue(thisValue);
			Long thisTime = v.getTime();
			if (thisTime > time)
			{
				newestValue = thisValue;
				time = thisTime;
			}
		}
		Log.getInstance().write (25, "SearchHistory.getNewest: " + newestValue);
		return newestValue;
	}

	public static String[] getSortedHistory (boolean descending)
	{
		String[] rawValues = getAllValues();

		// Convert to SearchHistoryValue objects
		SearchHistoryValue[] history = new SearchHistoryValue [rawValues.length];
		for (int i=0; i < rawValues.length; i++)
		{
			// Each name is parsed so the sort can use its stored time.
			history[i] = new SearchHistoryValue(rawValues[i]);
		}

		// Sort the history objects using the time associated with them
		Arrays.sort (history, descending ? Collections.reverseOrder(SearchHistoryValue.SearchHistoryValueComparator)
				: SearchHistoryValue.SearchHistoryValueComparator);

		// Extract terms from the objects and return array
		String[] sortedTerms = new String [history.length];
		for (int i=0; i < history.length; i++)
		{
			// Only terms are returned, with source and time dropped.
			sortedTerms[i] = history[i].getTerm();
		}
		return sortedTerms;
	}

	// Returns time that value was added
	public static long getTime (String value)
	{
		// The parser gives a name with no time part the current time, so such names report now.
		return new SearchHistoryValue(value).getTime();
	}

	private static void printHistory()
	{
		String[] history = getAllValues();

		if (history == null || history.length == 0)
		{
			Log.getInstance().write (0, "SearchHistory: Nothing in the history.");
		}
		else
		{
			for (String v : history)
			{
				Log.getInstance().write (0, "SearchHistory: " + v);
			}
		}
	}

}
