package solrelio.youtube;

import sagex.api.Configuration;

public class Quota
{
	static String QUOTA_PROPERTY = "youtube_total_quota_";

	/**
	 * Add quota to the total usage amount for the specified apikey.
	 * The quota is stored as a new property for the specified apikey
	 */
	static void addQuota (Integer cost)
	{               
		String apiKey = Search.getKeyFromProperties();
		// Usage is kept per API key, so a different key starts its own total from "0".
		String currentUsageString = Configuration.GetServerProperty (QUOTA_PROPERTY+apiKey, "0");
		Integer currentUsage = Integer.parseInt(currentUsageString);
		// For example, a stored "100" plus a cost of 3 writes back "103".
		Integer newUsage = currentUsage + cost;

		Log.getInstance().write (25, "Quota.addQuota: Total quota usage is now " + newUsage.toString());
		Configuration.SetServerProperty(QUOTA_PROPERTY+apiKey, newUsage.toString());
	}
	
	/**
	 * Read current total quota usage.
	 */
	static int getUsage()
	{
		String apiKey = Search.getKeyFromProperties();
		String currentUsageString = Configuration.GetServerProperty (QUOTA_PROPERTY+apiKey, "0");
		return Integer.parseInt (currentUsageString);
	}
}
