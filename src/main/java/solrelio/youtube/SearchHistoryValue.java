package solrelio.youtube;

import java.util.Comparator;

import sagex.api.Utility;

/**
 * SearchHistoryValue is an object which encapsulates the information that we store into the user record 
 * as part of the search history.  It is initialized either from its parts (namely for the purpose of writing the
 * value itself to a UserRecord) or from a UserRecord entry.
 * <p>
 * This object contains the following information:
 * <ul>
 * <li>String term representing a search term entered by the user
 * <li>String source the search term was entered from
 * <li>long time when the search term was entered by the user
 * </ul>
 */
public class SearchHistoryValue implements Comparator<SearchHistoryValue>
{
	String term = null;
	String source = null;
	Long time = null;

	SearchHistoryValue (String term, String source, long time)
	{
		this.term = term;
		this.source = source;
		this.time = time;
	}

	// Create a value from a search string and the UI source from where it was entered
	SearchHistoryValue (String term, String source)
	{
		this.term = term;
		this.source = source;
		time = Utility.Time();
	}
	
	/**
	 * Construct an object from a UserRecord entry name which consists of:
	 * term ; sourceLabel ; time
	 */
	SearchHistoryValue (String whole)
	{
		if (whole == null || whole.isEmpty())
		{
			term = "";
			source = "";
			time = 0L;
			Log.getInstance().write (75, "Value: null parameter.");
			return;
		}

		// A term containing ';' splits into more than three parts; the last two are then the source
		// and the time. A string of only delimiters, such as ";;", splits into zero parts.
		String[] parts = whole.split(";");
		if (parts == null || parts.length == 0)	
		{
			term = "";
			source = "";
			time = 0L;
			Log.getInstance().write (75, "Value: null parts " + whole);
			return;
		}

		switch (parts.length)
		{
		case 1: // no delimter, term only
			term = whole;
			source = "";
			// Entries without a time are given the current time, so they sort as newest.
			time = Utility.Time();
			break;

		case 2: // no time, term + source
			term = parts[0];
			source = parts[1];
			time = Utility.Time();
			break;

		case 3: // usual happy path
			term = parts[0];
			source = parts[1];
			// A non-numeric time field throws NumberFormatException out of this constructor.
			time = Long.parseLong (parts[2]);
			break;

		default: // the term itself contains ';'
			term = whole.substring(0, whole.lastIndexOf(';', whole.lastIndexOf(';') - 1));
			source = parts[parts.length - 2];
			time = Long.parseLong (parts[parts.length - 1]);
		} 
	}

	String getTerm()
	{
		return term;
	}

	String getSource()
	{
		return source;
	}

	long getTime()
	{
		return time;
	}

	/**
	 * Gets the entire string that will be stored in the SearchHistory UserRecord
	 * <p>term ; source ; time
	 */
	String getValue()
	{
		// This is the inverse of the three-part parse. For example, ("cats", "search", 1000) gives
		// "cats;search;1000".
		return term + ";" + source + ";" + time.toString(); 
	}

	/**
	 * Orders by ascending time, the same order as SearchHistoryValueComparator.
	 */
	public int compare (SearchHistoryValue h1, SearchHistoryValue h2)
	{
		long t1 = h1.getTime();
		long t2 = h2.getTime();
		if (t1 == t2)
			return 0;
		else if (t1 > t2)
			return 1;
		else 
			return -1;
	}

	public static Comparator<SearchHistoryValue> SearchHistoryValueComparator = new Comparator<SearchHistoryValue>()
	{
		@Override
		public int compare (SearchHistoryValue v1, SearchHistoryValue v2)
		{
			// A null element compares equal to anything, so its position after sorting is not
			// defined by time.
			if (v1 == null || v2 == null)
				return 0;
			
			return Long.compare(v1.getTime(), v2.getTime());
		}
	};

}
