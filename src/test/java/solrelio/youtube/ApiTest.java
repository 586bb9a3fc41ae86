/*
 * Checks the API wrappers against known data after signing a user in once for the class: counts,
 * titles and order for searches, videos, channels, sections, playlists, subscriptions, activities
 * and categories. Quota.getUsage is read before and after repeated calls to show that cached
 * answers cost nothing and a fresh search page costs 100. One test revokes the access token to
 * show that failed requests give empty lists or null and leave no wrong entry in the caches, then
 * puts the token back.
 */
package solrelio.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.services.youtube.model.Activity;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import sagex.api.Configuration;

/** Search, videos, channels with sections and playlists, subscriptions, categories. */
public class ApiTest extends HostFixture {

    @BeforeClass
    public static void signInUser() throws Exception {
        // Runs once before all tests, so requests carry an OAuth token; the revoked-token test
        // relies on replacing it.
        signIn();
    }

    /**
     * Keeps list order, so assertions on these titles check order as well as names.
     */
    private static List<String> channelTitles(List<Channel> channels) {
        List<String> titles = new ArrayList<String>();
        for (Channel channel : channels)
            titles.add(Channels.getTitle(channel));
        return titles;
    }

    @Test
    public void searchPagesThroughResultsAndCachesThem() {
        Search search = new Search("date");
        List<SearchResult> results = new ArrayList<SearchResult>(search.searchByKeyword("daily minute"));
        // A full first page is 50, the size Search asks for.
        assertEquals(50, results.size());
        List<SearchResult> second = search.getNextPage();
        // The second page is short and has no next token, so the third call returns null.
        assertEquals(11, second.size());
        assertNull(search.getNextPage());
        results.addAll(second);

        List<Video> videos = Videos.searchListToVideoList(results);
        // The 61 results give 60 videos, and their channels come down to one title.
        assertEquals(60, videos.size());
        // Order "date" puts the newest upload first and the oldest last.
        assertEquals("Daily Minute 2026-10-30", Videos.getTitle(videos.get(0)));
        assertEquals("Daily Minute 2026-09-01", Videos.getTitle(videos.get(59)));
        assertEquals(java.util.Arrays.asList("Daily Minute"), channelTitles(Channels.searchListToChannelList(results)));

        // A new Search with the same order and keyword hits the shared static cache, so usage
        // stays; after clearCache the same search costs one page, 100.
        int usage = Quota.getUsage();
        assertEquals(50, new Search("date").searchByKeyword("daily minute").size());
        assertEquals("a cached search costs nothing", usage, Quota.getUsage());
        Search.clearCache();
        new Search("date").searchByKeyword("daily minute");
        assertEquals(usage + 100, Quota.getUsage());

        // Order "title" on a channel: four results, with KNIFE second.
        List<SearchResult> byChannel = new Search("title").searchByChannelId(COOKING);
        assertEquals(4, byChannel.size());
        assertEquals(KNIFE, Search.getVideoId(byChannel.get(1)));
    }

    @Test
    public void videosComeFromChartsIdsAndPlaylists() {
        Videos videos = new Videos();
        assertEquals("Black Holes Explained", Videos.getTitle(videos.getChartedVideos().get(0)));
        // Asked for up to 100, the charts run out at 72.
        assertEquals(72, new Videos().getAllChartedVideos(100).size());
        assertEquals(java.util.Arrays.asList("Fingerstyle Basics", "Live at the Harbor", "Morning Guitar", "The Slow Waltz"),
                titles(new Videos().getAllChartedVideosForCategory("10")));

        // Builds a playlist id by replacing the first two characters of the channel id DAILY with
        // "UU".
        List<Video> daily = new Videos().getVideosForPlaylist("UU" + DAILY.substring(2));
        assertEquals("60 ids take two requests of at most 50", 60, daily.size());
        StringBuilder ids = new StringBuilder();
        for (Video video : daily)
            ids.append(ids.length() == 0 ? "" : ",").append(Videos.getId(video));
        // Rejoins the 60 ids with commas, so the lookup by id must split them into groups again.
        assertEquals(60, new Videos().getAllVideosForId(ids.toString()).size());

        Video atom = new Videos().getVideoInfo("F27TWfzdPK2");
        assertEquals("An Atom's Journey", Videos.getTitle(atom));
        // One hour, two minutes and three seconds is 3,600,000 + 120,000 + 3,000 = 3,723,000
        // milliseconds.
        assertEquals(3723000, Videos.getDurationAsMillis(atom));
        assertEquals("1 hour 2 minutes 3 seconds", Videos.getDuration(atom));
        assertEquals("PG-13", Videos.getMpaaRatingFormatted(atom));

        // Writes the favorites straight into the server property that FavoriteVideo reads.
        Configuration.SetServerProperty(FavoriteVideo.PROPERTY_FAVORITE_VIDEOS, OMELETTE + "," + GUITAR + "," + KNIFE);
        List<Video> favorites = Videos.getAllFavoriteVideos();
        assertEquals(java.util.Arrays.asList("Knife Skills", "Morning Guitar", "The Perfect Omelette"),
                titles(Videos.sortByTitle(favorites)));
        // Sorted by date, Morning Guitar is third of the three.
        assertEquals("Morning Guitar", Videos.getTitle(Videos.sortByDate(favorites).get(2)));
        // Marking GUITAR watched drops it from the unwatched lookup, which keeps the other ids in
        // the order given.
        Watched.setWatched(GUITAR);
        assertEquals(java.util.Arrays.asList("The Perfect Omelette", "Knife Skills"),
                titles(new Videos().getAllUnwatchedVideosForId(OMELETTE + "," + GUITAR + "," + KNIFE)));
    }

    @Test
    public void channelsSectionsAndPlaylists() {
        assertEquals(java.util.Arrays.asList("The Cooking Corner", "Science Hour"),
                channelTitles(new Channels().getAllChannelsForId(COOKING + "," + SCIENCE)));
        assertEquals("Acoustic Sessions", Channels.getTitle(new Channels().getChannelInfo(MUSIC)));
        assertEquals(java.util.Arrays.asList("Acoustic Sessions"), channelTitles(new Channels().getAllChannelsForCategory("GCTXVzaWM")));
        // Favorite channels come back in the order the property lists them.
        Configuration.SetServerProperty(FavoriteChannel.PROPERTY_FAVORITE_CHANNELS, MUSIC + "," + DAILY);
        assertEquals(java.util.Arrays.asList("Acoustic Sessions", "Daily Minute"), channelTitles(Channels.getAllFavoriteChannels()));
        assertEquals(java.util.Arrays.asList("Stand-in Viewer"), channelTitles(new Channels().getChannelForAuthorizedUser()));
        assertEquals(java.util.Arrays.asList("Acoustic Sessions", "The Cooking Corner", "Science Hour"),
                channelTitles(Channels.sortByTitle(Channels.getAllSubscribedChannels())));

        List<Playlist> popular = ChannelSections.getPopularVideoPlaylists(COOKING);
        assertEquals(1, popular.size());
        assertEquals("Best of the Cooking Corner", popular.get(0).getSnippet().getTitle());
        // These cases give null rather than an empty list.
        assertNull("a channel without popular uploads", ChannelSections.getPopularVideoPlaylists(MUSIC));
        assertNull("sections without content details", ChannelSections.getPopularVideoPlaylists(DAILY));
        assertNull(ChannelSections.getSubscribedChannels(DAILY));
        assertEquals(java.util.Arrays.asList("Science Hour", "Acoustic Sessions"), channelTitles(ChannelSections.getSubscribedChannels(COOKING)));
        assertEquals(java.util.Arrays.asList("Knife Skills", "The Perfect Omelette"),
                titles(new Videos().getVideosForPlaylist(popular.get(0).getId())));
        // Two ids fit in one request of at most 50.
        assertEquals(2, new Playlists().getAllPlaylistsForId("PLstandinBestOfCooking0001,PLstandinScienceFavorites02").size());
        // Three items come from a single page, well under the max of 500.
        assertEquals(3, new PlaylistItems().getAllPlaylistItems("PLstandinScienceFavorites02", 500).size());
    }

    @Test
    public void subscriptionsAndActivities() {
        List<Subscription> subscriptions = new Subscriptions().getAllSubscriptionsForAuthorizedUser();
        assertEquals(3, subscriptions.size());
        assertTrue(Subscriptions.isSubscribedChannel(SCIENCE));
        assertFalse(Subscriptions.isSubscribedChannel(DAILY));
        // SCIENCE is both subscribed and a favorite, yet appears once among the three ids.
        assertEquals(java.util.Arrays.asList(SCIENCE, COOKING, MUSIC),
                Subscriptions.combineSubscribedAndFavorites(subscriptions, java.util.Arrays.asList(SCIENCE)));

        List<Activity> channel = new Activities().getAllActivitiesForChannel(COOKING);
        assertEquals(4, channel.size());
        assertEquals(OMELETTE, Activities.getUploadVideoId(channel.get(0)));
        assertEquals(16, new Activities().getAllActivitiesForUser().size());
        List<Activity> liked = new Activities().getAllActivitiesForVideo(USER, GUITAR, 50);
        // One activity ties the user to GUITAR, and its type is a like.
        assertEquals(1, liked.size());
        assertEquals("like", Activities.getType(liked.get(0)));
        assertEquals(java.util.Arrays.asList("How Magnets Work", "Knife Skills"), titles(new Activities().getRecommendedVideos()));
    }

    @Test
    public void failedRequestsReturnNothingOfAnEarlierCall() {
        Videos videos = new Videos();
        // Only the Videos instance skips the cache; the Channels and Activities calls below avoid
        // cached answers by asking for SCIENCE instead of the COOKING ids fetched first.
        videos.setSkipCacheCheck(true);
        Channels channels = new Channels();
        Activities activities = new Activities();
        // These calls run with the valid token and succeed.
        assertEquals(50, videos.getChartedVideos().size());
        assertEquals(1, channels.getChannelForId(COOKING).size());
        assertEquals(4, activities.getActivitiesForChannel(COOKING).size());

        // The access token is revoked, so every request fails.
        String token = DeviceAuth.getUsableAccessToken();
        // Storing "revoked" as the access token makes every request fail until the finally block.
        DeviceAuth.addTokenToDatastore(DeviceAuth.NAME_ACCESS_TOKEN, "revoked");
        try {
            // This instance skips the cache, so the failed request is what answers.
            assertTrue(videos.getChartedVideos().isEmpty());
            assertTrue(videos.getVideoForId(BREAD).isEmpty());
            // A single-video lookup gives null where the list lookups give an empty list.
            assertNull(videos.getVideoInfo(BREAD));
            assertNull(channels.getChannelForId(SCIENCE));
            assertTrue(activities.getActivitiesForChannel(SCIENCE).isEmpty());
        } finally {
            // Restores the saved token so later tests still sign their requests.
            DeviceAuth.addTokenToDatastore(DeviceAuth.NAME_ACCESS_TOKEN, token);
        }
        // A new instance that does check the cache still gets the right title, so the failed calls
        // stored nothing for BREAD.
        assertEquals("nothing wrong was cached", "A Quick Bread", Videos.getTitle(new Videos().getVideoInfo(BREAD)));
    }

    @Test
    public void videoCategoriesAreCached() {
        List<VideoCategory> categories = new VideoCategories().getVideoCategories();
        assertEquals(6, categories.size());
        assertEquals("Music", VideoCategories.getTitle(categories.get(1)));
        int usage = Quota.getUsage();
        // The second fetch, from a new instance, leaves usage unchanged, so categories are cached
        // across instances.
        assertEquals(6, new VideoCategories().getVideoCategories().size());
        assertEquals(usage, Quota.getUsage());
    }
}
