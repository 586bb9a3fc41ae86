package solrelio.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Subscription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import sagex.api.Configuration;
import sagex.api.Utility;

public class Channels {

   private List<Channel>          channelsResultList = null;

   private String                 apiKey     = null;

   YouTube.Channels.List          search;

   private String                 kind             = null;
   private String                 etag             = null;
   private String                 nextPageToken    = null;
   private String                 prevPageToken    = null;
   private int                    totalResults     = 0;
   private int                    resultsPerPage   = 0;
   private boolean skipCacheCheck = false;

   // Cache variables used to avoid calling the YouTube API multiple times for
   // the same result.  The caches are emptied by clearCache().
   private static Map<String, List<Channel>> searchByIdMap               = new HashMap<String, List<Channel>>();
   private static Map<String, List<Channel>> searchByCategoryIdMap = new HashMap<String, List<Channel>>();
   private static Map<String, Channel>       channelInfoMap              = new HashMap<String, Channel>();

   /**
    * Constructor
    */
   public Channels() {
      apiKey = Search.getKeyFromProperties();
      skipCacheCheck = false;
   }

   /**
    *  Clear all of the caches.
    */
   public static void clearCache() {
      Log.getInstance().write(25, "Channels.clearCache: Cleared.");
      searchByIdMap.clear();
      searchByCategoryIdMap.clear();
      channelInfoMap.clear();
   }
   
   /**
    * Skip the cache.
    * @param value
    */
   public void setSkipCacheCheck(boolean value) {
      skipCacheCheck = value;
   }
   
   /**
    * Used to retrieve the setting of the skipCacheCheck flag.
    * 
    * @return boolean
    */
   public boolean getSkipCacheCheck() {
      return skipCacheCheck;
   }

   /**
    * Gets the first page of channels for a category.
    * 
    * @param categoryId
    * @return List of channels
    */
   public List<Channel> getChannelsForCategory(String categoryId) {

      // Cleared so that a failed request returns nothing of an earlier query.
      nextPageToken = null;
      channelsResultList = null;
      try {
         // This object is used to make YouTube Data API requests. The last
         // argument is required, but since we don't need anything
         // initialized when the HttpRequest is initialized, we override
         // the interface and provide a no-op function.
         YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
            }
         }).setApplicationName("YouTube for SageTV").build();

         // Define the request for the channel details.
         search = youtube.channels().list("snippet,contentDetails,topicDetails,statistics");
         search.setKey(apiKey);
         String accessToken = DeviceAuth.getUsableAccessToken();
         if (accessToken != null) {
            search.setOauthToken(accessToken);
         }
         search.setPart("snippet,contentDetails,topicDetails,statistics");
         search.setCategoryId(categoryId);
         search.setMaxResults(50L);
         Quota.addQuota(9);
         ChannelListResponse searchResponse = search.execute();

         kind = searchResponse.getKind();
         etag = searchResponse.getEtag();
         nextPageToken = searchResponse.getNextPageToken();
         prevPageToken = searchResponse.getPrevPageToken();

         channelsResultList = searchResponse.getItems();

         Log.getInstance().write(25, "Channels.getChannelsForCategory: kind:" + kind + " etag:" + etag + " nextPageToken:" + nextPageToken + " prevPageToken:" + prevPageToken
               + " totalResults:" + totalResults + " resultsPerPage:" + resultsPerPage);

      } catch (GoogleJsonResponseException e) {
         Log.getInstance().write(75, "Channels.getChannelsForCategory: JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
      } catch (IOException e) {
         Log.getInstance().write(75, "Channels.getChannelsForCategory: IOException. " + e.getCause() + " : " + e.getMessage());
      } catch (Throwable t) {
         t.printStackTrace();
      }

      if (channelsResultList == null) {
         channelsResultList = new ArrayList<Channel>();
      }
      Log.getInstance().write(25, "Channels.getChannelsForCategory: Size of items " + channelsResultList.size());

      return channelsResultList;
      
   }

   /**
    * In order to prevent the user from having to press next page a large number
    * of times, we're going to do the paging internally. We will call
    * getChannelsForCategory to load the first page, then use getNextPage to get
    * the remaining pages.
    * 
    * @param categoryId
    * @return List of channels
    */
   public List<Channel> getAllChannelsForCategory(String categoryId) {
      return getAllChannelsForCategory(categoryId, 500);
   }

   /**
    * @param categoryId
    * @param max The maximum desired number of results 
    * @return List of channels
    */
   public List<Channel> getAllChannelsForCategory(String categoryId, int max) {

      // The cache is consulted before any request, so a cached category returns the same list
      // object every time; callers that modify it change the cached copy. setSkipCacheCheck(true)
      // bypasses the lookup but a fresh non-empty result still replaces the entry.
      if (!skipCacheCheck && searchByCategoryIdMap.containsKey(categoryId)) {
         // Return the items from the cache.
         Log.getInstance().write(25, "Channels.getAllChannelsForCategory: Returning results from cache.");
         return searchByCategoryIdMap.get(categoryId);
      }

      List<Channel> resultList = getChannelsForCategory(categoryId);

      if (resultList == null || resultList.isEmpty()) {
         return resultList;
      }

      // Paging stops once the accumulated size reaches max, but a whole page is appended at a
      // time, so the result can exceed max by up to one page (e.g. max 120 with 50 per page gives
      // 150). getNextPage clears nextPageToken before each request, so a failed request ends the
      // loop.
      while (nextPageToken != null && !nextPageToken.isEmpty() && resultList.size() < max) {
         List<Channel> nextList = getNextPage();
         if (nextList != null) {
            resultList.addAll(nextList);
         }
      }

      if (!resultList.isEmpty()) {
         searchByCategoryIdMap.put(categoryId, resultList);
      }

      return resultList;
   }

   /**
    * Get the next page based on the pageToken
    * 
    * @return List of channels
    */
   public List<Channel> getNextPage() {

      // The request object in search is reused from the most recent call, so this only continues
      // the query issued last by this instance; calling it before any query leaves nextPageToken
      // null and returns null.
      if (nextPageToken == null || nextPageToken.isEmpty()) {
         return null;
      }

      search.setPageToken(nextPageToken);
      // Cleared so that a failed request ends paging instead of repeating it.
      nextPageToken = null;
      channelsResultList = null;

      try {
         Quota.addQuota(9);
         ChannelListResponse searchResponse = search.execute();

         channelsResultList = searchResponse.getItems();
         nextPageToken = searchResponse.getNextPageToken();
         prevPageToken = searchResponse.getPrevPageToken();

      } catch (GoogleJsonResponseException e) {
         Log.getInstance().write(75, "Channels.getNextPage: JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
      } catch (IOException e) {
         Log.getInstance().write(75, "Channels.getNextPage: IOException. " + e.getCause() + " : " + e.getMessage());
      } catch (Throwable t) {
         t.printStackTrace();
      }

      if (channelsResultList == null) {
         channelsResultList = new ArrayList<Channel>();
      }
      Log.getInstance().write(25, "Channels.getNextPage: Size of items " + channelsResultList.size());

      return channelsResultList;
   }

   /**
    * 
    * @param id
    * @return List of channels
    */
   public List<Channel> getAllChannelsForId(String id) {

      if (id == null || id.isEmpty()) {
         return null;
      }
      
      if (!skipCacheCheck && searchByIdMap.containsKey(id)) {
         // Return the items from the cache.
         Log.getInstance().write(25, "Channels.getAllChannelsForId: Returning results from cache.");
         return searchByIdMap.get(id);
      }
      String[] parts = id.split(",");

      // Fifty ids or fewer go out as one request and are not stored in searchByIdMap here.
      if (parts.length <= 50) {
         return getChannelForId(id);
      }

      String channelIds = null;

      List<Channel> channelList = new ArrayList<Channel>();

      int totalAdded = 0;

      // Query the ids in batches of 50.
      for (String thisId : parts) {
         if (channelIds == null) {
            channelIds = thisId;
         } else {
            channelIds = channelIds + "," + thisId;
         }

         totalAdded++;
         if ((totalAdded % 50) == 0) {
            List<Channel> list = getChannelForId(channelIds);
            if (list != null) {
               channelList.addAll(list);
            }
            channelIds = null;
            totalAdded = 0;
         }

      }

      // Sends the final partial group, if any ids are left after the last full group of fifty.
      if (channelIds != null) {
         List<Channel> list = getChannelForId(channelIds);
         if (list != null) {
            channelList.addAll(list);
         }
      }

      // Empty results are not cached, so a failed lookup is retried on the next call.
      if (!channelList.isEmpty()) {
         // Store the result in the cache
         searchByIdMap.put(id, channelList);
      }

      return channelList;
   }

   /**
    * 
    * @param id
    * @return List of channels
    */
   public List<Channel> getChannelForId(String id) {

      if (id == null || id.isEmpty()) {
         Log.getInstance().write(25, "Channels.getChannelForId: null id.");
         return null;
      }

      // Every call builds a new client and request; the request object replaces search, so a later
      // getNextPage continues this query instead of an earlier one.
      channelsResultList = null;
      try {
         YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
            }
         }).setApplicationName("YouTube for SageTV").build();

         // Define the request for the channel details.
         search = youtube.channels().list("snippet,contentDetails,topicDetails,statistics");
         search.setKey(apiKey);
         String accessToken = DeviceAuth.getUsableAccessToken();
         if (accessToken != null) {
            search.setOauthToken(accessToken);
         }
         search.setPart("snippet,contentDetails,topicDetails,statistics");
         search.setId(id);
         // Quota is counted before execute, so a request that fails is still counted.
         Quota.addQuota(9);
         ChannelListResponse searchResponse = search.execute();

         kind = searchResponse.getKind();
         etag = searchResponse.getEtag();
         nextPageToken = searchResponse.getNextPageToken();
         prevPageToken = searchResponse.getPrevPageToken();

         channelsResultList = searchResponse.getItems();

         Log.getInstance().write(25, "Channels.getChannelForId: kind:" + kind + " etag:" + etag + " nextPageToken:" + nextPageToken + " prevPageToken:" + prevPageToken + " totalResults:"
               + totalResults + " resultsPerPage:" + resultsPerPage);

      } catch (GoogleJsonResponseException e) {
         Log.getInstance().write(75, "Channels.getChannelForId: JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
      } catch (IOException e) {
         Log.getInstance().write(75, "Channels.getChannelForId: IOException. " + e.getCause() + " : " + e.getMessage());
      } catch (Throwable t) {
         t.printStackTrace();
      }

      // A failed request leaves channelsResultList null. An empty response yields null rather than
      // an empty list.
      if (channelsResultList == null || channelsResultList.isEmpty()) {
         return null;
      }
      return channelsResultList;
   }

   /**
    * 
    * @return Channel for authorized user
    */
   public List<Channel> getChannelForAuthorizedUser() {

      // Without a logged-on user no request is sent; setMine needs the user's own token to
      // identify the channel.
      if (!DeviceAuth.isLoggedOn()) {
         Log.getInstance().write(25, "Channels.getChannelForAuthorizedUser: User is not logged on.");
         return null;
      }

      channelsResultList = null;
      try {
         YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
            }
         }).setApplicationName("YouTube for SageTV").build();

         // Define the request for the channel details.
         search = youtube.channels().list("snippet,contentDetails,topicDetails,statistics");
         search.setKey(apiKey);
         String accessToken = DeviceAuth.getUsableAccessToken();
         if (accessToken != null) {
            search.setOauthToken(accessToken);
         }
         search.setPart("snippet,contentDetails,topicDetails,statistics");
         search.setMine(true);
         Quota.addQuota(9);
         ChannelListResponse searchResponse = search.execute();

         kind = searchResponse.getKind();
         etag = searchResponse.getEtag();
         nextPageToken = searchResponse.getNextPageToken();
         prevPageToken = searchResponse.getPrevPageToken();

         channelsResultList = searchResponse.getItems();

         Log.getInstance().write(25, "Channels.getChannelForAuthorizedUser: kind:" + kind + " etag:" + etag + " nextPageToken:" + nextPageToken + " prevPageToken:" + prevPageToken
               + " totalResults:" + totalResults + " resultsPerPage:" + resultsPerPage);

      } catch (GoogleJsonResponseException e) {
         Log.getInstance().write(75, "Channels.getChannelForAuthorizedUser: JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
      } catch (IOException e) {
         Log.getInstance().write(75, "Channels.getChannelForAuthorizedUser: IOException. " + e.getCause() + " : " + e.getMessage());
      } catch (Throwable t) {
         t.printStackTrace();
      }

      if (channelsResultList == null || channelsResultList.isEmpty()) {
         return null;
      }

      return channelsResultList;
   }

   /**
    * Gets the detailed info for a channel
    * 
    * @param id
    * @return Channel
    */
   public Channel getChannelInfo(String id) {

      if (id == null || id.isEmpty()) {
         Log.getInstance().write(25, "Channels.getChannelInfo: null id.");
         return null;
      }

      // Cached per single id; only the first channel in the response is kept and returned.
      if (!skipCacheCheck && channelInfoMap.containsKey(id)) {
         // Return the items from the cache.
         Log.getInstance().write(25, "Channels.getChannelInfo: Returning results from cache.");
         return channelInfoMap.get(id);
      }

      channelsResultList = null;
      try {
         YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
            }
         }).setApplicationName("YouTube for SageTV").build();

         // Define the request for the channel details.
         search = youtube.channels().list("snippet,contentDetails,statistics,topicDetails,status");
         search.setKey(apiKey);
         String accessToken = DeviceAuth.getUsableAccessToken();
         if (accessToken != null) {
            search.setOauthToken(accessToken);
         }
         search.setPart("snippet,contentDetails,statistics,topicDetails,status");
         search.setId(id);
         // This request asks for the extra "status" part and counts 11 quota units instead of 9.
         Quota.addQuota(11);
         ChannelListResponse searchResponse = search.execute();

         kind = searchResponse.getKind();
         etag = searchResponse.getEtag();
         nextPageToken = searchResponse.getNextPageToken();
         prevPageToken = searchResponse.getPrevPageToken();

         channelsResultList = searchResponse.getItems();

         Log.getInstance().write(25, "Channels.getChannelInfo: kind:" + kind + " etag:" + etag + " nextPageToken:" + nextPageToken + " prevPageToken:" + prevPageToken + " totalResults:"
               + totalResults + " resultsPerPage:" + resultsPerPage);

      } catch (GoogleJsonResponseException e) {
         Log.getInstance().write(75, "Channels.getChannelInfo: JSON error. " + e.getStatusCode() + " : " + (e.getDetails() == null ? e.getStatusMessage() : e.getDetails().getMessage()));
      } catch (IOException e) {
         Log.getInstance().write(75, "Channels.getChannelInfo: IOException. " + e.getCause() + " : " + e.getMessage());
      } catch (Throwable t) {
         t.printStackTrace();
      }

      if (channelsResultList == null || channelsResultList.isEmpty()) {
         return null;
      }

      channelInfoMap.put(id, channelsResultList.get(0));
      return channelsResultList.get(0);
   }

   /**
    * Given a list of SearchResults, returns a list of Channels.
    * 
    * @param searchList
    * @return List of Channels
    */
   public static List<Channel> searchListToChannelList(List<SearchResult> searchList) {

      if (searchList == null || searchList.isEmpty()) {
         return null;
      }

      String channelIds = null;

      List<Channel> channelList = new ArrayList<Channel>();

      int totalAdded = 0;

      for (SearchResult search : searchList) {
         // Only search results whose id kind is a channel are collected; video and playlist
         // results are skipped and do not count toward the group of fifty.
         if (Search.getIdKind(search).contains("youtube#channel")) {
            totalAdded++;
            String chanId = Search.getChannelId(search);
            if (channelIds == null) {
               channelIds = chanId;
            } else {
               channelIds = channelIds + "," + chanId;
            }

            // Each group of fifty ids, joined with commas, is looked up as a single cache key, so
            // the cache is reused only when exactly the same group in the same order comes up
            // again.
            if ((totalAdded % 50) == 0) {
               Log.getInstance().write(25, "Channels.searchListToChannelList: ChannelIds " + channelIds);
               List<Channel> cList = getFromCacheIfPossible(channelIds);
               if (cList != null && !cList.isEmpty()) {
                  channelList.addAll(cList);
               }
               totalAdded = 0;
               channelIds = null;
            }
         }
      }

      if (channelIds != null) {
         Log.getInstance().write(25, "Channels.searchListToChannelList: ChannelIds " + channelIds);
         List<Channel> cList = getFromCacheIfPossible(channelIds);
         if (cList != null && !cList.isEmpty()) {
            channelList.addAll(cList);
         }
      }

      return channelList;
   }

   /**
    * Given a list of subscriptions, returns a channel list
    * 
    * @param subList
    * @return List of Channels
    */
   public static List<Channel> subscriptionListToChannelList(List<Subscription> subList) {
      if (subList == null || subList.isEmpty()) {
         return null;
      }

      String channelIds = null;

      List<Channel> channelList = new ArrayList<Channel>();

      int totalAdded = 0;

      for (Subscription sub : subList) {
         // Entries whose kind is not a subscription are skipped and do not count toward the group
         // of fifty.
         if (Subscriptions.getKind(sub).contains("youtube#subscription")) {
            totalAdded++;
            String chanId = Subscriptions.getResourceChannelId(sub);
            if (channelIds == null) {
               channelIds = chanId;
            } else {
               channelIds = channelIds + "," + chanId;
            }

            if ((totalAdded % 50) == 0) {
               Log.getInstance().write(25, "Channels.subscriptionListToChannelList: ChannelIds " + channelIds);
               List<Channel> cList = getFromCacheIfPossible(channelIds);
               if (cList != null && !cList.isEmpty()) {
                  channelList.addAll(cList);
               }
               totalAdded = 0;
               channelIds = null;
            }
         }
      }

      if (channelIds != null) {
         Log.getInstance().write(25, "Channels.subscriptionListToChannelList: ChannelIds " + channelIds);
         List<Channel> cList = getFromCacheIfPossible(channelIds);
         if (cList != null && !cList.isEmpty()) {
            channelList.addAll(cList);
         }
      }

      return channelList;
   }
   
   /**
    * Checks the searchByIdMap for a cached result.  Issues a search if not found.
    * @param channelIds
    * @return List of Channel 
    */
   private static List<Channel> getFromCacheIfPossible(String channelIds) {
      List<Channel> cList;
      // This static helper always reads the cache and ignores any instance's skipCacheCheck flag.
      if (searchByIdMap.containsKey(channelIds)) {
         // Retrieve the search results from the cache map.
         Log.getInstance().write(25, "Channels.getFromCacheIfPossible: Returning results from cache.");
         cList = searchByIdMap.get(channelIds);
      } else {
         // Retrieve the channels from YouTube
         Channels channels = new Channels();
         cList = channels.getChannelForId(channelIds);
         if (cList != null && !cList.isEmpty()) {
         // Store the results in the map.
         searchByIdMap.put(channelIds, cList);
         }
      }
      return cList;
   }

   /**
    * 
    * @return List of favorite channels
    */
   public static List<Channel> getAllFavoriteChannels() {
      String[] favoriteChannels = FavoriteChannel.getAll();
      // Returns an empty list, never null, when there are no favorites.
      if (favoriteChannels == null || favoriteChannels.length == 0) {
         return new ArrayList<Channel>();
      }
      String idString = null;
      for (String channelId : favoriteChannels) {
         if (idString == null) {
            idString = channelId;
         } else {
            idString = idString + "," + channelId;
         }
      }

      Log.getInstance().write(25, "Channels.getAllFavoriteVideos: ChannelIds " + idString);
      Channels channels = new Channels();
      // getAllChannelsForId splits the joined string back into groups of fifty when there are more
      // than fifty favorites.
      return channels.getAllChannelsForId(idString);
   }

   /**
    * 
    * @return List of all subscribed channels
    */
   public static List<Channel> getAllSubscribedChannels() {

      // Returns an empty list when logged off but null when the subscription fetch gives nothing,
      // so callers must handle both.
      if (!DeviceAuth.isLoggedOn()) {
         return new ArrayList<Channel>();
      }

      // Get all of the subscriptions for the authorized user
      Subscriptions subs = new Subscriptions();
      List<Subscription> list = subs.getAllSubscriptionsForAuthorizedUser();

      if (list != null && !list.isEmpty()) {
         return subscriptionListToChannelList(list);
      }

      return null;
   }

   /**
    * 
    * @param channel
    * @return Kind
    */
   public static String getKind(Channel channel) {
      // isEmpty() is the model's map check: a Channel with no fields set is treated like null.
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getKind();
   }

   /**
    * 
    * @param channel
    * @return Etag
    */
   public static String getEtag(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getEtag();
   }

   /**
    * 
    * @param channel
    * @return Id
    */
   public static String getId(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getId();
   }

   /**
    * 
    * @param channel
    * @return Title
    */
   public static String getTitle(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      // Only the channel itself is checked; a channel without a snippet throws
      // NullPointerException here. The same applies to the other getters that read snippet,
      // contentDetails or statistics.
      return channel.getSnippet().getTitle();
   }

   /**
    * 
    * @param channel
    * @return Description
    */
   public static String getDescription(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getSnippet().getDescription();
   }

   /**
    * 
    * @param channel
    * @return Published at
    */
   public static String getPublishedAt(Channel channel) {

      // Here each step of the chain is checked, so a channel with a missing snippet or date
      // returns null instead of throwing.
      if ((channel == null) || channel.isEmpty() || channel.getSnippet() == null || channel.getSnippet().getPublishedAt() == null) {
         return null;
      }
      // Since we are dealing with epoch time, a long should be more than adequate.
      DateTime jodaTime = new DateTime(channel.getSnippet().getPublishedAt().toString());
      long millis = jodaTime.getMillis();
      return Utility.PrintDateShort(millis);
   }

   public static String getPublishedAtAsISO8601(Channel channel) {
      if ((channel == null) || channel.isEmpty() || channel.getSnippet() == null || channel.getSnippet().getPublishedAt() == null) {
         return null;
      }
      return channel.getSnippet().getPublishedAt().toString();
   }

   /**
    * 
    * @param channel
    * @return Country
    */
   public static String getCountry(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getSnippet().getCountry();
   }

   /**
    * 
    * @param channel
    * @return Default thumbnail URL
    */
   public static String getThumbnailUrl(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getSnippet().getThumbnails().getDefault().getUrl();
   }

   /**
    * 
    * @param channel
    * @return High thumbnail URL
    */
   public static String getHighThumbnailUrl(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getSnippet().getThumbnails().getHigh().getUrl();
   }

   /**
    * 
    * @param channel
    * @return Medium thumbnail URL
    */
   public static String getMediumThumbnailUrl(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getSnippet().getThumbnails().getMedium().getUrl();
   }

   public static String getMaxresThumbnailUrl(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      // Any exception from a missing maxres entry is swallowed and the default thumbnail is
      // returned instead, which can still throw if the snippet or default entry is missing.
      try {
         return channel.getSnippet().getThumbnails().getMaxres().getUrl();
      } catch (Exception e) {
         // Sometimes the maxres object is missing - if this is the case, try to return the default.
      }
      // Default to the low resolution
      return getThumbnailUrl(channel);
   }

   public static String getStandardThumbnailUrl(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getSnippet().getThumbnails().getStandard().getUrl();
   }

   /**
    * 
    * @param channel
    * @return Google+ user Id
    */
   public static String getGooglePlusId(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getContentDetails().getGooglePlusUserId();
   }

   /**
    * 
    * @param channel
    * @return Favorites
    */
   public static String getFavorites(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getContentDetails().getRelatedPlaylists().getFavorites();
   }

   public static String getLikes(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getContentDetails().getRelatedPlaylists().getLikes();
   }

   public static String getUploads(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getContentDetails().getRelatedPlaylists().getUploads();
   }

   public static String getWatchHistory(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getContentDetails().getRelatedPlaylists().getWatchHistory();
   }

   public static String getWatchLater(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getContentDetails().getRelatedPlaylists().getWatchLater();
   }

   public static String getViewCount(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getStatistics().getViewCount().toString();
   }

   public static long getViewCountAsLong(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         // Returns 0 for a null or empty channel, so 0 cannot be told apart from a real count of
         // zero.
         return 0;
      }
      return channel.getStatistics().getViewCount().longValue();
   }

   public static String getCommentCount(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getStatistics().getCommentCount().toString();
   }

   public static long getCommentCountAsLong(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return 0;
      }
      return channel.getStatistics().getCommentCount().longValue();
   }

   public static String getSubscriberCount(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getStatistics().getSubscriberCount().toString();
   }

   public static long getSubscriberCountAsLong(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return 0;
      }
      return channel.getStatistics().getSubscriberCount().longValue();
   }

   public static String getVideoCount(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      return channel.getStatistics().getVideoCount().toString();
   }

   public static long getVideoCountAsLong(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return 0;
      }
      return channel.getStatistics().getVideoCount().longValue();
   }

   public static List<String> getTopicIds(Channel channel) {
      if ((channel == null) || channel.isEmpty()) {
         return null;
      }
      // topicDetails is optional in a response, so it is checked before reading the ids.
      if (channel.getTopicDetails() == null) {
         return null;
      }
      return channel.getTopicDetails().getTopicIds();
   }

   /**
    * Sorting comparator that sorts by title
    */
   public static class TitleComparator implements Comparator<Channel> {
      @Override
      public int compare(Channel first, Channel second) {

         // Nulls sort after non-null channels, and channels without a title sort after titled
         // ones.
         if (first == null) {
            return ((second == null) ? 0 : 1);
         }

         if (second == null) {
            return -1;
         }

         String firstTitle = Channels.getTitle(first);
         String secondTitle = Channels.getTitle(second);

         // If both are null, mark them as equal
         if (firstTitle == null) {
            return (secondTitle == null) ? 0 : 1;
         }

         if (secondTitle == null) {
            return -1;
         }

         // Strip the leading articles before sorting, if desired.
         if ((Configuration.GetProperty("ui/ignore_the_when_sorting", "true")).equalsIgnoreCase("true")) {
            firstTitle = Util.stripLeadingArticles(firstTitle);
            secondTitle = Util.stripLeadingArticles(secondTitle);
         }
         
         // The comparison ignores case, so titles differing only in case compare equal and keep
         // their input order, since Collections.sort is stable.
         return firstTitle.compareToIgnoreCase(secondTitle);
      }
   };

   /** Sorts by title */
   public static List<Channel> sortByTitle(List<Channel> unsortedList) {
      if (unsortedList == null || unsortedList.isEmpty()) {
         return unsortedList;
      }
      // Sorts the given list in place and returns that same list, which may be a cached list
      // shared with other callers.
      Collections.sort(unsortedList, new TitleComparator());
      return unsortedList;
   }
   
   
   /**
    * If for some reason we wind up with a mixed list where we need to separate
    * the videos from the playlists, we can test each Object against this 
    * function.
    */
   public static boolean isChannel(Object o) {
      return (o instanceof Channel);
   }

   public static void printChannelList(List<Channel> channels) {
      System.out.println("YT: Printing Channel list.");

      if (channels == null || channels.isEmpty()) {
         return;
      }

      // Loop through and show the titles
      for (Channel chan : channels) {
         System.out.println("YT:   Channel name = "+ getTitle(chan));
      }
   }
   
   /**
    * Given two lists of channels, return a list that contains the combined
    * set of channels from list1 and list2, making sure that there is no
    * duplication.
    * @param list1
    * @param list2
    * @return List of Channels 
    */
   public static List<Channel> dataUnion(List<Channel> list1, List<Channel> list2) {
      // If list1 is empty, just return list2
      if (list1 == null || list1.isEmpty()) {
         // When one side is empty the other list itself is returned, not a copy, and it is not
         // checked for duplicates.
         return ((list2 == null) ? new ArrayList<Channel>() : list2);
      } else {
         // If list2 is empty, return list1
         if (list2 == null || list2.isEmpty()) {
            return list1;
         }
      }
      
      List<Channel> newList = new ArrayList<Channel>();
      // The id lookup is a linear search, so merging costs O(n²); channels without an id share the
      // null id, so only the first of them is kept.
      List<String>  channelIds = new ArrayList<String>();
      
      // list1 entries are added first, so when both lists contain the same id the list1 object
      // wins and list1 order is kept.
      for (Channel chan: list1) {
         if (!channelIds.contains(getId(chan))) {
            newList.add(chan);
            channelIds.add(getId(chan));
         }
      }
      
      for (Channel chan: list2) {
         if (!channelIds.contains(getId(chan))) {
            newList.add(chan);
            channelIds.add(getId(chan));
         }
      }
      
      return newList;
   }

      
}
