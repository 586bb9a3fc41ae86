/*
 * Covers three helpers: Quota's running usage total, kept in a server property for each API key;
 * Util's downloaded-file lookups, duration formatting, article stripping and cache clearing; and
 * the Log's level filter and how the level is kept across a restart.
 */
package solrelio.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import sagex.api.Configuration;

/** Quota, the Util helpers and the log. */
public class HelpersTest extends HostFixture {

    @Test
    public void quotaIsCountedPerApiKey() throws Exception {
        Quota.addQuota(3);
        Quota.addQuota(4);
        assertEquals(7, Quota.getUsage());
        // The total is stored under youtube_total_quota_ followed by the API key.
        assertEquals("7", Configuration.GetServerProperty("youtube_total_quota_standin-api-key", null));

        File properties = new File("youtube.properties");
        String original = FileUtils.readFileToString(properties, "UTF-8");
        try {
            // With another key in youtube.properties the count starts again at 0; restoring the
            // file brings back 7.
            FileUtils.writeStringToFile(properties, "youtube.apikey=another-key\n", "UTF-8");
            assertEquals(0, Quota.getUsage());
            Quota.addQuota(2);
            assertEquals(2, Quota.getUsage());
        } finally {
            FileUtils.writeStringToFile(properties, original, "UTF-8");
        }
        assertEquals(7, Quota.getUsage());
    }

    @Test
    public void utilHelpers() throws Exception {
        File dir = new File("downloads-util");
        FileUtils.deleteDirectory(dir);
        dir.mkdir();
        // An empty folder gives null rather than an empty list, as does a folder that does not
        // exist.
        assertNull(Util.getAllDownloadedFiles(dir, "abc"));
        for (String name : new String[] {"abc.mp4", "abc.mp4.part", "xyz.webm", "YT-ab-cd-720.mp4"})
            FileUtils.writeStringToFile(new File(dir, name), name, "UTF-8");
        List<String> files = Util.getAllDownloadedFiles(dir.getPath(), "abc");
        Collections.sort(files);
        // Both the finished file and the partial .part file match the ID; other names do not.
        assertEquals(Arrays.asList("abc.mp4", "abc.mp4.part"), files);
        assertNull(Util.getAllDownloadedFiles("no-such-dir", "abc"));
        // The ID is matched ignoring case, and the full path of the file is returned.
        assertEquals(dir.getPath() + File.separator + "xyz.webm", Util.fileIsDownloaded(dir.getPath(), "XYZ"));
        // Names with the YT prefix give the ID between the prefix and the last hyphen:
        // YT-ab-cd-720.mp4 yields ab-cd.
        assertEquals(Arrays.asList("ab-cd"), Util.getAllDownloadedVideos(dir, "YT"));

        // Zero parts inside a duration still print, a count of 1 takes the singular unit, and an
        // all-zero duration gives null.
        assertEquals("1 hour 0 minutes 5 seconds", Util.formatISO8601Duration("PT1H0M5S"));
        assertEquals("1 day 2 hours", Util.formatISO8601Duration("P1DT2H"));
        assertEquals("1 minute", Util.formatISO8601Duration("PT1M"));
        assertNull(Util.formatISO8601Duration("PT0S"));

        assertEquals("Office", Util.stripLeadingArticles("The Office"));
        // Only the leading article is removed; the a inside the title stays.
        assertEquals("Apple a Day", Util.stripLeadingArticles("An Apple a Day"));
        assertEquals("Avatar", Util.stripLeadingArticles("Avatar"));

        new Videos().getVideoInfo(OMELETTE);
        int usage = Quota.getUsage();
        new Videos().getVideoInfo(OMELETTE);
        // The repeat lookup comes from the cache and costs no quota.
        assertEquals("cached", usage, Quota.getUsage());
        Util.clearAllCache();
        new Videos().getVideoInfo(OMELETTE);
        // After clearAllCache the same lookup reaches the API again and costs 9 more units.
        assertEquals(usage + 9, Quota.getUsage());
    }

    @Test
    public void logLevelFiltersAndIsKept() {
        PrintStream out = System.out;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Standard output is captured with auto-flush, so every printed line is in the buffer
        // before it is read.
        System.setOut(new PrintStream(written, true));
        try {
            // Only messages at or above the level print: at 50, trace at 25 is dropped and warn at
            // 50 printed; at 100, error at 75 is dropped; level 0 prints everything.
            Log.getInstance().SetLogLevel(50);
            Log.getInstance().write(25, "trace");
            Log.getInstance().write(50, "warn");
            Log.getInstance().SetLogLevel(100);
            Log.getInstance().write(75, "error");
            Log.getInstance().SetLogLevel(0);
            Log.getInstance().write(0, "maximum");
        } finally {
            System.setOut(out);
        }
        assertEquals("YT: warn\nYT: maximum\n", written.toString().replace(System.lineSeparator(), "\n"));

        Log.getInstance().SetLogLevel(10);
        // The level outlives destroy and start, so it is read back as 10.
        Log.destroy();
        Log.start();
        assertEquals(10, Log.getInstance().GetLogLevel());
        Log.getInstance().SetLogLevel(25);
    }
}
