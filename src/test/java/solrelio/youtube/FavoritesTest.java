/*
 * Checks that a FavoriteManager pass queues only videos from favorite channels that are not
 * already queued, imported, marked deleted or, unless fetching watched videos is on, watched. Also
 * checks the What's New lists for favorite channels and saved searches under each ordering and
 * grouping setting. Setup for the class makes COOKING and MUSIC favorites and marks OMELETTE
 * watched.
 */
package solrelio.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import sagex.api.Configuration;

/** The Favorite Manager's rules and What's New. */
public class FavoritesTest extends HostFixture {

    @BeforeClass
    public static void favorites() {
        Configuration.SetServerProperty(FavoriteChannel.PROPERTY_FAVORITE_CHANNELS, COOKING + ", " + MUSIC);
        Configuration.SetServerProperty(Plugin.PROPERTY_RECORD_DIRECTORY, LIBRARY.getPath());
        // OMELETTE is skipped by FavoriteManager until fetching watched videos is turned on for
        // its channel.
        Watched.setWatched(OMELETTE);
    }

    @Test
    public void favoriteManagerQueuesOnlyNewVideos() throws Exception {
        JobManager.start();
        // Downloads are paused so queued videos stay in the queue where the test can read them.
        Configuration.SetServerProperty(Plugin.PROPERTY_PAUSE_DOWNLOAD, "true");
        Configuration.SetServerProperty(FavoriteChannel.PROPERTY_FAVORITE_CHANNELS, COOKING);
        FavoriteManager.setFetchWatched(COOKING, false);
        // KNIFE is queued, PASTA imported and BREAD marked deleted, one reason each to skip a
        // video.
        JobManager.getInstance().startDownload(KNIFE);
        File clip = new File("pasta.mp4");
        FileUtils.writeStringToFile(clip, "pasta", "UTF-8");
        MonitorJob.moveAndImport(clip.getPath(), new Videos().getVideoInfo(PASTA));
        FavoriteManager.setHasBeenDeleted(COOKING, BREAD, true);

        new FavoriteManager().run();
        assertEquals("queued, imported, deleted and watched are skipped", Arrays.asList(KNIFE), JobManager.getInstance().getQueue());

        FavoriteManager.setFetchWatched(COOKING, true);
        new FavoriteManager().run();
        // Allowing watched videos adds OMELETTE at the end, after what was already queued.
        assertEquals(Arrays.asList(KNIFE, OMELETTE), JobManager.getInstance().getQueue());

        FavoriteManager.setHasBeenDeleted(COOKING, BREAD, false);
        new FavoriteManager().run();
        // Clearing the deleted mark lets BREAD be queued on the next pass.
        assertEquals(Arrays.asList(KNIFE, OMELETTE, BREAD), JobManager.getInstance().getQueue());
    }

    @Test
    public void whatsNewForFavoritesAndKeywords() {
        Configuration.SetServerProperty(FavoriteChannel.PROPERTY_FAVORITE_CHANNELS, COOKING + ", " + MUSIC);
        // A saved video search, stored as a name and a keyword joined by an equals sign.
        Configuration.SetServerProperty(FavoriteSearch.PROPERTY_FAVORITE_SEARCHES + "video", "Magnetism=magnets");
        List<com.google.api.services.youtube.model.Channel> favorites = Channels.getAllFavoriteChannels();

        // At most two new videos per channel; with the string flag false the saved search adds
        // nothing, with true it adds How Magnets Work.
        assertEquals(Arrays.asList("A Quick Bread", "Knife Skills", "Morning Guitar", "Live at the Harbor"),
                titles(WhatsNew.getNewForFavorites(favorites, "false", 2)));
        assertEquals(Arrays.asList("A Quick Bread", "Knife Skills", "Morning Guitar", "Live at the Harbor", "How Magnets Work"),
                titles(WhatsNew.getNewForFavorites(favorites, "true", 2)));

        Configuration.SetServerProperty("youtube_favorite_channel_list_order", "alpha");
        assertEquals("The Cooking Corner sorts as Cooking Corner, before Magnetism",
                Arrays.asList("Morning Guitar", "Live at the Harbor", "A Quick Bread", "Knife Skills", "How Magnets Work"),
                titles(WhatsNew.getNewForFavorites(favorites, true, 2)));

        Configuration.SetServerProperty("youtube_group_new_by_channel", "false");
        // Ungrouped, the titles sort with leading articles ignored, so A Quick Bread sorts as
        // Quick Bread and comes last.
        assertEquals(Arrays.asList("How Magnets Work", "Knife Skills", "Live at the Harbor", "Morning Guitar", "A Quick Bread"),
                titles(WhatsNew.getNewForFavorites(favorites, true, 2)));
        Configuration.SetServerProperty("youtube_whats_new_list_order", "date");
        assertEquals("oldest first", "Knife Skills", titles(WhatsNew.getNewForFavorites(favorites, true, 2)).get(0));

        // A limit of 0 gives null rather than an empty list.
        assertNull(WhatsNew.getNewForFavorites(favorites, true, 0));
        assertEquals(Arrays.asList("Morning Guitar", "The Slow Waltz"), titles(WhatsNew.getNewForKeyword("guitar", 2)));
    }
}
