/*
 * Fetches the authorized user's YouTube subscriptions through the YouTube Data API and offers
 * static helpers that read fields from the returned Subscription objects.
 * getSubscriptionsForAuthorizedUser builds the request, keeps it in the search field and records
 * the next page token. getNextPage reuses that stored request with the token, so it only works
 * after a first-page call. getAllSubscriptionsForAuthorizedUser drives both until no token
 * remains, then rebuilds the static subscribedChannels list that isSubscribedChannel and
 * isSubscribedOrFavoriteChannel read. Each request adds 6 to Quota before it runs, so failed
 * requests are counted too.
 */
package solrelio.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import sagex.api.Utility;

public class Subscriptions {

    /**
     * Items of the most recent page; set to null before each request and replaced by an empty list
     * when the request fails.
     */
    private List<Subscription> subscriptionResultList = null;
    /**
     * Shared by every instance and rebuilt only by getAllSubscriptionsForAuthorizedUser; it holds
     * a null entry for any subscription whose resource id is missing.
     */
    static List<String> subscribedChannels = new ArrayList<String>();

    private String apiKey = null;

    /**
     * Request built by getSubscriptionsForAuthorizedUser and reused by getNextPage; null until a
     * first-page call has had a usable access token.
     */
    YouTube.Subscriptions.List search;

    /**
     * kind, etag, totalResults and resultsPerPage are set only by the first-page request;
     * nextPageToken drives the paging loop.
     */
    private String kind = null;
    private String etag = null;
    private String nextPageToken = null;
    private String prevPageToken = null;
    private int totalResults = 0;
    private int resultsPerPage = 0;
    
    private boolean skipCacheCheck = false;

    public Subscriptions() {     
        // The key is read once here, so every request from this instance uses the value present at
        // construction.
        apiKey = Search.getKeyFromProperties();
        skipCacheCheck = false;
    }
    public void setSkipCacheCheck(boolean value) {
        this.skipCacheCheck = value;
    }
    public boolean getSkipCacheCheck() {
        return skipCacheCheck;
    }
    
    /*
     * Fetches every page of the authorized user's subscriptions and
     * refreshes the static list of subscribed channel ids.
     */
	public List<Subscription> getAllSubscriptionsForAuthorizedUser() {
		try {
			// Starts a fresh fetch, which resets nextPageToken before the first request.
			List<Subscription> resultList = getSubscriptionsForAuthorizedUser();
			// Null means no usable access token and empty means a failed request or no
			// subscriptions; in both cases subscribedChannels keeps its earlier contents.
			if ((resultList == null) || resultList.isEmpty()) {
				return resultList;
			}
			// Ends when a response has no next token or a page request fails, since getNextPage
			// clears the token before executing. For example, 120 subscriptions at 50 per page
			// take three requests returning 50, 50 and 20 items, the last with no token.
			while ((nextPageToken != null) && !nextPageToken.isEmpty()) {
				List<Subscription> nextList = getNextPage();
				if (nextList != null) {
					resultList.addAll(nextList);
				}
			}
			// The static list is replaced only after all pages are collected, so until here
			// readers still see the previous result.
			subscribedChannels.clear();
			for (Subscription sub : resultList) {
				subscribedChannels.add(getResourceChannelId(sub));
			}
			return resultList; 
		} catch (Exception e) {
			// Any exception is logged and the method returns null instead of a partial list.
			Log.getInstance().write(75, "Subscriptions.getAllSubscriptionsForAuthorizedUser: Exception " + e.getMessage());
		}
		return null;
	} 
    
    // Tests the existence of the channel id in the static list
    public static boolean isSubscribedChannel(String id) {
    	// Null or empty ids are rejected without searching the list.
    	if ((id == null) || id.isEmpty()) return false;
    	return subscribedChannels.contains(id);
    }
    
    // Tests whether the channel is subscribed or in the favorite channels list
    public static boolean isSubscribedOrFavoriteChannel(String id) {
    	if ((id == null) || id.isEmpty()) return false;
    	// FavoriteChannel is consulted only when the id is not already in the subscribed list.
    	return  subscribedChannels.contains(id) || FavoriteChannel.isFavorite(id);
    }

	/* 
	 * Requests the first page of the authorized user's subscriptions and
	 * remembers the paging tokens for getNextPage.
	 */
    public List<Subscription> getSubscriptionsForAuthorizedUser() {
		// A null or empty token skips the request entirely and returns null, which callers can
		// tell apart from the empty list of a failed request.
		String accessCode = DeviceAuth.getUsableAccessToken();
		if ((accessCode != null) && !accessCode.isEmpty()) {
			// Cleared so that a failed request returns nothing of an earlier fetch.
			nextPageToken = null;
			subscriptionResultList = null;
			try {
				// This object is used to make YouTube Data API requests. The last
				// argument is required, but since we don't need anything
				// initialized when the HttpRequest is initialized, we override
				// the interface and provide a no-op function.
				YouTube youtube = new YouTube.Builder(new NetHttpTransport(),
						new JacksonFactory(), new HttpRequestInitializer() {
					public void initialize(HttpRequest request)
							throws IOException {
					}
				}).setApplicationName("YouTube for SageTV").build();

				// Define the API request for retrieving search results.
				search = youtube.subscriptions().list(
					"snippet,contentDetails,subscriberSnippet");
				search.setKey(apiKey);
				// setMine limits results to the channel owning the OAuth token set below.
				search.setMine(true);
				search.setPart("snippet,contentDetails,subscriberSnippet");
				search.setOauthToken(accessCode);
				search.setOrder("relevance");
				// With 50 items per page, the number of follow-up requests grows with the total
				// divided by 50.
				search.setMaxResults(Long.valueOf(50));

				// Quota is counted before execute, so a request that throws still uses up the 6
				// units.
				Quota.addQuota(6);
				SubscriptionListResponse searchResponse = search.execute();
				kind = searchResponse.getKind();
				etag = searchResponse.getEtag();
				nextPageToken = searchResponse.getNextPageToken();
				prevPageToken = searchResponse.getPrevPageToken();
				// When pageInfo is absent, totalResults and resultsPerPage keep the values from an
				// earlier fetch.
				if (searchResponse.getPageInfo() != null) {
					totalResults = searchResponse.getPageInfo().getTotalResults();
					resultsPerPage = searchResponse.getPageInfo()
							.getResultsPerPage();
				}
				subscriptionResultList = searchResponse.getItems();
				Log.getInstance().write(
						25,
						"Subscriptions.getSubscriptionsForAuthorizedUser: kind:"
								+ kind + " etag:" + etag + " nextPageToken:"
								+ nextPageToken + " prevPageToken:"
								+ prevPageToken + " totalResults:"
								+ totalResults + " resultsPerPage:"
								+ resultsPerPage);
			} catch (GoogleJsonResponseException e) {
				// The error details may be null, in which case the HTTP status message is logged
				// instead.
				Log.getInstance().write(75,"Subscriptions.getSubscriptionsForAuthorizedUser: JSON error. "
								+ e.getStatusCode() + " : "
								+ (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
			} catch (IOException e) {
				Log.getInstance().write(75,
						"Subscriptions.getSubscriptionsForAuthorizedUser: IOException. "
								+ e.getCause() + " : " + e.getMessage());
			} catch (Throwable t) {
				// Other failures go to standard error rather than the log, and the method still
				// returns an empty list below.
				t.printStackTrace();
			}
			// A failed request leaves the field null, which becomes an empty list.
			if (subscriptionResultList == null) {
				subscriptionResultList = new ArrayList<Subscription>();
			}
			Log.getInstance().write(25,
					"Subscriptions.getSubscriptionsForAuthorizedUser: Size of items "
							+ subscriptionResultList.size());
 
			// The returned list is the same object as the field, and
			// getAllSubscriptionsForAuthorizedUser appends later pages to it.
			return subscriptionResultList;
		} else {
			Log.getInstance().write(75,"Subscriptions.getSubscriptionsForAuthorizedUser: Invalid access code.");   
		}
		return null;
	}

	/**
	 * Returns null when there is no next token, an empty list when the request fails, and
	 * otherwise the items of the following page.
	 */
	public List<Subscription> getNextPage() {
		if ((nextPageToken != null) && !nextPageToken.isEmpty()) {
			// The stored request keeps the key, OAuth token, parts, order and page size of the
			// first-page request.
			search.setPageToken(nextPageToken);
			// Cleared so that a failed request ends paging instead of repeating it.
			nextPageToken = null;
			subscriptionResultList = null;
			try {
				Quota.addQuota(6);
				SubscriptionListResponse searchResponse = search.execute();
				// Only the items and the two tokens are updated for later pages; the totals stay
				// those of the first page.
				subscriptionResultList = searchResponse.getItems();
				nextPageToken = searchResponse.getNextPageToken();
				prevPageToken = searchResponse.getPrevPageToken();
			} catch (GoogleJsonResponseException e) {
				Log.getInstance().write(75,
						"Subscriptions.getNextPage: JSON error. " + e.getStatusCode()
								+ " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
			} catch (IOException e) {
				Log.getInstance().write(75,
						"Subscriptions.getNextPage: IOException. " + e.getCause() + " : "
								+ e.getMessage());
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (subscriptionResultList == null) {
				subscriptionResultList = new ArrayList<Subscription>();
			}
			Log.getInstance().write(25,
					"Subscriptions.getNextPage: Size of items " + subscriptionResultList.size());
			return subscriptionResultList;
		} 
		return null;
	}

    // Combine the favorites with the channel ids of the given subscriptions, skipping duplicates.
    public static List<String> combineSubscribedAndFavorites(List<Subscription> subscribed, List<String> favorites) {
    	// Favorites come first in their given order, then new subscription channel ids in list
    	// order. For example, favorites [A, B] and subscriptions to B and C give [A, B, C].
    	// Duplicates already inside favorites are kept.
    	List<String> results = new ArrayList<String>();
    	if (favorites != null) {
        	results.addAll(favorites);
    	}
    	if ((subscribed != null) && !subscribed.isEmpty())  {	
	    	for (Subscription sub : subscribed) {
	   			// contains is a linear scan, so the cost grows with the product of both list
	   			// sizes; a null channel id is added at most once.
	   			if (!results.contains(Subscriptions.getResourceChannelId(sub))) {
	   				results.add(Subscriptions.getResourceChannelId(sub));
	   			}
	   		}
    	}
    	return results;
    }
    
    /**
     * Writes to standard output, one line per field, using the maxres thumbnails with their
     * default-size fallback.
     */
    public static void printList(List<Subscription> list) {
		if ((list == null) || list.isEmpty()) return;
		for (Subscription sub : list) {
			System.out.println("YT: Subscriptions.printList: Kind=" + getKind(sub));
			System.out.println("YT: Subscriptions.printList: Etag=" + getEtag(sub));
			System.out.println("YT: Subscriptions.printList: ID=" + getId(sub));
			System.out.println("YT: Subscriptions.printList: PublishedAt=" + getPublishedAt(sub));
			System.out.println("YT: Subscriptions.printList: Channel Title=" + getChannelTitle(sub));
			System.out.println("YT: Subscriptions.printList: Title=" + getTitle(sub));
			System.out.println("YT: Subscriptions.printList: Description=" + getDescription(sub));
			System.out.println("YT: Subscriptions.printList: Resource Kind=" + getResourceKind(sub));
			System.out.println("YT: Subscriptions.printList: Resource Channel Id=" + getResourceChannelId(sub));
			System.out.println("YT: Subscriptions.printList: Channel Id=" + getChannelId(sub));
			System.out.println("YT: Subscriptions.printList: Thumbnail URL=" + getMaxresThumbnailUrl(sub));
			System.out.println("YT: Subscriptions.printList: Total Item Count=" + getTotalItemCount(sub));
			System.out.println("YT: Subscriptions.printList: New Item Count=" + getNewItemCount(sub));
			System.out.println("YT: Subscriptions.printList: Activity Type=" + getActivityType(sub));
			System.out.println("YT: Subscriptions.printList: Subscriber Title=" + getSubscriberTitle(sub));
			System.out.println("YT: Subscriptions.printList: Subscriber Description=" + getSubscriberDescription(sub));
			System.out.println("YT: Subscriptions.printList: Subscriber Channel Id=" + getSubscriberChannelId(sub));
			System.out.println("YT: Subscriptions.printList: Subscriber URL=" + getSubscriberMaxresThumbnailUrl(sub));
		}
	} 

	public static String getKind(Subscription sub) {
		// isEmpty treats a subscription with no parsed fields the same as null.
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getKind(); 
		}
		return null;
	}

	public static String getEtag(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getEtag(); 
		}
		return null;
	}

	public static String getId(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getId();
		}
		return null;
	} 

	public static String getPublishedAt(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			// The API timestamp's string form is parsed by Joda-Time to get epoch milliseconds for
			// SageTV's short date format.
			DateTime jodaTime = new DateTime(sub.getSnippet().getPublishedAt().toString());
			return Utility.PrintDateShort(jodaTime.getMillis());
		}
		return null;
	}

	public static String getChannelTitle(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSnippet().getChannelTitle();
		}
		return null;
	}

	public static String getTitle(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSnippet().getTitle();
		}
		return null;
	}

	public static String getDescription(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSnippet().getDescription();
		}
		return null;
	}

	public static String getResourceKind(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			// The resource id names the subscribed channel; a missing one yields null rather than
			// an exception.
			ResourceId resourceId = sub.getSnippet().getResourceId();
			if (resourceId == null) {
				return null;
			}
			return resourceId.getKind();
		}
		return null;
	}

	public static String getResourceChannelId(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			ResourceId resourceId = sub.getSnippet().getResourceId();
			if (resourceId == null) {
				return null;
			}
			return resourceId.getChannelId();
		}
		return null;
	}

	public static String getChannelId(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			// Reads the snippet's channel id, which is a different field from the resource channel
			// id above.
			return sub.getSnippet().getChannelId();
		}
		return null;
	}

	public static String getThumbnailUrl(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSnippet().getThumbnails().getDefault().getUrl();
		}
		return null;
	}

	public static String getHighThumbnailUrl(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSnippet().getThumbnails().getHigh().getUrl();
		}
		return null;
	}

	public static String getMediumThumbnailUrl(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSnippet().getThumbnails().getMedium().getUrl();
		}
		return null;
	}

	public static String getMaxresThumbnailUrl(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {	
			try {
				// Any exception, such as a missing maxres entry, falls back to the default-size
				// thumbnail, which has no such guard.
				return sub.getSnippet().getThumbnails().getMaxres().getUrl();				
			} catch (Exception e) {
				// This may mean the Max res is not available, return the default URL.
				return getThumbnailUrl(sub);
			}
		}
		return null;
	}

	public static String getStandardThumbnailUrl(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSnippet().getThumbnails().getStandard().getUrl();
		}
		return null;
	}

	public static long getTotalItemCount(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			// A null or empty subscription gives 0, so 0 can mean either absent or truly zero.
			return sub.getContentDetails().getTotalItemCount();
		}
		return 0;
	}

	public static long getNewItemCount(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getContentDetails().getNewItemCount();
		}
		return 0;
	}

	public static String getActivityType(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getContentDetails().getActivityType();
		}
		return null;
	}

	public static String getSubscriberTitle(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSubscriberSnippet().getTitle();
		}
		return null;
	}

	public static String getSubscriberDescription(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSubscriberSnippet().getDescription();
		}
		return null;
	}

	public static String getSubscriberChannelId(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSubscriberSnippet().getChannelId();
		}
		return null;
	}

	public static String getSubscriberThumbnailUrl(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSubscriberSnippet().getThumbnails().getDefault().getUrl();
		}
		return null;
	}

	public static String getSubscriberHighThumbnailUrl(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSubscriberSnippet().getThumbnails().getHigh().getUrl();
		}
		return null;
	}

	public static String getSubscriberMediumThumbnailUrl(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSubscriberSnippet().getThumbnails().getMedium().getUrl();
		}
		return null;
	}

	public static String getSubscriberMaxresThumbnailUrl(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {	
			try {
				// Same fallback as getMaxresThumbnailUrl, applied to the subscriber's thumbnails.
				return sub.getSubscriberSnippet().getThumbnails().getMaxres().getUrl();				
			} catch (Exception e) {
				// This may mean the Max res is not available, return the default URL.
				return getSubscriberThumbnailUrl(sub);
			}
		}
		return null;
	}

	public static String getSubscriberStandardThumbnailUrl(Subscription sub) {
		if ((sub != null) && !sub.isEmpty()) {			
			return sub.getSubscriberSnippet().getThumbnails().getStandard().getUrl();
		}
		return null;
	}
}
